/*
 * Carries one message from server to client. Gson fills its fields by name, and the type decides
 * which of game and message is set: game for LOAD_GAME, message for the other two. The type field
 * is package-private, so code outside the package reads it through getServerMessageType.
 */
package websocket.messages;

/**
 * What the server pushes on the WebSocket. game is the ChessGame as JSON text for LOAD_GAME, and
 * message is the text of a NOTIFICATION or an ERROR.
 */
public class ServerMessage {
    ServerMessageType serverMessageType;
    public String game;
    public String message;

    public enum ServerMessageType {
        LOAD_GAME,
        ERROR,
        NOTIFICATION
    }

    public ServerMessage(ServerMessageType serverMessageType, String game, String message) {
        this.serverMessageType = serverMessageType;
        this.game = game;
        this.message = message;
    }

    public ServerMessageType getServerMessageType() {
        return serverMessageType;
    }
}
