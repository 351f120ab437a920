/*
 * Robolectric tests that drive the activity and the messaging service through the entry points
 * Android uses, then check the posted notifications, stored preferences and WebView URLs. One
 * application, service and notification manager serve each test. deliver empties the tray before
 * each message, so the notification it returns is always the one just posted. tapOn reads the
 * intent a tap would send without sending it, so that intent can start a fresh activity or be fed
 * to a running one.
 */
package ru.lanvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** What the app does, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppFirebaseMessagingService service =
            Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a push, made as FCM makes it (gcm.n.* keys are its notification part), to an empty tray. */
    private StatusBarNotification deliver(String... pairs) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value and must come in an even count.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(bundle));
        StatusBarNotification[] shown = manager.getActiveNotifications();
        // null means the service posted nothing for this message.
        return shown.length == 0 ? null : shown[0];
    }

    private Intent tapOn(StatusBarNotification shown) {
        // The saved intent is the one wrapped by the notification's PendingIntent.
        return shadowOf(shown.getNotification().contentIntent).getSavedIntent();
    }

    private void assertShown(String title, String body, String... pairs) {
        Bundle extras = deliver(pairs).getNotification().extras;
        // String.valueOf turns a missing extra into "null", so a missing title fails as a readable
        // mismatch instead of throwing.
        assertEquals(title, String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(body, String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().findViewById(R.id.webView);
    }

    @Test
    public void launcherOpensTheStartUrl() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WebView webView = webView(Robolectric.buildActivity(MainActivity.class, launch).setup());
        // The launcher intent carries no extra_url, so the start URL is expected.
        assertEquals(BuildConfig.START_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void newTokenIsKept() {
        service.onNewToken("token-1");
        // These literals match MainActivity's private key names, so renaming either side breaks
        // this test.
        assertEquals("token-1", app.getSharedPreferences("lanvarel", Context.MODE_PRIVATE).getString("firebase_token", null));
    }

    @Test
    public void pushIsShownOnTheChannelAndOpensItsUrl() {
        StatusBarNotification shown = deliver("push_title", "Frost", "url", "https://x/3");
        Notification notification = shown.getNotification();

        // The channel id is fixed here, so the service must keep posting on exactly this id.
        NotificationChannel channel = manager.getNotificationChannel("lanvarel_alerts_v3");
        assertEquals(app.getString(R.string.notification_channel_name), channel.getName());
        assertEquals(app.getString(R.string.notification_channel_description), channel.getDescription());
        assertEquals(channel.getId(), notification.getChannelId());
        assertEquals(R.drawable.ic_exact_brand, notification.getSmallIcon().getResId());
        Intent tap = tapOn(shown);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://x/3", tap.getStringExtra("extra_url"));
    }

    @Test
    public void titleAndBodyTakeTheFirstNonBlankValueElseTheDefaults() {
        // Precedence is push_title/push_body, then gcm.n.title/gcm.n.body, then title/body, with
        // values trimmed: " Push " shows as "Push" even though the other title keys are present.
        assertShown("Push", "Push body", "push_title", " Push ", "push_body", "Push body",
                "gcm.n.e", "1", "gcm.n.title", "Shown", "title", "Data", "body", "Data body");
        assertShown("Shown", "Shown body", "push_title", " ", "gcm.n.e", "1", "gcm.n.title", " Shown ",
                "gcm.n.body", "Shown body", "title", "Data", "body", "Data body");
        assertShown("Data", "Data body", "gcm.n.e", "1", "gcm.n.title", " ", "title", "Data", "body", "Data body");
        // Blank values count as absent at every level, so an all-blank push falls back to the
        // string resources, and the blank url falls back to START_URL as checked next.
        assertShown(app.getString(R.string.notification_default_title),
                app.getString(R.string.notification_default_body), "push_title", " ", "body", "", "url", " ");
        assertEquals(BuildConfig.START_URL, tapOn(manager.getActiveNotifications()[0]).getStringExtra("extra_url"));
    }

    @Test
    public void onlyTheActiveServersPushesAreShown() {
        // No page has loaded yet, so no host is stored and a push with any server_key is shown.
        assertNotNull("the app has no server yet", deliver("server_key", "server2.portal.example"));

        WebView webView = webView(Robolectric.buildActivity(MainActivity.class).setup());
        // Stores "portal.example" as the active host.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.example/war/site/");

        // The match ignores case and surrounding spaces, so " PORTAL.example " matches.
        // "server2.portal.example" is rejected below, which shows that a subdomain does not count
        // as the same host.
        assertNotNull("the keys match", deliver("server_key", " PORTAL.example "));
        assertNotNull("the push has no key", deliver("push_title", "Any"));
        assertNull("another server", deliver("server_key", "server2.portal.example"));
    }

    @Test
    public void notificationIdComesFromEventIdThenSentAtAndBodyThenCounter() {
        // The same event_id gives the same id, so the second push replaces the first even though
        // its body and sent_at differ.
        int event = deliver("event_id", "7", "push_body", "a").getId();
        assertEquals(event, deliver("event_id", "7", "push_body", "b", "sent_at", "12:00").getId());

        // Without event_id, the id comes from sent_at and body together: the same pair repeats the
        // id, and a changed body gives a new one.
        int sent = deliver("sent_at", "12:00", "push_body", "a").getId();
        assertEquals(sent, deliver("sent_at", "12:00", "push_body", "a").getId());
        assertNotEquals(sent, deliver("sent_at", "12:00", "push_body", "b").getId());

        // With neither key, ids come from a counter, so consecutive pushes get consecutive ids.
        int counted = deliver().getId();
        assertEquals(counted + 1, deliver().getId());
    }

    @Test
    public void tapOpensThePushUrlWhetherTheAppIsClosedOrOpen() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, tapOn(deliver("url", "https://x/a"))).setup();
        assertEquals("https://x/a", shadowOf(webView(controller)).getLastLoadedUrl());

        // This is the open case: newIntent reaches onNewIntent, which loads the second URL.
        controller.newIntent(tapOn(deliver("url", "https://x/b")));
        assertEquals("https://x/b", shadowOf(webView(controller)).getLastLoadedUrl());
    }

    @Test
    public void notificationPermissionIsAskedAndARefusalIsShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A denied result must produce the toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.notifications_permission_denied), ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, a new activity must not ask again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }
}
