/*
 * Pairs a side with a piece type as an immutable record, so pieces with equal color and type are
 * equal, as the tests' board comparisons require.
 */
package chess;

/**
 * A piece of one side. Pieces never change, so a board copy can share them.
 */
public record ChessPiece(ChessGame.TeamColor teamColor, PieceType pieceType) {
    public enum PieceType {
        KING,
        QUEEN,
        BISHOP,
        KNIGHT,
        ROOK,
        PAWN
    }

    public ChessGame.TeamColor getTeamColor() {
        return teamColor;
    }

    public PieceType getPieceType() {
        return pieceType;
    }
}
