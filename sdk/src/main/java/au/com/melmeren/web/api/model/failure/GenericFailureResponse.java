/*
 * A failure answer that adds a free-text reason to the inherited description and name.
 */
package au.com.melmeren.web.api.model.failure;

import au.com.melmeren.web.api.model.error.ErrorResponse;

public class GenericFailureResponse extends ErrorResponse {

    private String reason;

    public void setReason(String reason) {
        this.reason = reason;
    }
}
