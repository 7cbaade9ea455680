/*
 * Stores each status broadcast in ServiceManager.receivedIntent and, holding the listener list's
 * lock, dispatches it at once when any listener exists; otherwise it stays pending for the next
 * listener added.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServiceStatusReceiver extends BroadcastReceiver {

	final ServiceManager serviceManager;

	ServiceStatusReceiver(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public void onReceive(Context context, Intent intent) {
		
		serviceManager.receivedIntent = intent;

		synchronized (serviceManager.serviceStatusListeners) {
			if(serviceManager.serviceStatusListeners.size() > 0){
				serviceManager.handleIntent();
			}
		}

	} 
}
