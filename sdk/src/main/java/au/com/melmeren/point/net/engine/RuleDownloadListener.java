/*
 * Reports a rule download's outcome: either a parsed RuleResponse or an error message.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.web.api.model.rules.RuleResponse;

interface RuleDownloadListener {

    void onRuleDownloadSuccess(RuleResponse response);

    void onRuleDownloadFailure(String error);
}
