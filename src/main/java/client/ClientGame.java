/*
 * Runs a terminal chess client in which blocking reads from standard input drive three levels of
 * menu: signed out, signed in, and inside one game. Each menu calls the server facade to register,
 * log in, create, list, join, move, forfeit, leave or log out. The chessGame field holds the board
 * being shown. onMessage replaces it when a LOAD_GAME message arrives and prints NOTIFICATION
 * text, while the menu loops read it only when refreshing, viewing moves or checking whether the
 * game is over. playerColor is set before createWSConnection runs and tells onMessage which way to
 * draw the board. Four printing routines draw the board with 256-colour ANSI escapes, either from
 * white's side or flipped, and with or without highlighted move targets.
 */
package client;

import chess.ChessBoard;
import chess.ChessGame;
import chess.ChessMove;
import chess.ChessPosition;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Scanner;

import request.CreateGameRequest;
import request.JoinGameRequest;
import request.LoginRequest;
import request.RegisterRequest;

import result.CreateGameResult;
import result.ListGamesResult;

import server.ServerFacade;

import websocket.messages.ServerMessage;

/**
 * The fields below hold session state that run's nested loops and onMessage both read and write.
 * The same instance passed to createWSConnection is therefore the one whose board the menus draw.
 */
public class ClientGame {
    /**
     * Every server call in this class goes through this one facade: account actions, game listing,
     * joining, moves, forfeits and opening the game connection. Any state it keeps between calls
     * is shared by all the menus.
     */
    ServerFacade serverFacade = new ServerFacade("https://server.example");
    /**
     * Starts as a freshly built game, so refreshing or viewing moves before any LOAD_GAME arrives
     * shows that default state. onMessage assigns a new object here instead of changing this one.
     */
    ChessGame chessGame = new ChessGame();
    /**
     * Filled from the register or login prompt before the server call. It is only used for the
     * request and the signed-in banner, so a failed attempt still leaves the typed name here.
     */
    String username;
    /**
     * Holds the raw text typed at the colour prompt, or "spectator" when spectating. onMessage
     * reads it to choose the board orientation, so it must be set before any LOAD_GAME is handled.
     */
    String playerColor;

    /**
     * One Scanner over System.in serves every prompt. Because the join and spectate prompts mix
     * nextInt with nextLine, the leftover end of line has to be consumed by hand there.
     */
    Scanner scanner = new Scanner(System.in);
    /**
     * The line waiting to be dispatched. Each loop tests it at the top of an iteration, and most
     * branches read the next line into it before looping again. A branch that does not re-read
     * therefore makes the same command run again.
     */
    String command;
    /**
     * Set only by the join prompt. Used for joinGame, makeMove, forfeitGame, leaveGame and the
     * in-game banners. Spectating declares its own local instead, so this field keeps its previous
     * value.
     */
    int gameNumber;


