/*
 * Runs the app under Robolectric: it launches the main activity as the launcher would, prints the
 * URL it loads, and fires that page's finish so the active host is recorded. When the "push"
 * system property holds semicolon-separated key=value pairs, it builds a message from them and
 * hands it to the messaging service. It then prints the first posted notification's title and text
 * and replays a tap on it, printing the URL the already-running activity loads.
 */
package ru.lanvarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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

/** Starts the app with Robolectric as its Android host (see the README's Run section); it tests nothing. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity loads " + url);
        // The shadow WebView only records the URL, so the finish callback is fired by hand; this
        // stores the host before any push arrives and lets a server_key filter apply.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);

        String pairs = System.getProperty("push", "");
        if (pairs.isEmpty()) return;
        Bundle bundle = new Bundle();
        for (String pair : pairs.split(";")) {
            String[] keyValue = pair.split("=", 2);
            bundle.putString(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1] : "");
        }
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));

        StatusBarNotification[] shown =
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        // A push can be dropped, for example when its server_key names another host.
        if (shown.length == 0) {
            System.out.println("No notification was posted");
            return;
        }
        Notification notification = shown[0].getNotification();
        System.out.println("Notification " + shown[0].getId() + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // A tap sends the content intent; MainActivity is on top, so Android hands it to onNewIntent.
        notification.contentIntent.send();
        // getNextStartedActivity returns the intent the send recorded, and newIntent delivers it
        // to the existing activity.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        System.out.println("The tap opens " + shadowOf(webView).getLastLoadedUrl());
    }
}
