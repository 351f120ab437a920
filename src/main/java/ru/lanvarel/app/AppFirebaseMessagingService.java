/*
 * Turns incoming Firebase Cloud Messaging messages into high-priority notifications that open
 * MainActivity at a chosen URL, and passes refreshed tokens to MainActivity for storage.
 * onMessageReceived first drops messages aimed at a server other than the active one, then creates
 * the channel, picks title, body and URL through fallback chains, derives a notification id and
 * posts the notification. The id decides whether a new message replaces an earlier notification or
 * appears beside it. The static counter is shared by every instance in the process and supplies
 * ids when a message carries no stable key.
 */
package ru.lanvarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * createChannelIfNeeded never changes an existing channel, so new channel settings only take
     * effect under a different id.
     */
    private static final String CHANNEL_ID = "lanvarel_alerts_v3";
    /**
     * incrementAndGet means the first fallback id is 1001; the count restarts from 1000 whenever
     * the process restarts.
     */
    private static final AtomicInteger NEXT_NOTIFICATION_ID = new AtomicInteger(1000);

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        MainActivity.saveFirebaseToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // Filtering comes first so that an ignored message has no side effects, not even creating
        // the channel.
        if (!shouldShowForActiveServer(data)) return;

        createChannelIfNeeded();

        String title = getTitle(remoteMessage);
        String body = getBody(remoteMessage);
        String url = getUrl(data);
        int notificationId = resolveNotificationId(remoteMessage);

        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top and delivers the
        // URL to it, instead of stacking another copy.
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("extra_url", url == null || url.isEmpty()
                        ? BuildConfig.START_URL
                        : url)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Using the notification id as the request code gives each notification its own
        // PendingIntent. A shared code with FLAG_UPDATE_CURRENT would overwrite the URL extra of
        // older notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        publishLatestNotification(manager, notificationId, title, body, pendingIntent);
    }

    /**
     * Checks data "push_title", then the notification payload title, then data "title", then the
     * default string. Values are trimmed and blank ones are skipped; getBody uses the same order.
     */
    private String getTitle(RemoteMessage remoteMessage) {
        String title = getDataValue(remoteMessage.getData(), "push_title");
        if (!title.isEmpty()) return title;
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null) {
            String notificationTitle = remoteMessage.getNotification().getTitle().trim();
            if (!notificationTitle.isEmpty()) return notificationTitle;
        }
        title = getDataValue(remoteMessage.getData(), "title");
        return title.isEmpty() ? getString(R.string.notification_default_title) : title;
    }

    private String getBody(RemoteMessage remoteMessage) {
        String body = getDataValue(remoteMessage.getData(), "push_body");
        if (!body.isEmpty()) return body;
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
            String notificationBody = remoteMessage.getNotification().getBody().trim();
            if (!notificationBody.isEmpty()) return notificationBody;
        }
        body = getDataValue(remoteMessage.getData(), "body");
        return body.isEmpty() ? getString(R.string.notification_default_body) : body;
    }

    /**
     * A non-blank URL is returned untrimmed; a missing or blank one becomes START_URL.
     */
    private String getUrl(Map<String, String> data) {
        String url = data.get("url");
        return url == null || url.trim().isEmpty() ? BuildConfig.START_URL : url;
    }

    /**
     * Shows the message when it has no server_key or no active key is stored. Otherwise the keys
     * must match ignoring case after trimming, so "SRV2" matches " srv2 ".
     */
    private boolean shouldShowForActiveServer(Map<String, String> data) {
        String notificationServerKey = getDataValue(data, "server_key");
        if (notificationServerKey.isEmpty()) return true;

        String activeServerKey = MainActivity.getActiveServerKey(this);
        if (activeServerKey == null || activeServerKey.trim().isEmpty()) return true;

        return notificationServerKey.equalsIgnoreCase(activeServerKey.trim());
    }

    /**
     * A repeated event_id yields the same id and replaces the earlier notification. Failing that,
     * sent_at plus "|" plus the resolved body is hashed, so a resend with the same timestamp and
     * text also replaces it.
     */
    private int resolveNotificationId(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String eventId = data.get("event_id");
        if (eventId != null && !eventId.trim().isEmpty()) {
            return positiveHash(eventId);
        }

        String sentAt = data.get("sent_at");
        if (sentAt != null && !sentAt.trim().isEmpty()) {
            return positiveHash(sentAt + "|" + getBody(remoteMessage));
        }

        return NEXT_NOTIFICATION_ID.incrementAndGet();
    }

    private String getDataValue(Map<String, String> data, String key) {
        if (data == null) return "";
        String value = data.get(key);
        return value == null ? "" : value.trim();
    }

    private int positiveHash(String value) {
        int hash = value.hashCode();
        // Math.abs(Integer.MIN_VALUE) is still negative, so that one hash is mapped to 1.
        if (hash == Integer.MIN_VALUE) return 1;
        int positive = Math.abs(hash);
        // A zero hash is replaced with a counter value, keeping ids positive.
        return positive == 0 ? NEXT_NOTIFICATION_ID.incrementAndGet() : positive;
    }

    private void publishLatestNotification(NotificationManagerCompat manager, int notificationId, String title,
                                           String body, PendingIntent pendingIntent) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(body);

        // PRIORITY_HIGH only affects devices below Android O; from O onward the channel's
        // IMPORTANCE_HIGH governs.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_exact_brand)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(style)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setTicker(title + ": " + body)
                .setContentIntent(pendingIntent)
                .build();
        manager.notify(notificationId, notification);
    }

    private void createChannelIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // An existing channel is left unchanged, so any edits the user made to it are kept.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(getString(R.string.notification_channel_description));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }
}
