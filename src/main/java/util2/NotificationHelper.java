/*
 * Wraps a Context to create one notification channel and to build, post, update and cancel
 * notifications on it, plus a static builder for a notification-permission request. On Android O
 * and later the constructor creates the channel before any notification can be posted, and every
 * builder uses the same channel id string. The NotificationManager is fetched lazily and cached in
 * a field that the instance methods share. Progress notifications are either posted directly by
 * updateProgress or returned by buildOngoingNotification for the caller to post.
 */
package util2;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.briderio.blurimagevideo.R;
import com.zipoapps.permissions.PermissionRequester;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager;

    /**
     * Builds a requester for the notification permission with rationale, denial and settings handling.
     */
    public static PermissionRequester createPermissionRequest(AppCompatActivity activity) {
        // The requester targets POST_NOTIFICATIONS only; the callbacks wired below decide what the
        // user sees at each step.
        PermissionRequester helper = new PermissionRequester(activity, Manifest.permission.POST_NOTIFICATIONS);

        // Each handler delegates to a private helper: a rationale dialog, a short toast on a plain
        // denial, and a dialog leading to settings when the denial is permanent.
        helper.onRationale(r -> {
                    showRationale(r);
                }).onDenied(r -> {
                    showDenialMessage(activity, r);
                })
                .onPermanentlyDenied((r, b) -> {
                    showSettingsDialog(r, b);
                });

        return helper;
    }

    /**
     * Creates the notification channel on Android O and above
     */
    public NotificationHelper(Context base) {
        super(base);
        // NotificationChannel exists only from API 26, so createChannel must not run earlier;
        // below that, NotificationCompat ignores the channel id passed to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    /**
     * Returns the notification manager, fetching it on first use
     */
    private NotificationManager getNotificationManager() {
        // On O and later, the constructor's createChannel call is the first use, so the field is
        // set during construction.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private static void showRationale(PermissionRequester requester) {
        requester.showRationale(R.string.permission_needed, R.string.need_notification_permission, R.string.ok);
    }

    private static void showDenialMessage(AppCompatActivity activity, PermissionRequester requester) {
        Toast.makeText(activity, R.string.notifications_ondenial_message, Toast.LENGTH_SHORT).show();
    }

    private static void showSettingsDialog(PermissionRequester requester, Boolean b) {
        requester.showOpenSettingsDialog(R.string.permission_needed, R.string.need_notification_permission, R.string.settings, R.string.cancel);
    }

    /**
     * Cancel notification based on id
     *
     * @param id the notification id
     */
    public void cancelNotification(int id) {
        getNotificationManager().cancel(id);
    }

    public void createChannel() {
        // This id must match the one passed to each NotificationCompat.Builder below; renaming one
        // without the others posts to a channel that was never created.
        NotificationChannel notificationChannel = new NotificationChannel("com.briderio.blurimagevideo.ANDROID", "Example Apps", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);


        AudioAttributes att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();

        // On O and later, the channel's sound and attributes govern playback, and the setSound
        // calls on individual builders take effect only below O.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationChannel.setSound(soundUri, att);

        notificationChannel.setLightColor(Color.GREEN);
        // VISIBILITY_PRIVATE hides the content on a secure lock screen and shows only that a
        // notification exists.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Creating a channel whose id already exists does not add a second one, so constructing
        // the helper repeatedly leaves a single channel.
        getNotificationManager().createNotificationChannel(notificationChannel);
    }

    /**
     * Builds a progress notification without posting it.
     */
    public Notification buildOngoingNotification(String title, String body, PendingIntent data, long when, int progress, boolean indeterminate, boolean useAnimation) {
        // Same notification as updateProgress, but returned instead of posted, so the
        // caller decides how to post it. setProgress takes (max, progress, indeterminate), so
        // progress is the current value out of 100. For example, 40 shows a bar 40% full.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.briderio.blurimagevideo.ANDROID")
                .setContentIntent(data)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(useAnimation ? R.drawable.ongoing_animation : R.drawable.ic_notification)

                .setAutoCancel(false)
                .setOngoing(useAnimation)
                .setWhen(when)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, indeterminate)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
        return builder.build();
    }

    public void showNotification(String title, String body, PendingIntent data, int id) {
        // Auto-cancel lets a tap dismiss this one-off notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.briderio.blurimagevideo.ANDROID")
                .setContentIntent(data)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setColor(Color.parseColor("#0a7467"))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        getNotificationManager().notify(id, builder.build());
    }

    public void updateProgress(String title, String body, PendingIntent data, long when, int progress, boolean indeterminate, boolean useAnimation, int id) {
        // Meant for repeated calls with the same id: setOnlyAlertOnce keeps every update after the
        // first silent, and useAnimation both swaps in the animated icon and makes the
        // notification ongoing so it cannot be swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.briderio.blurimagevideo.ANDROID")
                .setContentIntent(data)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(useAnimation ? R.drawable.ongoing_animation : R.drawable.ic_notification)

                .setAutoCancel(false)
                .setOngoing(useAnimation)
                .setWhen(when)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, indeterminate)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
        // Passing the same id to cancelNotification later removes it.
        getNotificationManager().notify(id, builder.build());
    }

}
