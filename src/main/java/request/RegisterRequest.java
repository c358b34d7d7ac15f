/*
 * The fields of a new account, sent as the JSON body of a register request.
 */
package request;

public record RegisterRequest(String username, String password, String email) {
}
