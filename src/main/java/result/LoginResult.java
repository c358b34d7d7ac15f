package result;

/**
 * The answer to register and login: the auth token goes with every later request.
 */
public record LoginResult(String username, String authToken) {
}
