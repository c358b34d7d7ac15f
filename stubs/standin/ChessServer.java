/*
 * Stand-in for the chess server, which is not part of this project. It keeps users, auth tokens
 * and games in memory and speaks the client's protocol: HTTP routes and the /ws WebSocket on one
 * port, served by Spark. Moves go through the project's own chess.ChessGame.
 */
package standin;

import chess.ChessGame;
import chess.ChessPosition;
import chess.InvalidMoveException;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

import request.CreateGameRequest;
import request.JoinGameRequest;
import request.LoginRequest;
import request.RegisterRequest;

import result.CreateGameResult;
import result.ListGamesResult;
import result.LoginResult;

import spark.Request;
import spark.Response;
import spark.Service;

import websocket.commands.UserGameCommand;
import websocket.messages.ServerMessage;
import websocket.messages.ServerMessage.ServerMessageType;

@WebSocket
public class ChessServer {
    private final Gson gson = new Gson();
    private final Map<String, String> passwords = new HashMap<>();
    /** The username of each auth token that has not logged out. */
    private final Map<String, String> usernames = new HashMap<>();
    /** The games in creation order: game ID n is games.get(n - 1). */
    private final List<Game> games = new ArrayList<>();
    private Service http;

    private static class Game {
        String gameName;
        String whiteUsername;
        String blackUsername;
        ChessGame chessGame = new ChessGame();
        /** The open WebSocket sessions of the game, players and spectators. */
        Set<Session> sessions = new LinkedHashSet<>();
    }

    /**
     * Starts the stand-in on the port that the first argument names.
     */
    public static void main(String[] args) {
        System.out.println("Stand-in chess server on port " + new ChessServer().start(Integer.parseInt(args[0])));
    }

    /**
     * This starts the server on port, or on a free one when port is 0, and gives the port it
     * listens on.
     */
    public int start(int port) {
        http = Service.ignite().port(port);
        // A player may think for long: the socket stays open while the game is idle.
        http.webSocketIdleTimeoutMillis(24L * 60 * 60 * 1000);
        http.webSocket("/ws", this);
        http.post("/user", this::register);
        http.post("/session", this::login);
        http.delete("/session", this::logout);
        http.get("/game", this::listGames);
        http.post("/game", this::createGame);
        http.put("/game", this::joinGame);
        http.awaitInitialization();
        return http.port();
    }

    public void stop() {
        http.stop();
        http.awaitStop();
    }

    private synchronized Object register(Request request, Response response) {
        RegisterRequest registerRequest = gson.fromJson(request.body(), RegisterRequest.class);
        if (passwords.containsKey(registerRequest.username())) {
            return fail(response, 403, "already taken");
        }
        passwords.put(registerRequest.username(), registerRequest.password());
        return signIn(registerRequest.username());
    }

    private synchronized Object login(Request request, Response response) {
        LoginRequest loginRequest = gson.fromJson(request.body(), LoginRequest.class);
        String password = passwords.get(loginRequest.username());
        if (password == null || !password.equals(loginRequest.password())) {
            return fail(response, 401, "unauthorized");
        }
        return signIn(loginRequest.username());
    }

    private String signIn(String username) {
        String authToken = UUID.randomUUID().toString();
        usernames.put(authToken, username);
        return gson.toJson(new LoginResult(username, authToken));
    }

    private synchronized Object logout(Request request, Response response) {
        if (usernames.remove(request.headers("Authorization")) == null) {
            return fail(response, 401, "unauthorized");
        }
        return "{}";
    }

    private synchronized Object listGames(Request request, Response response) {
        if (!usernames.containsKey(request.headers("Authorization"))) {
            return fail(response, 401, "unauthorized");
        }
        List<ListGamesResult.Game> list = new ArrayList<>();
        for (Game game : games) {
            list.add(new ListGamesResult.Game(game.gameName, game.whiteUsername, game.blackUsername));
        }
        return gson.toJson(new ListGamesResult(list));
    }

    private synchronized Object createGame(Request request, Response response) {
        if (!usernames.containsKey(request.headers("Authorization"))) {
            return fail(response, 401, "unauthorized");
        }
        Game game = new Game();
        game.gameName = gson.fromJson(request.body(), CreateGameRequest.class).gameName();
        games.add(game);
        return gson.toJson(new CreateGameResult(games.size()));
    }

