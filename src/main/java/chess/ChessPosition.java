/*
 * Equal coordinates make equal positions, which the contains checks in ChessGame depend on.
 */
package chess;

/**
 * A square of the board. row is the rank and column the file, both 1-based: a1 is (1, 1) and
 * e2 is (2, 5).
 */
public record ChessPosition(int row, int column) {
    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
