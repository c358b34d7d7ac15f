/*
 * Drives ChessGame only through its public methods, using square names such as "e4". play starts a
 * new game and makes each move in order, so a refused move throws and fails the test; ends turns a
 * square's legal moves into a sorted set of end-square names. Each test reaches its position by
 * real moves, then compares those sets, the board, the turn or gameOver. The last test also checks
 * that Gson can write and read a game without losing anything validMoves depends on.
 */
package chess;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChessGameTest {

    static ChessPosition square(String name) {
        // For "e4", charAt(1) − '0' = 4 gives the row and 'e' − 'a' + 1 = 5 gives the column, so
        // the result is (4, 5); only names from a1 to h8 fit.
        return new ChessPosition(name.charAt(1) - '0', name.charAt(0) - 'a' + 1);
    }

    static ChessMove move(String coordinates) {
        // "e2e4" splits into "e2" and "e4" with a null promotion, so a promoting move has to be
        // built directly.
        return new ChessMove(square(coordinates.substring(0, 2)), square(coordinates.substring(2)), null);
    }

    static ChessGame play(String... moves) throws InvalidMoveException {
        ChessGame game = new ChessGame();
        for (String coordinates : moves) {
            game.makeMove(move(coordinates));
        }
        return game;
    }

    /** The end squares of the legal moves from a square, as names like "e4". */
    static Set<String> ends(ChessGame game, String from) {
        Set<String> ends = new TreeSet<>();
        for (ChessMove move : game.validMoves(square(from))) {
            // This reverses square: row 4, column 5 becomes "e4". Because the result is a set, the
            // four promotions onto one square collapse into a single name, so the promotion test
            // counts moves with size instead.
            ends.add("" + (char) ('a' + move.getEndPosition().getColumn() - 1) + move.getEndPosition().getRow());
        }
        return ends;
    }

    @Test
    void piecesMoveCaptureAndAreBlocked() throws InvalidMoveException {
        ChessGame start = new ChessGame();
        assertEquals(Set.of("a3", "c3"), ends(start, "b1"));
        assertEquals(Set.of(), ends(start, "a1"));
        assertEquals(Set.of(), ends(start, "c1"));
        // Black's pawn on e7 has moves even though it is white's turn, because validMoves ignores
        // the turn.
        assertEquals(Set.of("e6", "e5"), ends(start, "e7"));
        assertTrue(start.validMoves(square("e4")).isEmpty());

        ChessGame open = play("e2e4", "d7d5");
        // With e2 empty the bishop slides out to a6, and the queen's diagonal runs until the edge
        // at h5.
        assertEquals(Set.of("e2", "d3", "c4", "b5", "a6"), ends(open, "f1"));
        assertEquals(Set.of("e2", "f3", "g4", "h5"), ends(open, "d1"));
        assertEquals(Set.of("e2"), ends(open, "e1"));
        // The pawn on e4 may step to e5 or take the pawn on d5.
        assertEquals(Set.of("e5", "d5"), ends(open, "e4"));

        ChessGame rookFile = play("a2a4", "b7b5", "a4b5", "h7h6");
        // The rook runs up the emptied a-file and takes the black pawn on a7, stopping there.
        assertEquals(Set.of("a2", "a3", "a4", "a5", "a6", "a7"), ends(rookFile, "a1"));
    }

    @Test
    void pinnedPieceAndKingMayNotMoveIntoCheck() throws InvalidMoveException {
        // The bishop on b4 pins the knight on c3 to the king on e1 across the emptied d2.
        assertEquals(Set.of(), ends(play("d2d3", "e7e6", "b1c3", "f8b4"), "c3"));
        // From e2 the king may go to e1, d3 or f3; e3 is covered by the bishop on c5 through d4,
        // and d1 and f1 hold white pieces.
        assertEquals(Set.of("e1", "d3", "f3"), ends(play("e2e4", "e7e5", "e1e2", "f8c5"), "e2"));
    }

    @Test
    void pawnReachingLastRankPromotes() throws InvalidMoveException {
        ChessGame game = play("h2h4", "g7g5", "h4g5", "h7h6", "g5h6", "f8g7", "h6h7", "a7a6");
        // The rook on h8 blocks the step forward, so the only move is taking on g8, given once for
        // each of the four promotion pieces.
        assertEquals(4, game.validMoves(square("h7")).size());
        // Without a promotion piece the move matches none of the four generated moves.
        assertThrows(InvalidMoveException.class, () -> game.makeMove(move("h7g8")));
        game.makeMove(new ChessMove(square("h7"), square("g8"), ChessPiece.PieceType.QUEEN));
        assertEquals(new ChessPiece(ChessGame.TeamColor.WHITE, ChessPiece.PieceType.QUEEN), game.getBoard().getPiece(square("g8")));
    }

    @Test
    void castlingAllowedAndRefused() throws InvalidMoveException {
        ChessGame game = play("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6");
        // Nf3 and Bc4 empty f1 and g1, so kingside castling to g1 is offered.
        assertEquals(Set.of("e2", "f1", "g1"), ends(game, "e1"));
        game.makeMove(move("e1g1"));
        assertEquals(ChessPiece.PieceType.ROOK, game.getBoard().getPiece(square("f1")).getPieceType());
        assertNull(game.getBoard().getPiece(square("h1")));

        ChessGame kingMoved = play("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6", "e1f1", "a7a6", "f1e1", "a6a5");
        // The king went to f1 and back, and e1 is still in touchedSquares.
        assertFalse(ends(kingMoved, "e1").contains("g1"));

        // The bishop on a6 attacks f1, the square the king would cross.
        ChessGame crossed = play("e2e4", "b7b6", "g1f3", "c8a6", "f1c4", "e7e6", "c4b3", "h7h6");
        // The bishop on a6 reaches both e2 and f1 through the emptied c4, so the king has no plain
        // step, and castling is removed because the step to f1 is missing.
        assertEquals(Set.of(), ends(crossed, "e1"));
    }

    @Test
    void enPassantOnlyRightAfterTheDoubleStep() throws InvalidMoveException {
        ChessGame game = play("e2e4", "a7a6", "e4e5", "d7d5");
        // d7d5 is a double step that lands beside e5, so d6 is allowed.
        assertEquals(Set.of("e6", "d6"), ends(game, "e5"));
        game.makeMove(move("e5d6"));
        // The captured pawn on d5 is removed, even though the capturing pawn lands on d6.
        assertNull(game.getBoard().getPiece(square("d5")));

        // After h3 and h6, lastMove is no longer the double step.
        assertEquals(Set.of("e6"), ends(play("e2e4", "a7a6", "e4e5", "d7d5", "h2h3", "h7h6"), "e5"));
    }

    @Test
    void makeMoveRefusesIllegalAndOutOfTurnMovesAndPassesTheTurn() throws InvalidMoveException {
        ChessGame game = new ChessGame();
        // e7e5 is black's move out of turn, e2e5 is no pawn move, and e3 is an empty square.
        assertThrows(InvalidMoveException.class, () -> game.makeMove(move("e7e5")));
        assertThrows(InvalidMoveException.class, () -> game.makeMove(move("e2e5")));
        assertThrows(InvalidMoveException.class, () -> game.makeMove(move("e3e4")));
        assertEquals(ChessGame.TeamColor.WHITE, game.getTeamTurn());
        game.makeMove(move("e2e4"));
        assertEquals(ChessGame.TeamColor.BLACK, game.getTeamTurn());
        // After e2e4 it is black's turn, so white's d2d4 is refused.
        assertThrows(InvalidMoveException.class, () -> game.makeMove(move("d2d4")));
    }

    @Test
    void checkmateAndStalemateEndTheGame() throws InvalidMoveException {
        ChessGame mate = play("f2f3", "e7e5", "g2g4");
        assertFalse(mate.getGameOver());
        mate.makeMove(move("d8h4"));
        // Qh4 is mate, with the king hemmed in by its own pieces and the f- and g-pawns moved
        // away.
        assertTrue(mate.getGameOver());

        ChessGame stalemate = play("e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6",
                "c7d7", "e8f7", "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6");
        assertFalse(stalemate.getGameOver());
        stalemate.makeMove(move("c8e6"));
        // After Qe6, black is not in check but has no legal move, and gameOver is set just as it
        // is for mate.
        assertTrue(stalemate.getGameOver());
    }

    @Test
    void gameInProgressSurvivesTheJsonRoundTrip() throws InvalidMoveException {
        // An en passant capture is pending on e5, so comparing validMoves also checks that
        // lastMove survives.
        ChessGame game = play("e2e4", "a7a6", "e4e5", "d7d5");
        // Gson writes and reads the private fields by reflection, including the nested board array
        // and the move history.
        ChessGame copy = new Gson().fromJson(new Gson().toJson(game), ChessGame.class);
        assertEquals(game.getTeamTurn(), copy.getTeamTurn());
        for (int row = 1; row <= 8; row++) {
            for (int column = 1; column <= 8; column++) {
                ChessPosition position = new ChessPosition(row, column);
                assertEquals(game.getBoard().getPiece(position), copy.getBoard().getPiece(position));
                // Both lists are built in the same order from equal records, so List equality
                // holds only if the two games generate the same moves.
                assertEquals(game.validMoves(position), copy.validMoves(position));
            }
        }
        copy.setGameOver(true);
        // gameOver is a plain field, so it also survives the round trip.
        assertTrue(new Gson().fromJson(new Gson().toJson(copy), ChessGame.class).getGameOver());
    }
}
