/*
 * A rule action holding one URL string, stored and returned unchanged with no parsing or
 * validation.
 */
package au.com.melmeren.application.model.action;

import au.com.melmeren.rules.model.action.Action;

/** Opens a URL; wire class ".URLAction". */
public class UrlAction extends Action {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
