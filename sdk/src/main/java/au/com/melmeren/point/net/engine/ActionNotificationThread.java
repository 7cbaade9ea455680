package au.com.melmeren.point.net.engine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;

import au.com.melmeren.application.model.action.NotificationAction;
import au.com.melmeren.application.model.action.UrlAction;
import au.com.melmeren.rule.metadata.Describable;

import java.util.Random;

/***
 * Fires the action that was put into the thread.
 * Context is used to open a URL in a browser or to post a notification.
 */
final class ActionNotificationThread extends Thread {

	private static final String LOG_TAG = ActionNotificationThread.class
			.getSimpleName();

	private final Context context;
	private final Describable payload;
	private final FenceState callback;

	/**
	 * Creates a new action thread. The thread will be idle until 'run()' is
	 * executed.
	 * 
	 * @param context
	 * @param payload
	 * @param callback
	 */
	public ActionNotificationThread(Context context, Describable payload, FenceState callback) {
		this.context = context;
		this.payload = payload;
		this.callback = callback;
	}

	/**
	 * Runs when the thread is started.
	 */
	@Override
	public void run() {
		if (payload == null) {
			return;
		}

		// Only UrlAction and NotificationAction are handled; any other payload does nothing, and
		// an empty URL is skipped.
		if (payload instanceof UrlAction) {
			UrlAction payloadUrl = (UrlAction) payload;
			if (!TextUtils.isEmpty(payloadUrl.getUrl())) {
				openUrl(payloadUrl.getUrl());
			}
		} else if (payload instanceof NotificationAction) {
			showNotification((NotificationAction) payload);
		}
	}

	/**
	 * Fires the url and launches the currently set browser activity.
	 * 
	 * @param url
	 */
	private void openUrl(String url) {

		// An invalid URL is rewritten by guessUrl and checked again, unless guessUrl leaves it
		// unchanged. FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from a
		// non-Activity context.
		if (URLUtil.isValidUrl(url)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(i);
		} else if (!url.equals(URLUtil.guessUrl(url))) {
			openUrl(URLUtil.guessUrl(url));
		}
	}

	/**
	 * Posts a notification using the notification manager with the set title
	 * and description, using the configured icon or a system default.
	 */
	void showNotification(NotificationAction payLoad) {
		postNotification(payLoad.getTitle(), payLoad.getDescription(),
                payLoad.getCategory(), ServiceManager.getInstance(context)
						.getNotificationResourceID());
	}

	/**
	 * 
	 * @param title
	 * @param description
	 * @param category
	 * @param resourceid
	 */
	private void postNotification(String title, String description, String category, int resourceid) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		// A null title or description becomes a single space, so the builder always gets text.
		if (title == null) {
			title = new String(" ");
		}

		if (description == null) {
			description = new String(" ");
		}
		
		// fall back to a system icon when no icon is given
		if(resourceid == -1)
			resourceid = android.R.drawable.ic_notification_overlay;

		builder.setContentTitle(title);

		// Short descriptions fit on one line, longer ones use the big text style
		if (description.length() < 50) {
			builder.setContentText(description);
		} else {
			builder.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(description));
		}

		builder.setSmallIcon(resourceid);

		// Cancel the notification when clicked
		builder.setAutoCancel(true);

		// With no activity configured, tapping only dismisses the notification. Request code 0
		// with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent for that
		// activity.
		if (ServiceManager.getInstance(context).getNotificationActivity() != null) {
			Intent intent = new Intent(context, ServiceManager.getInstance(context).getNotificationActivity());
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		Random random = new Random();
		int randomOffset = random.nextInt(1000);

		// The id is the low 32 bits of the current time plus 0 to 999. Notifications posted in
		// quick succession therefore usually get different ids and do not replace one another.
		int notificationId = (int) System.currentTimeMillis() + randomOffset;

		// Issue the notification
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(notificationId, builder.build());
	}
}
