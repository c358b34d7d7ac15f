/*
 * The number the server assigns to a newly created game, read from its JSON answer.
 */
package result;

public record CreateGameResult(int gameID) {
}
