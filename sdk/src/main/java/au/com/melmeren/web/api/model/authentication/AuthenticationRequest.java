/*
 * A request sending only the inherited credentials and protocol version.
 */
package au.com.melmeren.web.api.model.authentication;

import au.com.melmeren.transport.model.request.Request;

public class AuthenticationRequest extends Request {
}
