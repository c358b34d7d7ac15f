/*
 * Sends every call to the chess server: menu actions go through send as HTTP requests with JSON
 * bodies, and in-game actions go as UserGameCommand JSON over a single WebSocket. Register and
 * login store the returned auth token, which send puts in the Authorization header and sendCommand
 * puts in each command, so one of them must come before any call that needs a signed-in user.
 * createWSConnection must run before makeMove, leaveGame or forfeitGame, since they write to the
 * socket it opens; leaveGame also closes that socket.
 */
package server;

import chess.ChessMove;

import client.ClientGame;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;

import request.CreateGameRequest;
import request.JoinGameRequest;
import request.LoginRequest;
import request.RegisterRequest;

import result.CreateGameResult;
import result.ListGamesResult;
import result.LoginResult;

import websocket.commands.UserGameCommand;
import websocket.commands.UserGameCommand.CommandType;

/**
 * The client's connection to the chess server: HTTP requests for the menus and a WebSocket for
 * the game. It keeps the auth token of the last register or login and sends it with each call.
 */
public class ServerFacade {
    private final String url;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final Gson gson = new Gson();
    private String authToken;
    private WebSocket webSocket;

    public ServerFacade(String url) {
        this.url = url;
    }

    public void registerUser(RegisterRequest registerRequest) throws IOException, InterruptedException {
        authToken = send("POST", "/user", registerRequest, LoginResult.class).authToken();
    }

    public void loginUser(LoginRequest loginRequest) throws IOException, InterruptedException {
        authToken = send("POST", "/session", loginRequest, LoginResult.class).authToken();
    }

    public void logoutUser() throws IOException, InterruptedException {
        // A null result class means the answer's body is not parsed.
        send("DELETE", "/session", null, null);
    }

    public CreateGameResult createGame(CreateGameRequest createGameRequest) throws IOException, InterruptedException {
        return send("POST", "/game", createGameRequest, CreateGameResult.class);
    }

    public ListGamesResult listGames() throws IOException, InterruptedException {
        return send("GET", "/game", null, ListGamesResult.class);
    }

    public void joinGame(JoinGameRequest joinGameRequest) throws IOException, InterruptedException {
        send("PUT", "/game", joinGameRequest, null);
    }

    /**
     * This opens the WebSocket at /ws of the same server, hands each whole text message to
     * clientGame.onMessage and sends CONNECT for the game.
     */
    public void createWSConnection(ClientGame clientGame, int gameID) {
        URI uri = URI.create(url.replaceFirst("^http", "ws") + "/ws");
        webSocket = httpClient.newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            // A message may arrive in parts; text collects them until last is true, so onMessage
            // always receives whole messages, and it is then cleared for the next one.
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    clientGame.onMessage(text.toString());
                    text.setLength(0);
                }
                // Java's WebSocket delivers another message only after request(1), so without this
                // call nothing after the first message would reach the listener.
                webSocket.request(1);
                // Returning null lets the library reuse data right away, which is fine because
                // append has already copied its characters.
                return null;
            }
        }).join();
        sendCommand(CommandType.CONNECT, gameID, null);
    }

    public void makeMove(int gameID, ChessMove chessMove) {
        sendCommand(CommandType.MAKE_MOVE, gameID, chessMove);
    }

    public void leaveGame(int gameID) {
        sendCommand(CommandType.LEAVE, gameID, null);
        // LEAVE is sent and waited for first, so it reaches the server before the close frame.
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    public void forfeitGame(int gameID) {
        sendCommand(CommandType.RESIGN, gameID, null);
    }

    private void sendCommand(CommandType commandType, int gameID, ChessMove move) {
        // join waits until each frame is sent, so commands leave one at a time, in the order they
        // were called.
        webSocket.sendText(gson.toJson(new UserGameCommand(commandType, authToken, gameID, move)), true).join();
    }

    /**
     * This sends body as JSON with the auth token and reads the answer as resultClass. Any status
     * but 200 throws, with the server's answer as the message.
     */
    private <T> T send(String method, String path, Object body, Class<T> resultClass) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
        if (authToken != null) {
            // The raw token goes in the header with no scheme prefix; before any register or
            // login, no header is sent.
            request.header("Authorization", authToken);
        }
        HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            // The message is the status code, a space, then the server's body, for example "401 "
            // followed by that body.
            throw new IOException(response.statusCode() + " " + response.body());
        }
        return resultClass == null ? null : gson.fromJson(response.body(), resultClass);
    }
}
