/*
 * The body of a join request, giving the seat to take and the game number.
 */
package request;

import chess.ChessGame;

public record JoinGameRequest(ChessGame.TeamColor playerColor, int gameID) {
}
