/*
 * The credentials sent as the JSON body of a login.
 */
package request;

public record LoginRequest(String username, String password) {
}
