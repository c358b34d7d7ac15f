/*
 * Runs client.Main as separate Java processes against a ChessServer started for each test, types
 * commands into their standard input, and waits for expected text in their output. Each Client
 * starts a process plus a reader thread that copies its output into a buffer. await scans that
 * buffer with ANSI color codes removed and moves a mark past each match, so successive calls
 * consume the output in order. signedIn and playing bring users to a signed-in state or two seated
 * players before a test makes its checks, and stopAll kills every process and the server after
 * each test.
 */
package client;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ChessServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Each job as a user runs it: client.Main in its own process, typed into and read, against the
 * stand-in server started here on a free port.
 */
class ClientGameTest {
    /**
     * The line of file letters drawn with a board seen from white and from black; awaiting one
     * shows that a board was drawn in that orientation.
     */
    static final String WHITE_FILES = "A  B  C  D  E  F  G  H";
    static final String BLACK_FILES = "H  G  F  E  D  C  B  A";

    ChessServer server;
    String url;
    /**
     * Every Client adds itself in its constructor, so stopAll can reach it.
     */
    List<Client> clients = new ArrayList<>();

    @BeforeEach
    void startServer() {
        server = new ChessServer();
        // Port 0 asks for any free port, and the port actually used goes into the URL that each
        // client receives.
        url = "http://localhost:" + server.start(0);
    }

    @AfterEach
    void stopAll() {
        // destroyForcibly ensures that a client still waiting for input does not outlive the test.
        clients.forEach(client -> client.process.destroyForcibly());
        server.stop();
    }

    /** One client process: what is typed goes to its standard input, and its output is kept. */
    class Client {
        final Process process;
        /**
         * StringBuffer is synchronized, because the reader thread appends while the test thread
         * reads.
         */
        final StringBuffer output = new StringBuffer();
        final PrintWriter input;
        /** The end of what await has already looked at, in the output without colors. */
        int mark;