    /**
     * Blocks on standard input until the user quits from either menu. The outer loop is the
     * signed-out menu. A register or login call that returns normally falls past its if-chain into
     * the signed-in banner and inner loop. Breaking the inner loop returns to the outer loop,
     * which then dispatches whatever command holds at that moment.
     */
    public void run() {

        // Sets the 256-colour foreground (38;5;N) and background (48;5;N) escape codes before the
        // banner. The println also supplies the blank line above the title.
        System.out.print("\u001b[38;5;39m");
        System.out.println("\u001b[48;5;0m");
        System.out.println("   ------------Chess------------      \u001b[38;5;39m(You can always type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for a list of commands)\n" + "\u001b[38;5;39m");

        // The first command is read before the loop because each iteration dispatches on the value
        // already in command instead of reading one itself.
        command = scanner.nextLine();

        // Signed-out menu. Command words are matched case-insensitively, so "H", "help" and "h"
        // all select the same branch.
        while(true) {

            // Help reads a new command and continues, so the signed-in section below is never
            // reached from here.
            if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("h")) {
                System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "\"h\" " + "\u001b[38;5;39m" + "(help)");
                System.out.println("                                      " + "\u001b[38;5;183m" + "\"r\" " + "\u001b[38;5;39m" + "(register)");
                System.out.println("                                      " + "\u001b[38;5;183m" + "\"l\" " + "\u001b[38;5;39m" + "(login)");
                System.out.println("                                      " + "\u001b[38;5;183m" + "\"q\" " + "\u001b[38;5;39m" + "(quit)\n");
                command = scanner.nextLine();
                continue;
            } else if (command.equalsIgnoreCase("register") || command.equalsIgnoreCase("r")) {
                System.out.println("\n   username:\n");
                username = scanner.nextLine();

                System.out.println("\n   password:\n");
                String password = scanner.nextLine();

                System.out.println("\n   email\n");
                String email = scanner.nextLine();

                RegisterRequest registerRequest = new RegisterRequest(username, password, email);

                // When registerUser returns without throwing, control leaves the if-chain and
                // reaches the signed-in banner. The new account is treated as signed in without a
                // separate login step.
                try {
                    serverFacade.registerUser(registerRequest);
                } catch (Exception e) {
                    // Every exception from registerUser produces this same message, whatever the
                    // cause. A fresh command is then read and the signed-out menu continues.
                    System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Sorry, this username has already been taken!\n" + "\u001b[38;5;39m");
                    command = scanner.nextLine();
                    continue;
                }
            } else if (command.equalsIgnoreCase("login") || command.equalsIgnoreCase("l")) {
                System.out.println("\n   username:\n");
                username = scanner.nextLine();

                System.out.println("\n   password:\n");
                String password = scanner.nextLine();

                LoginRequest loginRequest = new LoginRequest(username, password);

                try {
                    // A normal return is the only path into the signed-in menu. Any thrown
                    // exception is reported below as an incorrect login.
                    serverFacade.loginUser(loginRequest);
                } catch (Exception e) {
                    // Any failure, network or credentials, shows the same text. The loop then goes
                    // on with the next line typed.
                    System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Incorrect login!\n" + "\u001b[38;5;39m");
                    command = scanner.nextLine();
                    continue;
                }
            } else if (command.equalsIgnoreCase("quit") || command.equalsIgnoreCase("q")) {
                break;
            } else {
                // Unknown input is reported and a new line read. The continue skips the signed-in
                // section, which only register or login success may reach.
                System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Invalid command!\n" + "\u001b[38;5;39m");
                command = scanner.nextLine();
                continue;
            }

            // Reached only after register or login returned normally. It re-sets the foreground
            // and background colours and greets the name stored in the username field.
            System.out.print("\u001b[38;5;39m");
            System.out.println("\u001b[48;5;0m");
            System.out.println("   ------------Chess------------      " + "\u001b[38;5;39m" + "Signed in as " + "\u001b[38;5;183m" + username + "\u001b[38;5;39m" + "! (type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for more commands)\n" + "\u001b[38;5;39m");

            // Reads the first signed-in command. The inner loop below dispatches on it in the same
            // read-then-dispatch style as the outer menu.
            command = scanner.nextLine();
            // Signed-in menu. It ends only through the logout or quit branches. After either break
            // the outer menu dispatches command: the line read after logout, or the
            // still-unchanged "q" after quit.
            while (true) {

                // Lists the signed-in commands; "l" here means logout, not login, because this
                // loop checks logout for that letter.
                if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("h")) {
                    System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "\"h\" " + "\u001b[38;5;39m" + " (help)");
                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"c\" " + "\u001b[38;5;39m" + " (create a new game)");
                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"v\" " + "\u001b[38;5;39m" + " (view games)");
                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"j\" " + "\u001b[38;5;39m" + " (join a game)");
                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"s\" " + "\u001b[38;5;39m" + " (spectate a game)");
                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"l\" " + "\u001b[38;5;39m" + " (logout)");
                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"q\" " + "\u001b[38;5;39m" + " (quit)\n" + "\u001b[38;5;39m");
                    command = scanner.nextLine();
                } else if (command.equalsIgnoreCase("create") || command.equalsIgnoreCase("c")) {

                    System.out.println("\n   game name:\n");
                    String gameName = scanner.nextLine();

                    CreateGameRequest createGameRequest = new CreateGameRequest(gameName);
                    try {
                        // The gameID from the result is shown as the number to type at the join
                        // prompt, which sends that number as the game identifier.
                        CreateGameResult createGameResult = serverFacade.createGame(createGameRequest);
                        System.out.println("\n   ------------Chess------------      Game " + "\u001b[38;5;183m" + gameName + "\u001b[38;5;39m" + " created! (type "
                                + "\u001b[38;5;183m" + "\"join\""
                                + "\u001b[38;5;39m" + " or "
                                + "\u001b[38;5;183m" + "\"j\""
                                + "\u001b[38;5;39m" + " and use game number "
                                + "\u001b[38;5;183m" + createGameResult.gameID() + "\u001b[38;5;39m"
                                + " if you would like to join this game)\n" );
                        // Both the success and failure paths read the next command here. The
                        // continue in the catch is redundant with the loop's natural flow, but
                        // both paths lead to the same place.
                        command = scanner.nextLine();
                    } catch (Exception e) {
                        System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Sorry, This game could not be created!\n" + "\u001b[38;5;39m");
                        command = scanner.nextLine();
                        continue;
                    }
                } else if (command.equalsIgnoreCase("view") || command.equalsIgnoreCase("v")){
                    try {
                        ListGamesResult listGamesResult = serverFacade.listGames();
                        System.out.print("\n   ------------Chess------------      ");
                        // With an empty list, only the notice is printed. The joining hints are
                        // skipped because there is nothing to join.
                        if (listGamesResult.games().isEmpty()) {
                            System.out.println("No games have been created!" + "\u001b[38;5;39m");
                        } else {
                            System.out.println("If you'd like to join a game, remember the " + "\u001b[38;5;183m" + "game #" + "\u001b[38;5;39m" + " and type " + "\u001b[38;5;183m" + "\"j\"" + "\u001b[38;5;39m");
                            System.out.println("                                      (You may not take a slot that has already been filled)\n");
                            // Entries are numbered by their 1-based position in the returned list
                            // (i + 1). The number shown is not read from the game record.
                            for (int i = 0; i < listGamesResult.games().size(); i++) {
                                System.out.print("                                      " + "\u001b[38;5;183m" + (i + 1) + ". " + "\u001b[38;5;39m" + listGamesResult.games().get(i).gameName());
                                // A null username means that colour's seat is open, so only the
                                // label is printed and the line after it is left blank.
                                if (listGamesResult.games().get(i).whiteUsername() != null) {
                                    System.out.print("\n                                      white: " + "\u001b[38;5;39m" + listGamesResult.games().get(i).whiteUsername());
                                } else {
                                    System.out.print("\n                                      white: ");
                                }

                                if (listGamesResult.games().get(i).blackUsername() != null) {
                                    System.out.print("\n                                      black: " + "\u001b[38;5;39m" + listGamesResult.games().get(i).blackUsername());
                                } else {
                                    System.out.print("\n                                      black: " + "\u001b[38;5;39m");
                                }
                                System.out.println("\n");
                            }
                            System.out.println("                                      If you'd like to join a game, remember the " + "\u001b[38;5;183m" + "game #" + "\u001b[38;5;39m" + " and type " + "\u001b[38;5;183m" + "\"j\"" + "\u001b[38;5;39m");
                            System.out.println("                                      (You may not take a slot that has already been filled)");
                        }
                        // Ends the listing with a blank line, then reads the next command. An
                        // exception from listGames skips this and is reported by the catch.
                        System.out.println();
                        command = scanner.nextLine();
                    } catch (Exception e) {
                        System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Sorry, the games could not be viewed!\n" + "\u001b[38;5;39m");
                        command = scanner.nextLine();
                    }
                } else if (command.equalsIgnoreCase("join") || command.equalsIgnoreCase("j")) {
                    try {
                        System.out.println("\n   (if you don't know your " + "\u001b[38;5;183m" + "game # " + "\u001b[38;5;39m" + "type " + "\u001b[38;5;183m" + "\"v\"" + "\u001b[38;5;39m" + ")");
                        System.out.println("\n   game number:\n");

                        // hasNextInt only peeks at the next token, so a non-number is left unread
                        // for the else branch to take as a whole line.
                        if (scanner.hasNextInt()) {
                            gameNumber = scanner.nextInt();
                            // nextInt leaves the rest of the line in the buffer. Without this call
                            // the colour prompt's nextLine would return that leftover, usually an
                            // empty string, and fall to the throw at the end.
                            scanner.nextLine();
                        } else {
                            // The rejected line becomes the next command. For example, typing "v"
                            // at the number prompt lists the games instead of showing an error.
                            command = scanner.nextLine();
                            continue;
                        }

                        System.out.println("\n   player color:\n");

                        // Accepts "white"/"w" or "black"/"b" in any case. Any other text reaches
                        // the throw at the end of this chain and is reported as a failed join.
                        playerColor = scanner.nextLine();
                        if (playerColor.equalsIgnoreCase("white") || playerColor.equalsIgnoreCase("w")) {
                            // The typed game number goes into the request together with the chosen
                            // team colour.
                            JoinGameRequest joinGameRequest = new JoinGameRequest(ChessGame.TeamColor.WHITE, gameNumber);
                            // The join request is sent first. If it throws, no connection is
                            // opened and no banner is printed; control jumps to the catch.
                            serverFacade.joinGame(joinGameRequest);
                            System.out.println("\n   ------------Chess------------      Playing game " + "\u001b[38;5;183m" + this.gameNumber + "\u001b[38;5;39m" + " as " + "\u001b[38;5;183m" + "white" + "\u001b[38;5;39m" + " (type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for more commands)" + "\u001b[38;5;39m");
                            // Passes this client and the game number when opening the game
                            // connection. Any LOAD_GAME handled afterwards replaces chessGame, and
                            // later refreshes read that new value.
                            serverFacade.createWSConnection(this, gameNumber);
                            command = scanner.nextLine();
                            // White's game session. The game-over test runs before each dispatch,
                            // so a game that ends is noticed only after the user's next command
                            // comes in.
                            while (true) {
                                // Once the game is over, this loop allows only refresh, help and
                                // leave. Leaving is the one way out of it, and it also ends the
                                // whole session.
                                if (chessGame.getGameOver()) {
                                    while (true) {
                                        if (command.equalsIgnoreCase("refresh") || command.equalsIgnoreCase("r")) {
                                            System.out.println("\n   ------------Chess------------\n");
                                            // Draws from white's side, rank 8 at the top, because
                                            // this is the white session.
                                            printBoard(chessGame.getBoard());
                                            command = scanner.nextLine();
                                        } else if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("h")) {
                                            System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "\"h\" " + "\u001b[38;5;39m" + " (help)");
                                            System.out.println("                                      " + "\u001b[38;5;183m" + "\"r\" " + "\u001b[38;5;39m" + " (refresh board)" + "\u001b[38;5;39m");
                                            System.out.println("                                      " + "\u001b[38;5;183m" + "\"l\" " + "\u001b[38;5;39m" + " (leave game)\n" + "\u001b[38;5;39m");
                                            command = scanner.nextLine();
                                        } else if (command.equalsIgnoreCase("leave") || command.equalsIgnoreCase("l")) {
                                            // Sends leave for the stored game number. The next
                                            // command is read before breaking, so the signed-in
                                            // menu dispatches it.
                                            serverFacade.leaveGame(gameNumber);
                                            System.out.println("\n   ------------Chess------------      You left the game!\n");
                                            command = scanner.nextLine();
                                            break;
                                        } else {
                                            System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Invalid command!\n" + "\u001b[38;5;39m");
                                            command = scanner.nextLine();
                                            continue;
                                        }
                                    }
                                    // Runs only after the game-over loop has been left, and takes
                                    // the user out of the game session as well.
                                    break;
                                }
                                // Re-prints the white banner and then draws chessGame's current
                                // board. Any update onMessage has stored appears here.
                                if (command.equalsIgnoreCase("refresh") || command.equalsIgnoreCase("r")) {
                                    System.out.println("\n   ------------Chess------------      Playing game " + "\u001b[38;5;183m" + this.gameNumber + "\u001b[38;5;39m" + " as " + "\u001b[38;5;183m" + "white" + "\u001b[38;5;39m" + " (type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for more commands)" + "\u001b[38;5;39m");
                                    printBoard(chessGame.getBoard());
                                    command = scanner.nextLine();
                                } else if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("h")) {
                                    System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "\"h\" " + "\u001b[38;5;39m" + " (help)");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"v\" " + "\u001b[38;5;39m" + " (view moves)" + "\u001b[38;5;39m");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"m\" " + "\u001b[38;5;39m" + " (move piece)" + "\u001b[38;5;39m");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"r\" " + "\u001b[38;5;39m" + " (refresh board)" + "\u001b[38;5;39m");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"f\" " + "\u001b[38;5;39m" + " (forfeit)" + "\u001b[38;5;39m");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"l\" " + "\u001b[38;5;39m" + " (leave game)\n" + "\u001b[38;5;39m");
                                    command = scanner.nextLine();
                                } else if (command.equalsIgnoreCase("leave") || command.equalsIgnoreCase("l")) {
                                    // Leaving during play has the same effect as after game over:
                                    // the server call, a new command, then back to the signed-in
                                    // menu.
                                    serverFacade.leaveGame(gameNumber);
                                    System.out.println("\n   ------------Chess------------      You left the game!\n");
                                    command = scanner.nextLine();
                                    break;
                                } else if (command.equalsIgnoreCase("forfeit") || command.equalsIgnoreCase("f")) {
                                    System.out.println("\n Type \"f\" again to confirm forfeit:\n");
                                    command = scanner.nextLine();
                                    if (command.equalsIgnoreCase("forfeit") || command.equalsIgnoreCase("f")) {
                                        serverFacade.forfeitGame(gameNumber);
                                        // Seeding command with "refresh" makes the loop below draw
                                        // the board at once without waiting for input.
                                        command = "refresh";
                                        // After forfeiting, only refresh, help and leave are
                                        // offered. The loop does not check getGameOver; it ends
                                        // only on leave.
                                        while (true) {
                                            if (command.equalsIgnoreCase("refresh") || command.equalsIgnoreCase("r")) {
                                                System.out.println("\n   ------------Chess------------\n");
                                                printBoard(chessGame.getBoard());
                                                command = scanner.nextLine();
                                            } else if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("h")) {
                                                System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "\"h\" " + "\u001b[38;5;39m" + " (help)");
                                                System.out.println("                                      " + "\u001b[38;5;183m" + "\"r\" " + "\u001b[38;5;39m" + " (refresh board)" + "\u001b[38;5;39m");
                                                System.out.println("                                      " + "\u001b[38;5;183m" + "\"l\" " + "\u001b[38;5;39m" + " (leave game)\n" + "\u001b[38;5;39m");
                                                command = scanner.nextLine();
                                            } else if (command.equalsIgnoreCase("leave") || command.equalsIgnoreCase("l")) {
                                                serverFacade.leaveGame(gameNumber);
                                                System.out.println("\n   ------------Chess------------      You left the game!\n");
                                                command = scanner.nextLine();
                                                break;
                                            } else {
                                                System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Invalid command!\n" + "\u001b[38;5;39m");
                                                command = scanner.nextLine();
                                            }
                                        }
                                        // Leaves the game session once the post-forfeit loop has
                                        // ended by leaving.
                                        break;
                                    }
                                } else if (command.equalsIgnoreCase("view") || command.equalsIgnoreCase("v")) {
                                    System.out.println("\n   piece coordinates (a8, b4, etc.):\n");
                                    String startSquare = scanner.nextLine();
                                    // Only two-character inputs with a valid file and rank pass.
                                    // Input that fails leaves command as the view command, so the
                                    // next iteration asks for coordinates again instead of
                                    // returning to the menu.
                                    if(startSquare.length() == 2 && ((startSquare.charAt(0) == 'a' || startSquare.charAt(0) == 'b' || startSquare.charAt(0) == 'c' || startSquare.charAt(0) == 'd'
                                                                    || startSquare.charAt(0) == 'e' || startSquare.charAt(0) == 'f' || startSquare.charAt(0) == 'g'
                                                                    || startSquare.charAt(0) == 'h' || startSquare.charAt(0) == 'A' || startSquare.charAt(0) == 'B'
                                                                    || startSquare.charAt(0) == 'C' || startSquare.charAt(0) == 'D' || startSquare.charAt(0) == 'E'
                                                                    || startSquare.charAt(0) == 'F' || startSquare.charAt(0) == 'G' || startSquare.charAt(0) == 'H')
                                                                    && (startSquare.charAt(1) == '1' || startSquare.charAt(1) == '2' || startSquare.charAt(1) == '3'
                                                                    || startSquare.charAt(1) == '4' || startSquare.charAt(1) == '5' || startSquare.charAt(1) == '6'
                                                                    || startSquare.charAt(1) == '7' || startSquare.charAt(1) == '8'))) {
                                        int i = 0;
                                        int j = 0;
                                        // Maps the file letter to a 0-based column: a or A gives 0
                                        // and h or H gives 7. The check above guarantees one case
                                        // matches, so j is never left at its default by mistake.
                                        switch (startSquare.charAt(0)) {
                                            case 'a' -> j=0;
                                            case 'A' -> j=0;
                                            case 'b' -> j=1;
                                            case 'B' -> j=1;
                                            case 'c'-> j=2;
                                            case 'C'-> j=2;
                                            case 'd'-> j=3;
                                            case 'D'-> j=3;
                                            case 'e'-> j=4;
                                            case 'E'-> j=4;
                                            case 'f'-> j=5;
                                            case 'F'-> j=5;
                                            case 'g'-> j=6;
                                            case 'G'-> j=6;
                                            case 'h'-> j=7;
                                            case 'H'-> j=7;
                                        }
                                        // Maps the rank digit to a 0-based row: '1' gives 0 and
                                        // '8' gives 7. For example "e2" gives i = 1, j = 4.
                                        switch (startSquare.charAt(1)) {
                                            case '1' -> i=0;
                                            case '2' -> i=1;
                                            case '3' -> i=2;
                                            case '4' -> i=3;
                                            case '5' -> i=4;
                                            case '6' -> i=5;
                                            case '7' -> i=6;
                                            case '8' -> i=7;
                                        }
                                        System.out.println("\n   ------------Chess------------      Available Moves\n" + "\u001b[38;5;39m");
                                        // Passes row first, then column. printAvailableMoves adds
                                        // 1 to each, so "e2" becomes ChessPosition(2, 5).
                                        printAvailableMoves(i, j);
                                        command = scanner.nextLine();
                                    }
                                } else if (command.equalsIgnoreCase("move") || command.equalsIgnoreCase("m")) {
                                    System.out.println("\n   move coordinates (e2e4, b5c6, etc.):\n");
                                    String moveCoordinates = scanner.nextLine();
                                    // Invalid text leaves command as the move command, so the loop
                                    // asks for move coordinates again.
                                    if((moveCoordinates.length() == 4) && ((moveCoordinates.charAt(0) == 'a' || moveCoordinates.charAt(0) == 'b' || moveCoordinates.charAt(0) == 'c' || moveCoordinates.charAt(0) == 'd'
                                            || moveCoordinates.charAt(0) == 'e' || moveCoordinates.charAt(0) == 'f' || moveCoordinates.charAt(0) == 'g'
                                            || moveCoordinates.charAt(0) == 'h' || moveCoordinates.charAt(0) == 'A' || moveCoordinates.charAt(0) == 'B'
                                            || moveCoordinates.charAt(0) == 'C' || moveCoordinates.charAt(0) == 'D' || moveCoordinates.charAt(0) == 'E'
                                            || moveCoordinates.charAt(0) == 'F' || moveCoordinates.charAt(0) == 'G' || moveCoordinates.charAt(0) == 'H')
                                            && (moveCoordinates.charAt(1) == '1' || moveCoordinates.charAt(1) == '2' || moveCoordinates.charAt(1) == '3'
                                            || moveCoordinates.charAt(1) == '4' || moveCoordinates.charAt(1) == '5' || moveCoordinates.charAt(1) == '6'
                                            || moveCoordinates.charAt(1) == '7' || moveCoordinates.charAt(1) == '8')
                                            && ((moveCoordinates.charAt(2) == 'a' || moveCoordinates.charAt(2) == 'b' || moveCoordinates.charAt(2) == 'c' || moveCoordinates.charAt(2) == 'd'
                                            || moveCoordinates.charAt(2) == 'e' || moveCoordinates.charAt(2) == 'f' || moveCoordinates.charAt(2) == 'g'
                                            || moveCoordinates.charAt(2) == 'h' || moveCoordinates.charAt(2) == 'A' || moveCoordinates.charAt(2) == 'B'
                                            || moveCoordinates.charAt(2) == 'C' || moveCoordinates.charAt(2) == 'D' || moveCoordinates.charAt(2) == 'E'
                                            || moveCoordinates.charAt(2) == 'F' || moveCoordinates.charAt(2) == 'G' || moveCoordinates.charAt(2) == 'H')
                                            && (moveCoordinates.charAt(3) == '1' || moveCoordinates.charAt(3) == '2' || moveCoordinates.charAt(3) == '3'
                                            || moveCoordinates.charAt(3) == '4' || moveCoordinates.charAt(3) == '5' || moveCoordinates.charAt(3) == '6'
                                            || moveCoordinates.charAt(3) == '7' || moveCoordinates.charAt(3) == '8')))) {
                                        int i = 0;
                                        int j = 0;
                                        switch (moveCoordinates.charAt(0)) {
                                            case 'a' -> j=0;
                                            case 'A' -> j=0;
                                            case 'b' -> j=1;
                                            case 'B' -> j=1;
                                            case 'c'-> j=2;
                                            case 'C'-> j=2;
                                            case 'd'-> j=3;
                                            case 'D'-> j=3;
                                            case 'e'-> j=4;
                                            case 'E'-> j=4;
                                            case 'f'-> j=5;
                                            case 'F'-> j=5;
                                            case 'g'-> j=6;
                                            case 'G'-> j=6;
                                            case 'h'-> j=7;
                                            case 'H'-> j=7;
                                        }
                                        switch (moveCoordinates.charAt(1)) {
                                            case '1' -> i=0;
                                            case '2' -> i=1;
                                            case '3' -> i=2;
                                            case '4' -> i=3;
                                            case '5' -> i=4;
                                            case '6' -> i=5;
                                            case '7' -> i=6;
                                            case '8' -> i=7;
                                        }
                                        // Built from the first two characters before i and j are
                                        // reused for the destination. For "e2e4": 'e' gives j = 4
                                        // and '2' gives i = 1, so the position is (2, 5).
                                        ChessPosition startPosition = new ChessPosition(i + 1, j + 1);
                                        // Overwrites j and i with the destination square. For
                                        // "e2e4", 'e' gives j = 4 and '4' gives i = 3, so
                                        // endPosition is (4, 5).
                                        switch (moveCoordinates.charAt(2)) {
                                            case 'a' -> j=0;
                                            case 'A' -> j=0;
                                            case 'b' -> j=1;
                                            case 'B' -> j=1;
                                            case 'c'-> j=2;
                                            case 'C'-> j=2;
                                            case 'd'-> j=3;
                                            case 'D'-> j=3;
                                            case 'e'-> j=4;
                                            case 'E'-> j=4;
                                            case 'f'-> j=5;
                                            case 'F'-> j=5;
                                            case 'g'-> j=6;
                                            case 'G'-> j=6;
                                            case 'h'-> j=7;
                                            case 'H'-> j=7;
                                        }
                                        switch (moveCoordinates.charAt(3)) {
                                            case '1' -> i=0;
                                            case '2' -> i=1;
                                            case '3' -> i=2;
                                            case '4' -> i=3;
                                            case '5' -> i=4;
                                            case '6' -> i=5;
                                            case '7' -> i=6;
                                            case '8' -> i=7;
                                        }
                                        ChessPosition endPosition = new ChessPosition(i + 1, j + 1);
                                        // The move is built with null as its third argument, so no
                                        // piece type is given alongside the two squares.
                                        ChessMove chessMove = new ChessMove(startPosition, endPosition, null);

                                        System.out.println("\n   ------------Chess------------      Playing game " + "\u001b[38;5;183m" + this.gameNumber + "\u001b[38;5;39m" + " as " + "\u001b[38;5;183m" + "white" + "\u001b[38;5;39m" + " (type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for more commands)" + "\u001b[38;5;39m");
                                        // The banner is printed before makeMove is sent. This
                                        // branch does not draw the board; a later refresh shows
                                        // whatever onMessage has stored.
                                        serverFacade.makeMove(gameNumber, chessMove);
                                        command = scanner.nextLine();
                                    }
                                } else {
                                    // Unknown in-game text is reported and a new command read.
                                    // Game letters are checked before anything else, so "v" here
                                    // means view moves, not the signed-in game list.
                                    System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Invalid command!\n" + "\u001b[38;5;39m");
                                    command = scanner.nextLine();
                                }
                            }
                        } else if (playerColor.equalsIgnoreCase("black") || playerColor.equalsIgnoreCase("b")) {
                            // The black session follows the white one step for step, except that
                            // every drawing call uses the flipped routines and the banners say
                            // black.
                            JoinGameRequest joinGameRequest = new JoinGameRequest(ChessGame.TeamColor.BLACK, gameNumber);
                            serverFacade.joinGame(joinGameRequest);
                            System.out.println("\n   ------------Chess------------      Playing game " + "\u001b[38;5;183m" + this.gameNumber + "\u001b[38;5;39m" + " as " + "\u001b[38;5;183m" + "black" + "\u001b[38;5;39m" + " (type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for more commands)" + "\u001b[38;5;39m");

                            // The connection is opened only after the black join request returned
                            // without throwing, the same order as for white.
                            serverFacade.createWSConnection(this, gameNumber);

                            command = scanner.nextLine();
                            while (true) {
                                // Game-over handling for black. It offers the same restricted
                                // commands as the white version and draws flipped boards.
                                if (chessGame.getGameOver()) {
                                    while (true) {
                                        if (command.equalsIgnoreCase("refresh") || command.equalsIgnoreCase("r")) {
                                            System.out.println("\n   ------------Chess------------\n");
                                            printBoardFlipped(chessGame.getBoard());
                                            command = scanner.nextLine();
                                        } else if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("h")) {
                                            System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "\"h\" " + "\u001b[38;5;39m" + " (help)");
                                            System.out.println("                                      " + "\u001b[38;5;183m" + "\"r\" " + "\u001b[38;5;39m" + " (refresh board)" + "\u001b[38;5;39m");
                                            System.out.println("                                      " + "\u001b[38;5;183m" + "\"l\" " + "\u001b[38;5;39m" + " (leave game)\n" + "\u001b[38;5;39m");
                                            command = scanner.nextLine();
                                        } else if (command.equalsIgnoreCase("leave") || command.equalsIgnoreCase("l")) {
                                            serverFacade.leaveGame(gameNumber);
                                            System.out.println("\n   ------------Chess------------      You left the game!\n");
                                            command = scanner.nextLine();
                                            break;
                                        } else {
                                            System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Invalid command!\n" + "\u001b[38;5;39m");
                                            command = scanner.nextLine();
                                            continue;
                                        }
                                    }
                                    break;
                                }
                                if (command.equalsIgnoreCase("refresh") || command.equalsIgnoreCase("r")) {
                                    System.out.println("\n   ------------Chess------------      Playing game " + "\u001b[38;5;183m" + this.gameNumber + "\u001b[38;5;39m" + " as " + "\u001b[38;5;183m" + "black" + "\u001b[38;5;39m" + " (type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for more commands)" + "\u001b[38;5;39m");
                                    // Draws from black's side, rank 1 at the top and file H on the
                                    // left.
                                    printBoardFlipped(chessGame.getBoard());
                                    command = scanner.nextLine();
                                } else if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("h")) {
                                    System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "\"h\" " + "\u001b[38;5;39m" + " (help)");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"v\" " + "\u001b[38;5;39m" + " (view moves)" + "\u001b[38;5;39m");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"m\" " + "\u001b[38;5;39m" + " (move piece)" + "\u001b[38;5;39m");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"r\" " + "\u001b[38;5;39m" + " (refresh board)" + "\u001b[38;5;39m");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"f\" " + "\u001b[38;5;39m" + " (forfeit)" + "\u001b[38;5;39m");
                                    System.out.println("                                      " + "\u001b[38;5;183m" + "\"l\" " + "\u001b[38;5;39m" + " (leave game)\n" + "\u001b[38;5;39m");
                                    command = scanner.nextLine();
                                } else if (command.equalsIgnoreCase("leave") || command.equalsIgnoreCase("l")) {
                                    serverFacade.leaveGame(gameNumber);
                                    System.out.println("\n   ------------Chess------------      You left the game!\n");
                                    command = scanner.nextLine();
                                    break;
                                } else if (command.equalsIgnoreCase("forfeit") || command.equalsIgnoreCase("f")) {
                                    System.out.println("\n Type \"f\" again to confirm forfeit:\n");
                                    command = scanner.nextLine();
                                    if (command.equalsIgnoreCase("forfeit") || command.equalsIgnoreCase("f")) {
                                        serverFacade.forfeitGame(gameNumber);
                                        // Starts the post-forfeit loop with a flipped board
                                        // drawing, using the same seeding trick as the white side.
                                        command = "refresh";
                                        while (true) {
                                            if (command.equalsIgnoreCase("refresh") || command.equalsIgnoreCase("r")) {
                                                System.out.println("\n   ------------Chess------------\n");
                                                printBoardFlipped(chessGame.getBoard());
                                                command = scanner.nextLine();
                                            } else if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("h")) {
                                                System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "\"h\" " + "\u001b[38;5;39m" + " (help)");
                                                System.out.println("                                      " + "\u001b[38;5;183m" + "\"r\" " + "\u001b[38;5;39m" + " (refresh board)" + "\u001b[38;5;39m");
                                                System.out.println("                                      " + "\u001b[38;5;183m" + "\"l\" " + "\u001b[38;5;39m" + " (leave game)\n" + "\u001b[38;5;39m");
                                                command = scanner.nextLine();
                                            } else if (command.equalsIgnoreCase("leave") || command.equalsIgnoreCase("l")) {
                                                serverFacade.leaveGame(gameNumber);
                                                System.out.println("\n   ------------Chess------------      You left the game!\n");
                                                command = scanner.nextLine();
                                                break;
                                            } else {
                                                System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Invalid command!\n" + "\u001b[38;5;39m");
                                                command = scanner.nextLine();
                                            }
                                        }
                                        break;
                                    }
                                } else if (command.equalsIgnoreCase("view") || command.equalsIgnoreCase("v")) {
                                    // Uses the same square check and mapping as the white session.
                                    // Only the drawing call below differs.
                                    System.out.println("\n   piece coordinates (a1, b5, etc.):\n");
                                    String startSquare = scanner.nextLine();
                                    if(startSquare.length() == 2 && ((startSquare.charAt(0) == 'a' || startSquare.charAt(0) == 'b' || startSquare.charAt(0) == 'c' || startSquare.charAt(0) == 'd'
                                            || startSquare.charAt(0) == 'e' || startSquare.charAt(0) == 'f' || startSquare.charAt(0) == 'g'
                                            || startSquare.charAt(0) == 'h' || startSquare.charAt(0) == 'A' || startSquare.charAt(0) == 'B'
                                            || startSquare.charAt(0) == 'C' || startSquare.charAt(0) == 'D' || startSquare.charAt(0) == 'E'
                                            || startSquare.charAt(0) == 'F' || startSquare.charAt(0) == 'G' || startSquare.charAt(0) == 'H')
                                            && (startSquare.charAt(1) == '1' || startSquare.charAt(1) == '2' || startSquare.charAt(1) == '3'
                                            || startSquare.charAt(1) == '4' || startSquare.charAt(1) == '5' || startSquare.charAt(1) == '6'
                                            || startSquare.charAt(1) == '7' || startSquare.charAt(1) == '8'))) {
                                        int i = 0;
                                        int j = 0;
                                        switch (startSquare.charAt(0)) {
                                            case 'a' -> j=0;
                                            case 'A' -> j=0;
                                            case 'b' -> j=1;
                                            case 'B' -> j=1;
                                            case 'c'-> j=2;
                                            case 'C'-> j=2;
                                            case 'd'-> j=3;
                                            case 'D'-> j=3;
                                            case 'e'-> j=4;
                                            case 'E'-> j=4;
                                            case 'f'-> j=5;
                                            case 'F'-> j=5;
                                            case 'g'-> j=6;
                                            case 'G'-> j=6;
                                            case 'h'-> j=7;
                                            case 'H'-> j=7;
                                        }
                                        switch (startSquare.charAt(1)) {
                                            case '1' -> i=0;
                                            case '2' -> i=1;
                                            case '3' -> i=2;
                                            case '4' -> i=3;
                                            case '5' -> i=4;
                                            case '6' -> i=5;
                                            case '7' -> i=6;
                                            case '8' -> i=7;
                                        }
                                        System.out.println("\n   ------------Chess------------      Available Moves\n" + "\u001b[38;5;39m");
                                        // The highlighted moves are drawn from black's side. The
                                        // row and column indices passed in are the same as they
                                        // would be for white.
                                        printAvailableMovesFlipped(i, j);
                                        command = scanner.nextLine();
                                    }
                                } else if (command.equalsIgnoreCase("move") || command.equalsIgnoreCase("m")) {
                                    System.out.println("\n   move coordinates (e7e5, b6c5, etc.):\n");
                                    String moveCoordinates = scanner.nextLine();
                                    // Move input for black is checked and converted exactly as for
                                    // white. The board orientation does not change the coordinates
                                    // typed.
                                    if((moveCoordinates.length() == 4) && ((moveCoordinates.charAt(0) == 'a' || moveCoordinates.charAt(0) == 'b' || moveCoordinates.charAt(0) == 'c' || moveCoordinates.charAt(0) == 'd'
                                            || moveCoordinates.charAt(0) == 'e' || moveCoordinates.charAt(0) == 'f' || moveCoordinates.charAt(0) == 'g'
                                            || moveCoordinates.charAt(0) == 'h' || moveCoordinates.charAt(0) == 'A' || moveCoordinates.charAt(0) == 'B'
                                            || moveCoordinates.charAt(0) == 'C' || moveCoordinates.charAt(0) == 'D' || moveCoordinates.charAt(0) == 'E'
                                            || moveCoordinates.charAt(0) == 'F' || moveCoordinates.charAt(0) == 'G' || moveCoordinates.charAt(0) == 'H')
                                            && (moveCoordinates.charAt(1) == '1' || moveCoordinates.charAt(1) == '2' || moveCoordinates.charAt(1) == '3'
                                            || moveCoordinates.charAt(1) == '4' || moveCoordinates.charAt(1) == '5' || moveCoordinates.charAt(1) == '6'
                                            || moveCoordinates.charAt(1) == '7' || moveCoordinates.charAt(1) == '8')
                                            && ((moveCoordinates.charAt(2) == 'a' || moveCoordinates.charAt(2) == 'b' || moveCoordinates.charAt(2) == 'c' || moveCoordinates.charAt(2) == 'd'
                                            || moveCoordinates.charAt(2) == 'e' || moveCoordinates.charAt(2) == 'f' || moveCoordinates.charAt(2) == 'g'
                                            || moveCoordinates.charAt(2) == 'h' || moveCoordinates.charAt(2) == 'A' || moveCoordinates.charAt(2) == 'B'
                                            || moveCoordinates.charAt(2) == 'C' || moveCoordinates.charAt(2) == 'D' || moveCoordinates.charAt(2) == 'E'
                                            || moveCoordinates.charAt(2) == 'F' || moveCoordinates.charAt(2) == 'G' || moveCoordinates.charAt(2) == 'H')
                                            && (moveCoordinates.charAt(3) == '1' || moveCoordinates.charAt(3) == '2' || moveCoordinates.charAt(3) == '3'
                                            || moveCoordinates.charAt(3) == '4' || moveCoordinates.charAt(3) == '5' || moveCoordinates.charAt(3) == '6'
                                            || moveCoordinates.charAt(3) == '7' || moveCoordinates.charAt(3) == '8')))) {
                                        int i = 0;
                                        int j = 0;
                                        switch (moveCoordinates.charAt(0)) {
                                            case 'a' -> j=0;
                                            case 'A' -> j=0;
                                            case 'b' -> j=1;
                                            case 'B' -> j=1;
                                            case 'c'-> j=2;
                                            case 'C'-> j=2;
                                            case 'd'-> j=3;
                                            case 'D'-> j=3;
                                            case 'e'-> j=4;
                                            case 'E'-> j=4;
                                            case 'f'-> j=5;
                                            case 'F'-> j=5;
                                            case 'g'-> j=6;
                                            case 'G'-> j=6;
                                            case 'h'-> j=7;
                                            case 'H'-> j=7;
                                        }
                                        switch (moveCoordinates.charAt(1)) {
                                            case '1' -> i=0;
                                            case '2' -> i=1;
                                            case '3' -> i=2;
                                            case '4' -> i=3;
                                            case '5' -> i=4;
                                            case '6' -> i=5;
                                            case '7' -> i=6;
                                            case '8' -> i=7;
                                        }
                                        // For example "e7e5" gives startPosition (7, 5) and, after
                                        // the switches below, endPosition (5, 5).
                                        ChessPosition startPosition = new ChessPosition(i + 1, j + 1);
                                        switch (moveCoordinates.charAt(2)) {
                                            case 'a' -> j=0;
                                            case 'A' -> j=0;
                                            case 'b' -> j=1;
                                            case 'B' -> j=1;
                                            case 'c'-> j=2;
                                            case 'C'-> j=2;
                                            case 'd'-> j=3;
                                            case 'D'-> j=3;
                                            case 'e'-> j=4;
                                            case 'E'-> j=4;
                                            case 'f'-> j=5;
                                            case 'F'-> j=5;
                                            case 'g'-> j=6;
                                            case 'G'-> j=6;
                                            case 'h'-> j=7;
                                            case 'H'-> j=7;
                                        }
                                        switch (moveCoordinates.charAt(3)) {
                                            case '1' -> i=0;
                                            case '2' -> i=1;
                                            case '3' -> i=2;
                                            case '4' -> i=3;
                                            case '5' -> i=4;
                                            case '6' -> i=5;
                                            case '7' -> i=6;
                                            case '8' -> i=7;
                                        }
                                        ChessPosition endPosition = new ChessPosition(i + 1, j + 1);
                                        ChessMove chessMove = new ChessMove(startPosition, endPosition, null);

                                        System.out.println("\n   ------------Chess------------      Playing game " + "\u001b[38;5;183m" + this.gameNumber + "\u001b[38;5;39m" + " as " + "\u001b[38;5;183m" + "black" + "\u001b[38;5;39m" + " (type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for more commands)" + "\u001b[38;5;39m");
                                        // Sends the black move using the stored game number. As
                                        // for white, the board is not drawn here.
                                        serverFacade.makeMove(gameNumber, chessMove);
                                        command = scanner.nextLine();
                                    }
                                } else {
                                    System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Invalid command!\n" + "\u001b[38;5;39m");
                                    command = scanner.nextLine();
                                }
                            }
                        } else {
                            // Reached when the colour is neither white nor black. Throwing here
                            // sends it to the shared catch so it gets the same failure message as
                            // a rejected join.
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        // This text covers every failure from the join prompt onward, including
                        // exceptions raised during the game session itself.
                        System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Sorry, this game could not be joined!\n" + "\u001b[38;5;39m");
                        command = scanner.nextLine();
                        // After any join failure the next line is read and the signed-in menu
                        // dispatches it.
                        continue;
                    }
                } else if (command.equalsIgnoreCase("spectate") || command.equalsIgnoreCase("s")) {
                    try {
                        // Set before the connection is opened so that onMessage finds a value and
                        // draws the unflipped board, because "spectator" matches neither black
                        // test.
                        playerColor = "spectator";
                        System.out.println("\n   game number:\n");

                        // This local hides the gameNumber field. The spectate loop's leaveGame
                        // therefore uses this number, and the field keeps whatever a previous join
                        // stored.
                        int gameNumber;
                        if (scanner.hasNextInt()) {
                            gameNumber = scanner.nextInt();
                            scanner.nextLine();
                        } else {
                            // A non-integer is left in the Scanner. After the catch prints its
                            // message, its nextLine reads that same line as the next command.
                            throw new Exception();
                        }

                        System.out.println("\n   ------------Chess------------      Spectating game " + "\u001b[38;5;183m" + gameNumber + "\u001b[38;5;39m" + " (type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for more commands)" + "\u001b[38;5;39m");

                        // Spectating opens the game connection without any join request, so the
                        // only server contact before viewing is this connection.
                        serverFacade.createWSConnection(this, gameNumber);


                        command = scanner.nextLine();
                        // The spectator loop offers refresh, help and leave only, with no moves or
                        // forfeit. It has no game-over check, so it ends only when the user
                        // leaves.
                        while (true) {
                            if (command.equalsIgnoreCase("refresh") || command.equalsIgnoreCase("r")) {
                                System.out.println("\n   ------------Chess------------      Spectating game " + "\u001b[38;5;183m" + gameNumber + "\u001b[38;5;39m" + " (type " + "\u001b[38;5;183m" + "\"h\"" + "\u001b[38;5;39m" + " for more commands)" + "\u001b[38;5;39m");
                                // Spectators always see the board from white's side.
                                printBoard(chessGame.getBoard());
                                command = scanner.nextLine();
                            } else if (command.equalsIgnoreCase("help") || command.equalsIgnoreCase("h")) {
                                System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "\"h\" " + "\u001b[38;5;39m" + " (help)");
                                System.out.println("                                      " + "\u001b[38;5;183m" + "\"r\" " + "\u001b[38;5;39m" + " (refresh board)" + "\u001b[38;5;39m");
                                System.out.println("                                      " + "\u001b[38;5;183m" + "\"l\" " + "\u001b[38;5;39m" + " (leave game)\n" + "\u001b[38;5;39m");
                                command = scanner.nextLine();
                            } else if (command.equalsIgnoreCase("leave") || command.equalsIgnoreCase("l")) {
                                // Sends leave with the locally read game number, then reads the
                                // next command for the signed-in menu.
                                serverFacade.leaveGame(gameNumber);
                                System.out.println("\n   ------------Chess------------      You left the game!\n");
                                command = scanner.nextLine();
                                break;
                            } else {
                                System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Invalid command!\n" + "\u001b[38;5;39m");
                                command = scanner.nextLine();
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any failure while spectating, including one from leaveGame, is reported
                        // here and followed by a fresh command.
                        System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Sorry, this game could not be spectated!\n" + "\u001b[38;5;39m");
                        command = scanner.nextLine();
                    }
                } else if (command.equalsIgnoreCase("logout") || command.equalsIgnoreCase("l")) {
                    try {
                        // On success, the next command is read before breaking, so the signed-out
                        // menu handles it. On failure the user stays in the signed-in menu.
                        serverFacade.logoutUser();
                        System.out.println("\n   ------------Chess------------      You are now signed out!\n");
                        command = scanner.nextLine();
                        break;
                    }
                    catch (Exception e) {
                        System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Sorry, you couldn't be logged out!\n" + "\u001b[38;5;39m");
                        command = scanner.nextLine();
                        continue;
                    }
                } else if (command.equalsIgnoreCase("quit") || command.equalsIgnoreCase("q")) {
                    try {
                        // Quitting tries to log out first. Both the success and failure paths
                        // break without reading a new line, so the outer menu sees "q" or "quit"
                        // again and ends run.
                        serverFacade.logoutUser();
                        break;
                    }
                    catch (Exception e) {
                        // A failed logout does not stop the program from exiting.
                        break;
                    }
                } else {
                    // Unknown signed-in commands are reported and a new line is read.
                    System.out.println("\n   ------------Chess------------      " + "\u001b[38;5;183m" + "Invalid command, please try again!\n" + "\u001b[38;5;39m");
                    command = scanner.nextLine();
                }
            }
        }
    }


    /**
     * Draws the board from white's side using ChessBoard's 1-based positions. Each square is three
     * characters wide, with the 48;5;N background escape giving the square shade and the 38;5;N
     * foreground escape giving the piece colour.
     */
    public static void printBoard(ChessBoard board) {
        String pieceColor;
        String pieceType;
        String rowDivider = " ";
        System.out.println();
        // Rows run from index 7 down to 0, so rank 8 is printed first and sits at the top.
        for (int i = 7; i >= 0; i--) {
            System.out.print(" \u001b[38;5;39m");
            // The rank label is i + 1, so 1 through 8 match the digits typed at the coordinate
            // prompts.
            System.out.print(i + 1);
            System.out.print(rowDivider);

            // Columns run from 0 to 7, so file A is on the left, matching the letter row printed
            // after rank 1.
            for (int j = 0; j < 8; j++) {
                // pieceColor is reset for each square, so an empty square adds no foreground code
                // of its own. It is printed as spaces, so the colour left over from an earlier
                // square has no visible effect.
                pieceColor = "";
                pieceType = "";
                // The loop indices are 0-based, so 1 is added to each to build the board position.
                ChessPosition position = new ChessPosition(i + 1, j + 1);
                if (board.getPiece(position) != null) {
                    // Every piece type maps to one letter (R, N, B, K, Q, P). The team colour only
                    // changes the foreground code: 253 for WHITE and 0 for BLACK.
                    switch (board.getPiece(position).getPieceType()) {
                        case ROOK -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " R ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " R ";
                            }
                        };
                        case KNIGHT -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " N ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " N ";
                            }
                        };
                        case BISHOP -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " B ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " B ";
                            }
                        };
                        case KING -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " K ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " K ";
                            }
                        };
                        case QUEEN -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " Q ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " Q ";
                            }
                        };
                        case PAWN -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " P ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " P ";
                            }
                        };
                    }
                } else {
                    // Three spaces keep empty squares the same width as piece squares, so the
                    // columns stay aligned.
                    pieceType = "   ";
                }


                // Square shade depends on whether i + j is even or odd. An even sum gets
                // background 27 and an odd sum 33. For example a1 (0, 0) gets 27, b1 (0, 1) gets
                // 33 and a2 (1, 0) gets 33.
                if (i % 2 == 1) {
                    if (j % 2 == 0) {
                        System.out.print("\u001b[48;5;33m" + pieceColor + pieceType);
                    }
                    else {
                        System.out.print("\u001b[48;5;27m" + pieceColor + pieceType);
                    }
                }
                else {
                    if (j % 2 == 1) {
                        System.out.print("\u001b[48;5;33m" + pieceColor + pieceType);
                    }
                    else {
                        System.out.print("\u001b[48;5;27m" + pieceColor + pieceType);
                    }
                }

                // After the last column the background is set back to 0 before the newline, so the
                // shade does not run to the end of the terminal line.
                if (j == 7) {
                    System.out.println("\u001b[48;5;0m");
                }
            }
            // The file letters are printed once, below rank 1, the last row drawn.
            if (i == 0) {
                System.out.println("\u001b[38;5;39m" + "    A  B  C  D  E  F  G  H");
            }
        }
        System.out.println();
    }

    /**
     * Draws the board from black's side by reversing both loops. The shade is still worked out
     * from i + j, so every square keeps the same shade as in the unflipped view.
     */
    public static void printBoardFlipped(ChessBoard board) {
        String pieceColor;
        String pieceType;
        String rowDivider = " ";
        System.out.println();
        // Rows run from 0 to 7, so rank 1 is at the top.
        for (int i = 0; i < 8; i++) {
            System.out.print(" \u001b[38;5;39m");
            System.out.print(i + 1);
            System.out.print(rowDivider);

            // Columns run from 7 down to 0, so file H is on the left. The end of a row is
            // therefore detected at j == 0.
            for (int j = 7; j >= 0; j--) {
                pieceColor = "";
                pieceType = "";
                ChessPosition position = new ChessPosition(i + 1, j + 1);
                if (board.getPiece(position) != null) {
                    switch (board.getPiece(position).getPieceType()) {
                        case ROOK -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " R ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " R ";
                            }
                        };
                        case KNIGHT -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " N ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " N ";
                            }
                        };
                        case BISHOP -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " B ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " B ";
                            }
                        };
                        case KING -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " K ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " K ";
                            }
                        };
                        case QUEEN -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " Q ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " Q ";
                            }
                        };
                        case PAWN -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " P ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " P ";
                            }
                        };
                    }
                } else {
                    pieceType = "   ";
                }


                // Uses the same even or odd i + j rule as printBoard, applied to the real board
                // indices and not to the printed position.
                if (i % 2 == 1) {
                    if (j % 2 == 0) {
                        System.out.print("\u001b[48;5;33m" + pieceColor + pieceType);
                    }
                    else {
                        System.out.print("\u001b[48;5;27m" + pieceColor + pieceType);
                    }
                }
                else {
                    if (j % 2 == 1) {
                        System.out.print("\u001b[48;5;33m" + pieceColor + pieceType);
                    }
                    else {
                        System.out.print("\u001b[48;5;27m" + pieceColor + pieceType);
                    }
                }

                // j == 0 is the last square printed in a flipped row, so the background reset and
                // newline go here.
                if (j == 0) {
                    System.out.println("\u001b[48;5;0m");
                }
            }
            // Rank 8 is drawn last in this orientation, so the reversed file letters follow it.
            if (i == 7) {
                System.out.println("\u001b[38;5;39m" + "    H  G  F  E  D  C  B  A");
            }
        }
        System.out.println();
    }

    /**
     * y and x are 0-based row and column indices, as produced by the coordinate switches. The
     * routine asks chessGame for the piece's legal moves and redraws the white-side board with the
     * starting square and every destination square highlighted.
     */
    public void printAvailableMoves(int y, int x) {
        String pieceColor;
        String pieceType;
        String rowDivider = " ";
        ChessBoard board = chessGame.getBoard();
        ChessPosition chessPosition = new ChessPosition(y + 1, x + 1);
        // validMoves is given the 1-based position. For example y = 1, x = 4 asks about (2, 5),
        // the e2 square.
        Collection<ChessMove> availableMoves = chessGame.validMoves(chessPosition);
        Collection<ChessPosition> chessPositions = new ArrayList<>();
        // Only the destination squares are kept. Moves that end on the same square are added more
        // than once, which does not change the contains test below.
        for (ChessMove move : availableMoves) {
            chessPositions.add(move.getEndPosition());
        }
        System.out.println();
        for (int i = 7; i >= 0; i--) {
            System.out.print(" \u001b[38;5;39m");
            System.out.print(i + 1);
            System.out.print(rowDivider);

            for (int j = 0; j < 8; j++) {
                pieceColor = "";
                pieceType = "";
                ChessPosition position = new ChessPosition(i + 1, j + 1);
                if (board.getPiece(position) != null) {
                    switch (board.getPiece(position).getPieceType()) {
                        case ROOK -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " R ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " R ";
                            }
                        };
                        case KNIGHT -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " N ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " N ";
                            }
                        };
                        case BISHOP -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " B ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " B ";
                            }
                        };
                        case KING -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " K ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " K ";
                            }
                        };
                        case QUEEN -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " Q ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " Q ";
                            }
                        };
                        case PAWN -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " P ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " P ";
                            }
                        };
                    }
                } else {
                    pieceType = "   ";
                }

                // currentSquare and startPosition are compared with equals, and ArrayList.contains
                // also relies on ChessPosition's equals. Freshly built positions match only
                // through that method, not by reference.
                ChessPosition currentSquare = new ChessPosition(i + 1, j + 1);
                ChessPosition startPosition = new ChessPosition(y + 1, x + 1);

                // The piece's own square gets background 171 whatever its shade. This test comes
                // first, so it wins even if that square also appears as a destination.
                if (startPosition.equals(currentSquare)) {
                    System.out.print("\u001b[48;5;171m" + pieceColor + pieceType);
                }

                else if (chessPositions.contains(currentSquare)) {
                    // Destination squares keep the same even or odd i + j pattern with their own
                    // pair of codes: 183 replaces 33 and 177 replaces 27. The checkered look is
                    // still visible under the highlight.
                    if (i % 2 == 1) {
                        if (j % 2 == 0) {
                            System.out.print("\u001b[48;5;183m" + pieceColor + pieceType);
                        } else {
                            System.out.print("\u001b[48;5;177m" + pieceColor + pieceType);
                        }
                    } else {
                        if (j % 2 == 1) {
                            System.out.print("\u001b[48;5;183m" + pieceColor + pieceType);
                        } else {
                            System.out.print("\u001b[48;5;177m" + pieceColor + pieceType);
                        }
                    }
                }

                else {
                    // Every other square is drawn exactly as printBoard would draw it.
                    if (i % 2 == 1) {
                        if (j % 2 == 0) {
                            System.out.print("\u001b[48;5;33m" + pieceColor + pieceType);
                        } else {
                            System.out.print("\u001b[48;5;27m" + pieceColor + pieceType);
                        }
                    } else {
                        if (j % 2 == 1) {
                            System.out.print("\u001b[48;5;33m" + pieceColor + pieceType);
                        } else {
                            System.out.print("\u001b[48;5;27m" + pieceColor + pieceType);
                        }
                    }
                }
                if (j == 7) {
                    System.out.println("\u001b[48;5;0m");
                }
            }
            if (i == 0) {
                System.out.println("\u001b[38;5;39m" + "    A  B  C  D  E  F  G  H");
            }
        }
        System.out.println();
    }

    /**
     * Same as printAvailableMoves but drawn from black's side. The y and x arguments are still
     * true 0-based board indices, so the start square and destinations are found in the same way.
     */
    public void printAvailableMovesFlipped(int y, int x) {
        String pieceColor;
        String pieceType;
        String rowDivider = " ";
        ChessBoard board = chessGame.getBoard();
        ChessPosition chessPosition = new ChessPosition(y + 1, x + 1);
        Collection<ChessMove> availableMoves = chessGame.validMoves(chessPosition);
        Collection<ChessPosition> chessPositions = new ArrayList<>();
        for (ChessMove move : availableMoves) {
            chessPositions.add(move.getEndPosition());
        }
        System.out.println();
        // The loop order matches printBoardFlipped: rank 1 at the top and file H on the left.
        for (int i = 0; i < 8; i++) {
            System.out.print(" \u001b[38;5;39m");
            System.out.print(i + 1);
            System.out.print(rowDivider);

            for (int j = 7; j >= 0; j--) {
                pieceColor = "";
                pieceType = "";
                ChessPosition position = new ChessPosition(i + 1, j + 1);
                if (board.getPiece(position) != null) {
                    switch (board.getPiece(position).getPieceType()) {
                        case ROOK -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " R ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " R ";
                            }
                        };
                        case KNIGHT -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " N ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " N ";
                            }
                        };
                        case BISHOP -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " B ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " B ";
                            }
                        };
                        case KING -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " K ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " K ";
                            }
                        };
                        case QUEEN -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " Q ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " Q ";
                            }
                        };
                        case PAWN -> pieceType = switch (board.getPiece(position).getTeamColor()) {
                            case WHITE -> {
                                pieceColor = "\u001b[38;5;253m";
                                yield " P ";
                            }
                            case BLACK -> {
                                pieceColor = "\u001b[38;5;0m";
                                yield " P ";
                            }
                        };
                    }
                } else {
                    pieceType = "   ";
                }

                ChessPosition currentSquare = new ChessPosition(i + 1, j + 1);
                ChessPosition startPosition = new ChessPosition(y + 1, x + 1);

                // The highlight tests compare actual board positions, so reversing the loops moves
                // the highlighted squares on screen without any extra index conversion.
                if (startPosition.equals(currentSquare)) {
                    System.out.print("\u001b[48;5;171m" + pieceColor + pieceType);
                }

                else if (chessPositions.contains(currentSquare)) {
                    if (i % 2 == 1) {
                        if (j % 2 == 0) {
                            System.out.print("\u001b[48;5;183m" + pieceColor + pieceType);
                        } else {
                            System.out.print("\u001b[48;5;177m" + pieceColor + pieceType);
                        }
                    } else {
                        if (j % 2 == 1) {
                            System.out.print("\u001b[48;5;183m" + pieceColor + pieceType);
                        } else {
                            System.out.print("\u001b[48;5;177m" + pieceColor + pieceType);
                        }
                    }
                }

                else {
                    if (i % 2 == 1) {
                        if (j % 2 == 0) {
                            System.out.print("\u001b[48;5;33m" + pieceColor + pieceType);
                        } else {
                            System.out.print("\u001b[48;5;27m" + pieceColor + pieceType);
                        }
                    } else {
                        if (j % 2 == 1) {
                            System.out.print("\u001b[48;5;33m" + pieceColor + pieceType);
                        } else {
                            System.out.print("\u001b[48;5;27m" + pieceColor + pieceType);
                        }
                    }
                }
                if (j == 0) {
                    System.out.println("\u001b[48;5;0m");
                }
            }
            if (i == 7) {
                System.out.println("\u001b[38;5;39m" + "    H  G  F  E  D  C  B  A");
            }
        }
        System.out.println();
    }

    /**
     * Handles one JSON text from the game connection. LOAD_GAME replaces chessGame and draws it at
     * once, NOTIFICATION prints the message text, and every other message type is ignored here.
     */
    public void onMessage(String message){
        // A new Gson is built for each call, and the type field of the parsed message decides
        // which branch runs.
        ServerMessage serverMessage = new Gson().fromJson(message, ServerMessage.class);
        if(serverMessage.getServerMessageType() == ServerMessage.ServerMessageType.LOAD_GAME) {
            // The game field is parsed a second time into a new ChessGame, which replaces the
            // current one. Later refreshes, move views and game-over checks in run read this new
            // object.
            chessGame = new Gson().fromJson(serverMessage.game, ChessGame.class);
            // playerColor must not be null here. The join and spectate branches set it before the
            // connection opens. A "black" or "b" in any case gives the flipped view.
            if(playerColor.equalsIgnoreCase("black") || playerColor.equalsIgnoreCase("b")) {
                printBoardFlipped(chessGame.getBoard());
            }
            else if(playerColor.equals("white") || playerColor.equals("w")) {
                // This test is case-sensitive, but the else branch below also calls printBoard. An
                // upper-case "W" ends up drawn the same way.
                printBoard(chessGame.getBoard());
            }
            else {
                // Spectators, whose playerColor is "spectator", and any other value are drawn from
                // white's side.
                printBoard(chessGame.getBoard());
            }
        }
        else if(serverMessage.getServerMessageType() == ServerMessage.ServerMessageType.NOTIFICATION){
            // The notification text is printed as received, between whatever the menu loops are
            // printing at the time.
            System.out.println(serverMessage.message);
        }
    }
}
