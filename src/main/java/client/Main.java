/*
 * Builds the console client, points its ServerFacade at the URL given on the command line if there
 * is one, then hands control to ClientGame.run.
 */
package client;

import server.ServerFacade;

/**
 * Starts the console client. The optional first argument is the server's URL, which replaces the
 * default one, for example http://localhost:8080.
 */
public class Main {
    public static void main(String[] args) {
        ClientGame clientGame = new ClientGame();
        if (args.length > 0) {
            clientGame.serverFacade = new ServerFacade(args[0]);
        }
        clientGame.run();
    }
}
