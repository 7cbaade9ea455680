/*
 * Callbacks for the point service starting and stopping, for its errors as BDError, and for
 * updated zone lists.
 */
package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.ZoneInfo;

import java.util.List;

public interface ServiceStatusListener {

    void onBlueDotPointServiceStartedSuccess();
    void onBlueDotPointServiceStop();
    void onBlueDotPointServiceError(BDError error);
    void onRuleUpdate(List<ZoneInfo> zones);

}
