/*
 * Base for failure answers, adding a description and a name to the inherited protocol version; the
 * failure types shown extend it without overriding anything here.
 */
package au.com.melmeren.web.api.model.error;

import au.com.melmeren.transport.model.response.Response;

/** Base of the failure answers. */
public abstract class ErrorResponse extends Response {

    private String description;

    private String name;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }
}