    private synchronized Object joinGame(Request request, Response response) {
        String username = usernames.get(request.headers("Authorization"));
        if (username == null) {
            return fail(response, 401, "unauthorized");
        }
        JoinGameRequest joinGameRequest = gson.fromJson(request.body(), JoinGameRequest.class);
        if (joinGameRequest.gameID() < 1 || joinGameRequest.gameID() > games.size() || joinGameRequest.playerColor() == null) {
            return fail(response, 400, "bad request");
        }
        Game game = games.get(joinGameRequest.gameID() - 1);
        boolean white = joinGameRequest.playerColor() == ChessGame.TeamColor.WHITE;
        if ((white ? game.whiteUsername : game.blackUsername) != null) {
            return fail(response, 403, "already taken");
        }
        if (white) {
            game.whiteUsername = username;
        } else {
            game.blackUsername = username;
        }
        return "{}";
    }

    private Object fail(Response response, int status, String message) {
        response.status(status);
        return gson.toJson(Map.of("message", "Error: " + message));
    }

    @OnWebSocketMessage
    public synchronized void onMessage(Session session, String text) throws IOException {
        UserGameCommand command = gson.fromJson(text, UserGameCommand.class);
        String username = usernames.get(command.authToken());
        if (username == null || command.gameID() < 1 || command.gameID() > games.size()) {
            send(session, new ServerMessage(ServerMessageType.ERROR, null, "Error: unauthorized or no such game"));
            return;
        }
        Game game = games.get(command.gameID() - 1);
        ChessGame chessGame = game.chessGame;
        String color = username.equals(game.whiteUsername) ? "white" : username.equals(game.blackUsername) ? "black" : null;
        switch (command.commandType()) {
            case CONNECT -> {
                game.sessions.add(session);
                send(session, loadGame(game));
                notify(game, session, username + (color == null ? " is watching the game" : " joined the game as " + color));
            }
            case MAKE_MOVE -> {
                String toMove = chessGame.getTeamTurn() == ChessGame.TeamColor.WHITE ? game.whiteUsername : game.blackUsername;
                try {
                    if (chessGame.getGameOver() || !username.equals(toMove)) {
                        throw new InvalidMoveException("not your turn");
                    }
                    chessGame.makeMove(command.move());
                } catch (InvalidMoveException e) {
                    send(session, new ServerMessage(ServerMessageType.ERROR, null, "Error: " + e.getMessage()));
                    return;
                }
                notify(game, null, loadGame(game));
                notify(game, session, username + " moved " + squareName(command.move().getStartPosition()) + squareName(command.move().getEndPosition()));
            }
            case LEAVE -> {
                game.sessions.remove(session);
                if ("white".equals(color)) {
                    game.whiteUsername = null;
                } else if ("black".equals(color)) {
                    game.blackUsername = null;
                }
                notify(game, null, username + " left the game");
            }
            case RESIGN -> {
                if (color == null || chessGame.getGameOver()) {
                    send(session, new ServerMessage(ServerMessageType.ERROR, null, "Error: cannot resign"));
                    return;
                }
                chessGame.setGameOver(true);
                notify(game, null, loadGame(game));
                notify(game, null, username + " forfeited the game");
            }
        }
    }

    @OnWebSocketClose
    public synchronized void onClose(Session session, int statusCode, String reason) {
        for (Game game : games) {
            game.sessions.remove(session);
        }
    }

    private ServerMessage loadGame(Game game) {
        return new ServerMessage(ServerMessageType.LOAD_GAME, gson.toJson(game.chessGame), null);
    }

    private static String squareName(ChessPosition position) {
        return "" + (char) ('a' + position.getColumn() - 1) + position.getRow();
    }

    /**
     * This sends a notification text to every session of the game but except, which may be null.
     */
    private void notify(Game game, Session except, String text) throws IOException {
        notify(game, except, new ServerMessage(ServerMessageType.NOTIFICATION, null, text));
    }

    private void notify(Game game, Session except, ServerMessage message) throws IOException {
        for (Session session : game.sessions) {
            if (session != except) {
                send(session, message);
            }
        }
    }

    private void send(Session session, ServerMessage message) throws IOException {
        session.getRemote().sendString(gson.toJson(message));
    }
}
