/*
 * A success answer adding a message string to the inherited protocol version.
 */
package au.com.melmeren.web.api.model.authentication;

import au.com.melmeren.transport.model.response.Response;

public class AuthenticationSuccessResponse extends Response {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
