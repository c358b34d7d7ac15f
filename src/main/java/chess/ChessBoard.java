/*
 * Stores the pieces in an 8-by-8 array indexed from zero, while every caller passes 1-based
 * ChessPositions, so each accessor subtracts one from row and column. ChessGame keeps one board
 * for the real game and plays candidate moves on copies of it.
 */
package chess;

import chess.ChessGame.TeamColor;
import chess.ChessPiece.PieceType;

/**
 * The 64 squares. squares[row - 1][column - 1] holds the piece on a square, or null when it is
 * empty.
 */
public class ChessBoard {
    private ChessPiece[][] squares = new ChessPiece[8][8];

    public ChessPiece getPiece(ChessPosition position) {
        // A row or column outside 1 to 8 throws ArrayIndexOutOfBoundsException; a1, which is (1,
        // 1), reads squares[0][0].
        return squares[position.getRow() - 1][position.getColumn() - 1];
    }

    void addPiece(ChessPosition position, ChessPiece piece) {
        // Passing null empties the square, which is how ChessGame lifts a piece off its start
        // square or removes a captured pawn.
        squares[position.getRow() - 1][position.getColumn() - 1] = piece;
    }

    /**
     * This sets up the standard starting position, white on ranks 1 and 2.
     */
    void resetBoard() {
        PieceType[] backRank = {PieceType.ROOK, PieceType.KNIGHT, PieceType.BISHOP, PieceType.QUEEN,
                PieceType.KING, PieceType.BISHOP, PieceType.KNIGHT, PieceType.ROOK};
        for (int column = 1; column <= 8; column++) {
            addPiece(new ChessPosition(1, column), new ChessPiece(TeamColor.WHITE, backRank[column - 1]));
            addPiece(new ChessPosition(2, column), new ChessPiece(TeamColor.WHITE, PieceType.PAWN));
            addPiece(new ChessPosition(7, column), new ChessPiece(TeamColor.BLACK, PieceType.PAWN));
            addPiece(new ChessPosition(8, column), new ChessPiece(TeamColor.BLACK, backRank[column - 1]));
        }
    }

    ChessBoard copy() {
        ChessBoard copy = new ChessBoard();
        for (int row = 0; row < 8; row++) {
            // Each row array is cloned, so moves applied to the copy leave this board's squares
            // unchanged, while the piece objects themselves are shared.
            copy.squares[row] = squares[row].clone();
        }
        return copy;
    }
}
