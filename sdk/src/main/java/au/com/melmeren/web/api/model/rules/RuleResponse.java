/*
 * An answer to the rules request carrying the rule set to apply and a device configuration beside
 * the inherited protocol version; each stays null until set.
 */
package au.com.melmeren.web.api.model.rules;

import au.com.melmeren.application.model.device.DeviceConfiguration;
import au.com.melmeren.rules.model.rule.RuleSet;
import au.com.melmeren.transport.model.response.Response;

/** The rules answer; wire class ".RulesResponse". */
public class RuleResponse extends Response {

    private RuleSet rulesSet;

    private DeviceConfiguration configuration;

    public RuleSet getRulesSet() {
        return rulesSet;
    }

    public void setRulesSet(RuleSet rulesSet) {
        this.rulesSet = rulesSet;
    }

    public DeviceConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(DeviceConfiguration configuration) {
        this.configuration = configuration;
    }
}
