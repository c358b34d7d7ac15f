/*
 * Plays the game by generating each piece's moves and then filtering out those that would leave
 * its own king attacked. makeMove checks a requested move against validMoves, applies it, records
 * it in lastMove and touchedSquares, passes the turn, and sets gameOver when the new side has no
 * legal move. validMoves plays every candidate from pieceMoves on a board copy with apply and asks
 * isInCheck, which generates the enemy's moves on that copy. The generators read lastMove and
 * touchedSquares for en passant and castling, so these fields always describe the real game, even
 * while a copy is being tested.
 */
package chess;

import chess.ChessPiece.PieceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A game of chess under the standard rules, from the starting position with white to move. Its
 * whole state lies in plain fields, so that it travels as JSON in a LOAD_GAME message and Gson
 * reads it back whole.
 */
public class ChessGame {
    /**
     * Each direction is {row change, column change}; addSteps takes one step along it, or keeps
     * stepping for a sliding piece.
     */
    private static final int[][] STRAIGHT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] DIAGONAL = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] ALL_DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * The eight L-shaped offsets, used as single non-sliding steps.
     */
    private static final int[][] KNIGHT_JUMPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};

    private ChessBoard board = new ChessBoard();
    private TeamColor teamTurn = TeamColor.WHITE;
    /**
     * Stays false until makeMove finds the new side without a legal move, or until setGameOver
     * sets it.
     */
    private boolean gameOver;
    /**
     * The move just made. A pawn may be taken en passant only right after its double step.
     */
    private ChessMove lastMove;
    /**
     * Every square that a move has left or reached. A king or rook whose home square is listed
     * has moved or been taken, so that side may no longer castle with it.
     */
    private List<ChessPosition> touchedSquares = new ArrayList<>();

    public enum TeamColor {
        WHITE,
        BLACK
    }

    public ChessGame() {
        board.resetBoard();
    }

    public ChessBoard getBoard() {
        return board;
    }

    public TeamColor getTeamTurn() {
        return teamTurn;
    }

    public boolean getGameOver() {
        return gameOver;
    }

    public void setGameOver(boolean gameOver) {
        this.gameOver = gameOver;
    }

    /**
     * This gives the legal moves of the piece on startPosition, whichever side is to move, and an
     * empty collection for an empty square.
     */
    public Collection<ChessMove> validMoves(ChessPosition startPosition) {
        Collection<ChessMove> moves = new ArrayList<>();
        ChessPiece piece = board.getPiece(startPosition);
        if (piece == null) {
            return moves;
        }
        // Each candidate runs on a fresh copy, so the real board never changes here. Castling
        // moves are pruned afterward: for e1 to g1 the crossed column is (5 + 7) / 2 = 6, so
        // castling survives only if the plain step e1 to f1 was kept; for e1 to c1 it is (5 + 3) /
        // 2 = 4, the square d1. The contains test relies on record equality with a null promotion.
        for (ChessMove move : pieceMoves(board, startPosition)) {
            ChessBoard after = board.copy();
            apply(after, move);
            if (!isInCheck(after, piece.getTeamColor())) {
                moves.add(move);
            }
        }
        // A king may not castle out of check, nor across a square where it would stand in check.
        // The square it crosses is the end of its one-step move, which is legal only if safe.
        moves.removeIf(move -> isCastling(board, move) && (isInCheck(board, piece.getTeamColor()) || !moves.contains(new ChessMove(startPosition,
                new ChessPosition(startPosition.getRow(), (startPosition.getColumn() + move.getEndPosition().getColumn()) / 2), null))));
        return moves;
    }

    /**
     * This applies a legal move of the side to move and passes the turn. The game is over when the
     * side now to move has no legal move, by checkmate or stalemate.
     */
    public void makeMove(ChessMove move) throws InvalidMoveException {
        ChessPiece piece = board.getPiece(move.getStartPosition());
        // Short-circuiting refuses an empty square or an out-of-turn piece before validMoves runs.
        // The move must equal a generated move in all three components, so a pawn reaching its
        // last rank with a null promotion is refused.
        if (piece == null || piece.getTeamColor() != teamTurn || !validMoves(move.getStartPosition()).contains(move)) {
            throw new InvalidMoveException("Invalid move: " + move);
        }
        apply(board, move);
        // The history is updated only here, after the real board has changed, so the next
        // validMoves can see a double step or a moved king or rook.
        lastMove = move;
        touchedSquares.add(move.getStartPosition());
        touchedSquares.add(move.getEndPosition());
        teamTurn = teamTurn == TeamColor.WHITE ? TeamColor.BLACK : TeamColor.WHITE;
        // gameOver starts true and is cleared by the first piece of the new side that has a legal
        // move, so checkmate and stalemate both leave it true without telling them apart.
        gameOver = true;
        for (ChessPosition position : squaresOf(board, teamTurn)) {
            if (!validMoves(position).isEmpty()) {
                gameOver = false;
                break;
            }
        }
    }

    /**
     * This gives the moves of the piece on start as it moves and captures, before the check of
     * its own king.
     */
    private Collection<ChessMove> pieceMoves(ChessBoard board, ChessPosition start) {
        Collection<ChessMove> moves = new ArrayList<>();
        // Callers pass only occupied squares: validMoves returns early on an empty one, and
        // isInCheck takes its positions from squaresOf.
        switch (board.getPiece(start).getPieceType()) {
            case KING -> {
                addSteps(board, start, ALL_DIRECTIONS, false, moves);
                // Castling moves are added without any check test. isInCheck can use them raw
                // because they always end on an empty square and so never reach a king.
                addCastling(board, start, moves);
            }
            case QUEEN -> addSteps(board, start, ALL_DIRECTIONS, true, moves);
            case BISHOP -> addSteps(board, start, DIAGONAL, true, moves);
            case KNIGHT -> addSteps(board, start, KNIGHT_JUMPS, false, moves);
            case ROOK -> addSteps(board, start, STRAIGHT, true, moves);
            case PAWN -> addPawnMoves(board, start, moves);
        }
        return moves;
    }

    /**
     * This adds a step in each direction, or for a sliding piece every step until the edge or a
     * piece, taking an enemy piece and stopping before an own one.
     */
    private void addSteps(ChessBoard board, ChessPosition start, int[][] directions, boolean slides, Collection<ChessMove> moves) {
        TeamColor color = board.getPiece(start).getTeamColor();
        for (int[] direction : directions) {
            // The first square is one step away, and the while condition stops at the board's
            // edge.
            int row = start.getRow() + direction[0];
            int column = start.getColumn() + direction[1];
            while (row >= 1 && row <= 8 && column >= 1 && column <= 8) {
                ChessPosition end = new ChessPosition(row, column);
                ChessPiece target = board.getPiece(end);
                // An own piece blocks and is not included, while an enemy piece is included and
                // then ends the ray. For example, after a2a4 b7b5 a4b5 h7h6 the rook on a1 reaches
                // a2 to a6, takes a7 and stops.
                if (target != null && target.getTeamColor() == color) {
                    break;
                }
                moves.add(new ChessMove(start, end, null));
                // Kings and knights stop after their first square whether it is empty or a
                // capture.
                if (target != null || !slides) {
                    break;
                }
                row += direction[0];
                column += direction[1];
            }
        }
    }

    private void addPawnMoves(ChessBoard board, ChessPosition start, Collection<ChessMove> moves) {
        TeamColor color = board.getPiece(start).getTeamColor();
        int forward = color == TeamColor.WHITE ? 1 : -1;
        // A pawn never stands on its last rank, so the rank ahead is always on the board.
        int row = start.getRow() + forward;
        ChessPosition ahead = new ChessPosition(row, start.getColumn());
        // The double step is tried only when the square directly ahead is empty, so a pawn cannot
        // jump a blocker. For a pawn off its start rank, twoAhead may lie on row 0 or 9, but &&
        // stops before getPiece reads it.
        if (board.getPiece(ahead) == null) {
            addPawnMove(start, ahead, moves);
            ChessPosition twoAhead = new ChessPosition(row + forward, start.getColumn());
            if (start.getRow() == (color == TeamColor.WHITE ? 2 : 7) && board.getPiece(twoAhead) == null) {
                // A double step never reaches the last rank, so it needs no promotion handling.
                moves.add(new ChessMove(start, twoAhead, null));
            }
        }
        // Stepping by 2 visits only the columns to the left and right; a pawn on the a-file or
        // h-file checks just the one that exists.
        for (int column = start.getColumn() - 1; column <= start.getColumn() + 1; column += 2) {
            if (column < 1 || column > 8) {
                continue;
            }
            ChessPosition end = new ChessPosition(row, column);
            ChessPiece target = board.getPiece(end);
            // A diagonal square that holds a piece is a capture only if the piece is an enemy; an
            // empty diagonal square is allowed only en passant.
            if (target != null ? target.getTeamColor() != color : takesEnPassant(board, start, end)) {
                addPawnMove(start, end, moves);
            }
        }
    }

    /**
     * A pawn that reaches its last rank gives one move per piece it may become.
     */
    private void addPawnMove(ChessPosition start, ChessPosition end, Collection<ChessMove> moves) {
        // Row 8 is white's last rank and row 1 is black's. Because pawns move only forward,
        // checking both rows covers either side, and a move onto them with a null promotion is
        // never generated.
        if (end.getRow() == 1 || end.getRow() == 8) {
            for (PieceType promotion : new PieceType[] {PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT}) {
                moves.add(new ChessMove(start, end, promotion));
            }
        } else {
            moves.add(new ChessMove(start, end, null));
        }
    }

    /**
     * The pawn on start takes en passant to the empty square end when the last move was an enemy
     * pawn's double step to the square beside it.
     */
    private boolean takesEnPassant(ChessBoard board, ChessPosition start, ChessPosition end) {
        // The passed pawn must stand on start's row in end's column, exactly where the last move
        // ended. Example: a white pawn on e5, after black plays d7d5, lastMove ends at (5, 4),
        // which equals (start row 5, end column 4); the pawn is black and its rows differ by 7 − 5
        // = 2, so d6 is allowed.
        if (lastMove == null || !lastMove.getEndPosition().equals(new ChessPosition(start.getRow(), end.getColumn()))) {
            return false;
        }
        ChessPiece passed = board.getPiece(lastMove.getEndPosition());
        return passed != null && passed.getPieceType() == PieceType.PAWN
                && passed.getTeamColor() != board.getPiece(start).getTeamColor()
                && Math.abs(lastMove.getStartPosition().getRow() - lastMove.getEndPosition().getRow()) == 2;
    }

    /**
     * This adds the king's two-square step toward each rook when neither has moved and the
     * squares between them are empty. validMoves checks the squares that may not be attacked.
     */
    private void addCastling(ChessBoard board, ChessPosition start, Collection<ChessMove> moves) {
        int home = board.getPiece(start).getTeamColor() == TeamColor.WHITE ? 1 : 8;
        // A king that moved away and came back is still barred, because its home square stays in
        // touchedSquares.
        if (!start.equals(new ChessPosition(home, 5)) || touchedSquares.contains(start)) {
            return;
        }
        // A home square that no move has touched still holds the piece it started with.
        for (int rookColumn : new int[] {1, 8}) {
            if (touchedSquares.contains(new ChessPosition(home, rookColumn))) {
                continue;
            }
            // The squares that must be empty are f and g (6, 7) toward column 8, and d, c and b
            // (4, 3, 2) toward column 1.
            int step = rookColumn == 8 ? 1 : -1;
            boolean between = true;
            for (int column = 5 + step; column != rookColumn; column += step) {
                between &= board.getPiece(new ChessPosition(home, column)) == null;
            }
            if (between) {
                // The king lands two columns over, on g (7) or c (3), which isCastling recognizes
                // by that two-column change.
                moves.add(new ChessMove(start, new ChessPosition(home, 5 + 2 * step), null));
            }
        }
    }

    private boolean isCastling(ChessBoard board, ChessMove move) {
        // Ordinary king steps change the column by at most one, so only castling matches. The king
        // must still stand on the start square, which is why apply calls this before moving it.
        return board.getPiece(move.getStartPosition()).getPieceType() == PieceType.KING
                && Math.abs(move.getEndPosition().getColumn() - move.getStartPosition().getColumn()) == 2;
    }

    /**
     * This moves the piece on the board, with a promotion, the rook of a castling and the pawn
     * taken en passant.
     */
    private void apply(ChessBoard board, ChessMove move) {
        ChessPosition start = move.getStartPosition();
        ChessPosition end = move.getEndPosition();
        ChessPiece piece = board.getPiece(start);
        int columnChange = end.getColumn() - start.getColumn();
        // A pawn that changes column onto an empty square can only be taking en passant. The
        // captured pawn sits on the start row in the end column, and the test must run before end
        // is written below.
        if (piece.getPieceType() == PieceType.PAWN && columnChange != 0 && board.getPiece(end) == null) {
            board.addPiece(new ChessPosition(start.getRow(), end.getColumn()), null);
        }
        if (isCastling(board, move)) {
            ChessPosition rookSquare = new ChessPosition(start.getRow(), columnChange > 0 ? 8 : 1);
            // The rook goes to the square the king crosses: e1 to g1 gives 5 + 2 / 2 = 6 (f1), and
            // e1 to c1 gives 5 + (−2) / 2 = 4 (d1).
            board.addPiece(new ChessPosition(start.getRow(), start.getColumn() + columnChange / 2), board.getPiece(rookSquare));
            board.addPiece(rookSquare, null);
        }
        // Writing to end overwrites any captured piece. A promotion places a new piece of the same
        // color instead of the pawn.
        board.addPiece(end, move.getPromotionPiece() == null ? piece : new ChessPiece(piece.getTeamColor(), move.getPromotionPiece()));
        board.addPiece(start, null);
    }

    /**
     * A side is in check when a move of an enemy piece would take its king. Enemy pieces never
     * move onto their own pieces, so any king they reach is this side's.
     */
    private boolean isInCheck(ChessBoard board, TeamColor color) {
        // Pawn forward moves only ever land on empty squares, so only captures can find the king.
        // A board without a king of this color returns false.
        TeamColor enemy = color == TeamColor.WHITE ? TeamColor.BLACK : TeamColor.WHITE;
        for (ChessPosition position : squaresOf(board, enemy)) {
            for (ChessMove move : pieceMoves(board, position)) {
                ChessPiece target = board.getPiece(move.getEndPosition());
                if (target != null && target.getPieceType() == PieceType.KING) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<ChessPosition> squaresOf(ChessBoard board, TeamColor color) {
        // Squares are scanned from a1 to h8 row by row, and each call builds a new list.
        List<ChessPosition> squares = new ArrayList<>();
        for (int row = 1; row <= 8; row++) {
            for (int column = 1; column <= 8; column++) {
                ChessPosition position = new ChessPosition(row, column);
                if (board.getPiece(position) != null && board.getPiece(position).getTeamColor() == color) {
                    squares.add(position);
                }
            }
        }
        return squares;
    }
}
