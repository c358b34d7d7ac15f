/*
 * A checked exception, so every caller of makeMove must handle a refused move.
 */
package chess;

/**
 * Thrown by ChessGame.makeMove for a move that the rules or the turn do not allow.
 */
public class InvalidMoveException extends Exception {
    public InvalidMoveException(String message) {
        super(message);
    }
}
