/*
 * A failure answer adding no fields to ErrorResponse's description and name.
 */
package au.com.melmeren.web.api.model.authentication;

import au.com.melmeren.web.api.model.error.ErrorResponse;

public class AuthenticationErrorResponse extends ErrorResponse {
}
