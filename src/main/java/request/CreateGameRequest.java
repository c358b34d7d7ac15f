/*
 * The body of a create-game request, which ServerFacade sends as JSON.
 */
package request;

public record CreateGameRequest(String gameName) {
}
