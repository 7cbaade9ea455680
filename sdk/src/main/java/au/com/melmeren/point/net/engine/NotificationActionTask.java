package au.com.melmeren.point.net.engine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import au.com.melmeren.application.model.action.MessageAction;
import au.com.melmeren.application.model.action.SoundAction;
import au.com.melmeren.application.model.action.UrlAction;
import au.com.melmeren.application.model.action.VibrationAction;
import au.com.melmeren.rules.model.action.Action;

import java.util.Random;

/**
 * Task that performs an action: vibrate, open a URL, show a notification or play a sound.
 */
final class NotificationActionTask extends Thread implements MediaPlayer.OnCompletionListener {


    private static final String TAG = NotificationActionTask.class.getSimpleName();

    private final Context context;
    private final Action model;
    private final FenceState listener;

    public NotificationActionTask(Context context, Action model, FenceState listener) {
        this.context = context;
        this.model = model;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A null action does nothing.
        if( model == null ) {
            return;
        }

        // Perform the action based on its type
        if( model instanceof VibrationAction ) {
            vibrate();
        }
        else if( model instanceof UrlAction ) {
            UrlAction urlAction = (UrlAction) model;
            // A null or empty URL is skipped.
            if (!TextUtils.isEmpty(urlAction.getUrl())) {
                openUrl(urlAction.getUrl());
            }
        }
        else if( model instanceof MessageAction ) {
            showModelNotification((MessageAction) model);
        }
        else if( model instanceof SoundAction ) {
            playDefaultSound();
        }
    }

    /**
     * Opens the supplied url with an intent
     * @param url The url to load
     */
    private void openUrl(String url) {
        // An invalid URL is passed through URLUtil.guessUrl and then tried again, unless it stays
        // the same.
        if (URLUtil.isValidUrl(url)) {
            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
            openUrlIntent.setData(Uri.parse(url));
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(openUrlIntent);
        } else if (!url.equals(URLUtil.guessUrl(url))) {
            openUrl(URLUtil.guessUrl(url));
        }
    }

    /**
     * Vibrates the device
     */
    void vibrate() {
        Vibrator v = null;
        try {
            v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // The duration is in milliseconds: one second.
                v.vibrate(1000);
            }
        } catch (Exception ex) {
            Log.e(BlueDotPointService.TAG, "Error while performing vibration action: " + ex.getMessage());
        }
    }

    /**
     * Build notification for Action Type Notification.
     *
     * @param model NotificationActionItem
     */
    void showModelNotification(MessageAction model) {
        showNotification(model.getTitle(), model.getMessage(), null, ServiceManager.getInstance(context).getNotificationResourceID());
    }

    /**
     * Plays the default notification sound for the device.
     */
    void playDefaultSound() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, notification);
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // The player is released in onCompletion once playback ends, or here when it fails.
            mp.setOnCompletionListener(this);
            mp.prepare();
            mp.start();
        } catch (Exception ex) {
            mp.release();
            Log.e(BlueDotPointService.TAG, "Error while playing sound action: " + ex.getMessage());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
    }

    /**
     * Creates and displays a notification immediately
     *
     * @param textTitle   The title text for the notification
     * @param textContent The content text for the notification
     * @param custom1     Custom data of the action
     * @param iconID      This is the Resource ID of icon of notification
     */
    private void showNotification(String textTitle, String textContent, String custom1, int iconID) {
        Intent intent;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        // A null title or text is replaced by a single space, so the builder always receives a
        // string.
        mBuilder.setContentTitle(textTitle == null ? new String(" ") : textTitle);
        mBuilder.setContentText(textContent == null ? new String(" ") : textContent);
        mBuilder.setSmallIcon(iconID == -1 ? android.R.drawable.ic_notification_overlay : iconID);
        mBuilder.setAutoCancel(true);

        if (ServiceManager.getInstance(context).getNotificationActivity() != null) {
            intent = new Intent(context, ServiceManager.getInstance(context).getNotificationActivity());
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification posted here shares
            // one PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent ,PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
        }


        // Sets an ID for the notification
        Random random  = new Random();
        int randomOffset = random.nextInt(1000);
        // The current millis is truncated to its low 32 bits, and a random 0–999 is added.
        // Notifications posted in quick succession therefore rarely reuse an ID and replace each
        // other.
        int mNotificationId = (int) System.currentTimeMillis()+randomOffset;
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
}
