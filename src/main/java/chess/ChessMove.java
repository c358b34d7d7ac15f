/*
 * Holds a move as an immutable value. ChessGame compares moves by record equality over all three
 * components, so moves that differ only in promotionPiece count as different moves.
 */
package chess;

/**
 * A move from one square to another. promotionPiece is the piece a pawn becomes on its last rank,
 * and null for every other move.
 */
public record ChessMove(ChessPosition startPosition, ChessPosition endPosition, ChessPiece.PieceType promotionPiece) {
    public ChessPosition getStartPosition() {
        return startPosition;
    }

    public ChessPosition getEndPosition() {
        return endPosition;
    }

    public ChessPiece.PieceType getPromotionPiece() {
        return promotionPiece;
    }
}
