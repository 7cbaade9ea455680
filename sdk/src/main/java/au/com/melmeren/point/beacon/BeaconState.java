/*
 * Lists the beacon scanning states, from disabled (with or without a pending scan) through
 * stopped, discovering and cooling off.
 */
package au.com.melmeren.point.beacon;

enum  BeaconState
{
    STATE_DISABLED(0),
    STATE_DISABLED_SCANPENDING(1),
    STATE_STOPPED(2),
    STATE_DISCOVERING(3),
    STATE_COOLINGOFF(4);

    public static BeaconState[] copyValues()
    {
        return values().clone();
    }
    private BeaconState(int i)
    {
        code = i;
    }
    private int code;
}
