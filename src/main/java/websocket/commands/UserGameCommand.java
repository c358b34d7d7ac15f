/*
 * One WebSocket command, turned into JSON by ServerFacade.sendCommand together with the stored
 * auth token and the game number.
 */
package websocket.commands;

import chess.ChessMove;

/**
 * What the client sends on the WebSocket, one command per message. move is set for MAKE_MOVE
 * alone.
 */
public record UserGameCommand(CommandType commandType, String authToken, int gameID, ChessMove move) {
    public enum CommandType {
        CONNECT,
        MAKE_MOVE,
        LEAVE,
        RESIGN
    }
}
