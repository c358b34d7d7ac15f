/*
 * The JSON answer to a game listing, which ServerFacade.listGames parses into these nested
 * records.
 */
package result;

import java.util.List;

/**
 * The games in creation order. A username is null while its slot is open.
 */
public record ListGamesResult(List<Game> games) {
    public record Game(String gameName, String whiteUsername, String blackUsername) {
    }
}
