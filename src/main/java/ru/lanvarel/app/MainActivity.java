/*
 * Hosts one JavaScript-enabled WebView that opens the URL carried in the intent's "extra_url"
 * extra, or BuildConfig.START_URL when there is none, and reloads whenever a new intent reaches
 * the running activity. Every finished page load writes that page's host into private shared
 * preferences. Static helpers use the same preferences file, so other components can store a
 * messaging token and read the active host without an activity instance. On Android 13 and later
 * it asks for the notification permission at creation and shows a toast if the user refuses.
 */
package ru.lanvarel.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends Activity {

    /**
     * One preferences file holds both keys, so the activity and the static helpers always read and
     * write the same store.
     */
    private static final String PREFERENCES = "lanvarel";
    private static final String KEY_FIREBASE_TOKEN = "firebase_token";
    private static final String KEY_ACTIVE_SERVER = "active_server_key";
    /**
     * Matched in onRequestPermissionsResult, so results for any other request are ignored.
     */
    private static final int REQUEST_NOTIFICATIONS = 1;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // The host of the page that finished loading is the server the user has open.
            @Override
            public void onPageFinished(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                // A URL with no host, such as about:blank, yields null and leaves the previously
                // stored host in place; apply writes asynchronously.
                if (host != null) preferences(MainActivity.this).edit().putString(KEY_ACTIVE_SERVER, host).apply();
            }
        });
        // The client is attached before the first load, so the first page's finish is already
        // recorded.
        loadUrlFrom(getIntent());

        requestNotificationPermissionIfNeeded();
    }

    // A tap on a notification while the app is open arrives here (FLAG_ACTIVITY_SINGLE_TOP).
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent means later getIntent calls see the tap rather than the original
        // launch.
        setIntent(intent);
        loadUrlFrom(intent);
    }

    private void loadUrlFrom(Intent intent) {
        String url = intent.getStringExtra("extra_url");
        // A blank extra counts as absent: " " trims to "" and falls back to the start URL.
        webView.loadUrl(url == null || url.trim().isEmpty() ? BuildConfig.START_URL : url);
    }

    private void requestNotificationPermissionIfNeeded() {
        // Below API 33 notifications need no runtime permission, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is cancelled, and the length check keeps that
        // case from indexing past the array.
        if (requestCode == REQUEST_NOTIFICATIONS && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.notifications_permission_denied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static so a service can store the token with its own context.
     */
    public static void saveFirebaseToken(Context context, String token) {
        preferences(context).edit().putString(KEY_FIREBASE_TOKEN, token).apply();
    }

    // The host of the page the user has open, or null before any page has loaded.
    public static String getActiveServerKey(Context context) {
        return preferences(context).getString(KEY_ACTIVE_SERVER, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
