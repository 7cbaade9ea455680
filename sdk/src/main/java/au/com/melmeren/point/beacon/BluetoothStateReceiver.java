/*
 * Turns Bluetooth adapter state broadcasts into BeaconEvent calls on BlueDotBLEService.
 */
package au.com.melmeren.point.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothStateReceiver extends BroadcastReceiver {

    final BlueDotBLEService service;

    BluetoothStateReceiver(BlueDotBLEService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as BluetoothAdapter.ERROR, which matches neither branch and is
        // ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Only the settled on and off states are forwarded; the turning-on and turning-off
        // transitions are dropped.
        if (state == BluetoothAdapter.STATE_ON) {
            service.handleEvent(BeaconEvent.EVENT_BLUETOOTH_ON);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            service.handleEvent(BeaconEvent.EVENT_BLUETOOTH_OFF);
        }
    }
}