        Client() throws IOException {
            // The classpath is the location of ClientGame's compiled classes plus Gson's, joined
            // with the platform separator, so the child process runs the same client code.
            String classPath = new File(ClientGame.class.getProtectionDomain().getCodeSource().getLocation().getPath())
                    + File.pathSeparator + new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            // The child uses this JVM's java binary and gets the server URL as its first argument;
            // redirectErrorStream merges stderr so that errors show up in output too.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, "client.Main", url)
                    .redirectErrorStream(true).start();
            // Autoflush is on, so each typed line reaches the process at once.
            input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                char[] buffer = new char[4096];
                try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    // read returns −1 at end of stream, which ends the loop once the process
                    // exits.
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        output.append(buffer, 0, read);
                    }
                } catch (IOException e) {
                    // the process has ended
                }
            });
            // As a daemon, a reader blocked on a live process does not keep the test JVM running.
            reader.setDaemon(true);
            reader.start();
            clients.add(this);
        }

        void type(String... lines) {
            for (String line : lines) {
                input.println(line);
            }
        }

        /**
         * This waits until the output without colors holds text after the mark, and gives what
         * came before it since the mark.
         */
        String await(String text) throws InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (System.nanoTime() < deadline) {
                String plain = plain();
                // The search starts at mark, so text an earlier await matched is not found again.
                // Example: with mark 100 and "abc" found at 150, it returns characters 100 to 149
                // and sets mark to 153.
                int at = plain.indexOf(text, mark);
                if (at >= 0) {
                    String seen = plain.substring(mark, at);
                    mark = at + text.length();
                    return seen;
                }
                Thread.sleep(20);
            }
            // fail throws, showing the output not yet consumed; the return only satisfies the
            // String return type.
            return fail("Timed out waiting for \"" + text + "\" in:\n" + plain().substring(mark));
        }

        String plain() {
            // Removes ANSI color sequences (ESC, '[', digits and semicolons, 'm'), so mark indexes
            // this stripped text rather than the raw output.
            return output.toString().replaceAll("\u001b\\[[0-9;]*m", "");
        }
    }

    /** A row of a drawn board: the rank, then the pieces from left to right, ' ' for empty. */
    static String rank(int number, String pieces) {
        // rank(2, "PP") gives " 2  P  P \n": the rank number, then each piece padded with one
        // space on each side.
        StringBuilder row = new StringBuilder(" " + number + " ");
        for (char piece : pieces.toCharArray()) {
            row.append(' ').append(piece).append(' ');
        }
        return row.append('\n').toString();
    }

    Client signedIn(String username) throws IOException, InterruptedException {
        Client client = new Client();
        // Sends the register command and then the name, password and email, one per line.
        client.type("r", username, "pw", username + "@mail");
        // Waiting for this confirms that registration finished before the caller types anything
        // more.
        client.await("Signed in as " + username + "!");
        return client;
    }

    /** Two players in game 1, alice as white and bob as black, each with the board drawn. */
    Client[] playing() throws IOException, InterruptedException {
        // White creates and joins first, and then awaits bob's join notice so it is consumed
        // before a test reads white's output.
        Client white = signedIn("alice");
        white.type("c", "game1");
        white.await("use game number 1");
        white.type("j", "1", "w");
        white.await(WHITE_FILES);
        Client black = signedIn("bob");
        black.type("j", "1", "b");
        black.await(BLACK_FILES);
        white.await("bob joined the game as black");
        return new Client[] {white, black};
    }

    @Test
    void helpInvalidCommandAndQuit() throws Exception {
        Client client = new Client();
        client.type("h");
        // The help text printed before "(quit)" must list "(register)".
        assertTrue(client.await("(quit)").contains("(register)"));
        client.type("dance");
        client.await("Invalid command!");
        // q right after registering must end the process with exit code 0.
        client.type("r", "alice", "pw", "a@mail", "q");
        client.await("Signed in as alice!");
        assertTrue(client.process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, client.process.exitValue());
    }

    @Test
    void registerLogoutAndTakenName() throws Exception {
        Client client = signedIn("alice");
        client.type("l");
        client.await("You are now signed out!");
        client.type("r", "alice", "other", "b@mail");
        client.await("Sorry, this username has already been taken!");
    }

    @Test
    void loginAndWrongPassword() throws Exception {
        signedIn("alice");
        Client client = new Client();
        client.type("l", "alice", "wrong");
        // A wrong password is refused, and the right one then works in the same process.
        client.await("Incorrect login!");
        client.type("l", "alice", "pw");
        client.await("Signed in as alice!");
    }

    @Test
    void createAndViewGames() throws Exception {
        Client client = signedIn("alice");
        client.type("v");
        client.await("No games have been created!");
        client.type("c", "first", "c", "second");
        client.await("use game number 1");
        client.await("use game number 2");
        client.type("v");
        client.await("If you'd like to join a game");
        // The first await consumes up to the first occurrence of the prompt, so list holds only
        // the text between the first and second occurrences.
        String list = client.await("If you'd like to join a game");
        assertTrue(list.contains("1. first"));
        // Games are listed in the order they were created.
        assertTrue(list.indexOf("1. first") < list.indexOf("2. second"));
    }

    @Test
    void joinAsWhiteAndBlackEachInItsOrientationAndTakenSlotRefused() throws Exception {
        Client white = signedIn("alice");
        white.type("c", "game1", "j", "1", "white");
        String whiteBoard = white.await(WHITE_FILES);
        // From white's side, rank 8 is drawn above rank 1.
        assertTrue(whiteBoard.indexOf(rank(8, "RNBQKBNR")) < whiteBoard.indexOf(rank(1, "RNBQKBNR")));

        Client black = signedIn("bob");
        black.type("j", "1", "white");
        // alice already holds the white seat.
        black.await("Sorry, this game could not be joined!");
        black.type("j", "1", "black");
        String blackBoard = black.await(BLACK_FILES);
        // From black's side, rank 1 is on top and each back rank reads reversed, RNBKQBNR, because
        // the files run from H to A.
        assertTrue(blackBoard.indexOf(rank(1, "RNBKQBNR")) < blackBoard.indexOf(rank(8, "RNBKQBNR")));
        white.await("bob joined the game as black");
    }

    @Test
    void refreshRedrawsTheBoard() throws Exception {
        Client white = playing()[0];
        white.type("r");
        white.await("Playing game 1 as white");
        // The refresh redraws the starting board with white's pawns on rank 2.
        assertTrue(white.await(WHITE_FILES).contains(rank(2, "PPPPPPPP")));
    }

    @Test
    void viewMovesHighlightsThePieceAndItsMoves() throws Exception {
        Client[] players = playing();
        // The knight on g1 has two moves, to f3 and h3.
        players[0].type("v", "g1");
        players[0].await("Available Moves");
        players[0].await(WHITE_FILES);
        String raw = players[0].output.toString();
        // split with limit −1 keeps trailing empty parts, so the number of parts minus one is the
        // number of matches in the whole raw output so far: one of the first code, and two of the
        // other two together, matching the piece and its two moves.
        assertEquals(1, raw.split("\u001b\\[48;5;171m", -1).length - 1);
        assertEquals(2, raw.split("\u001b\\[48;5;(183|177)m", -1).length - 1);

        players[1].type("v", "e7");
        players[1].await("Available Moves");
        players[1].await(BLACK_FILES);
        // The pawn on e7 has two moves, e6 and e5.
        assertEquals(2, players[1].output.toString().split("\u001b\\[48;5;(183|177)m", -1).length - 1);
    }

    @Test
    void moveReachesTheOpponentAndIllegalMoveChangesNothing() throws Exception {
        Client[] players = playing();
        players[0].type("m", "e2e4");
        String blackBoard = players[1].await("alice moved e2e4");
        // From black's side the files run from H to A, so white's e-pawn is the fourth cell on
        // rank 4.
        assertTrue(blackBoard.contains(rank(4, "   P    ")));
        assertTrue(blackBoard.contains(BLACK_FILES));

        // Bob's commands reach the server in order, so it has refused e7e4 and the out-of-turn
        // d7d5 before bob leaves. Had it applied e7e4, it would have refused e7e5.
        players[1].type("m", "e7e4", "m", "e7e5", "m", "d7d5", "l");
        // Only the legal e7e5 is reported to white.
        players[0].await("bob moved e7e5");
        players[0].await("bob left the game");
        players[0].type("r");
        players[0].await("Playing game 1 as white");
        String whiteBoard = players[0].await(WHITE_FILES);
        // From white's side, e7 is now empty and the pawn stands on e5.
        assertTrue(whiteBoard.contains(rank(7, "PPPP PPP")));
        assertTrue(whiteBoard.contains(rank(5, "    P   ")));
    }

    @Test
    void forfeitEndsTheGameForBoth() throws Exception {
        Client[] players = playing();
        players[1].type("f", "f");
        players[0].await("bob forfeited the game");
        // m is refused once the game has been forfeited, and h then shows help without "(move
        // piece)".
        players[0].type("m", "h");
        players[0].await("Invalid command!");
        assertFalse(players[0].await("(leave game)").contains("(move piece)"));
        players[1].type("h");
        assertFalse(players[1].await("(leave game)").contains("(move piece)"));
    }

    @Test
    void checkmateEndsTheGameForBoth() throws Exception {
        Client[] players = playing();
        players[0].type("m", "f2f3");
        // Each side waits for the notice of the other's move before typing, which keeps the moves
        // in turn order.
        players[1].await("alice moved f2f3");
        players[1].type("m", "e7e5");
        players[0].await("bob moved e7e5");
        players[0].type("m", "g2g4");
        players[1].await("alice moved g2g4");
        players[1].type("m", "d8h4");
        players[0].await("bob moved d8h4");
        // Black waits for its own redraw after the mate before both players ask for help.
        players[1].await(BLACK_FILES);
        for (Client player : players) {
            player.type("h");
            assertFalse(player.await("(leave game)").contains("(move piece)"));
        }
        // Black's refresh of the finished game keeps black's orientation, rank 1 on top.
        players[1].type("r");
        String board = players[1].await(BLACK_FILES);
        assertFalse(board.contains(WHITE_FILES));
        // Black's queen left d8, and d is the fifth file from the left in black's view, so that
        // cell is empty.
        assertTrue(board.indexOf(rank(1, "RNBKQBNR")) < board.indexOf(rank(8, "RNBK BNR")));
    }

    @Test
    void leaveFreesTheSlot() throws Exception {
        Client[] players = playing();
        players[0].type("l");
        players[0].await("You left the game!");
        players[1].await("alice left the game");
        players[0].type("j", "1", "w");
        // Leaving freed the white seat, so alice can take it again.
        players[0].await("Playing game 1 as white");
    }

    @Test
    void spectatorSeesWhitesBoardAndLiveUpdates() throws Exception {
        Client[] players = playing();
        Client spectator = signedIn("carol");
        spectator.type("s", "1");
        // A spectator gets white's orientation.
        assertTrue(spectator.await(WHITE_FILES).contains("Spectating game 1"));
        players[0].await("carol is watching the game");
        players[0].type("m", "e2e4");
        String board = spectator.await("alice moved e2e4");
        // From white's side the e-pawn is the fifth cell on rank 4.
        assertTrue(board.contains(rank(4, "    P   ")));
        assertTrue(board.contains(WHITE_FILES));
        spectator.type("l");
        spectator.await("You left the game!");
        // Players are told when a spectator leaves.
        players[1].await("carol left the game");
    }
}
