/*
 * Hosts the web interface in a WebView, with a PlayerView for native playback and a
 * NativePlayerBridge shared by both. The server URL comes from the launch intent, then from the
 * preferences file SetupActivity writes; with neither, control goes to setup. Pausing the activity
 * pauses the player. Destroying it releases the player and WebView. The back key first stops
 * playback, then walks web history, and finally reopens setup.
 */
package de.midaren.videokonverter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import app.webplayer.BridgeInjectingWebViewClient;
import app.webplayer.ConsoleLogChromeClient;
import app.webplayer.NativePlayerBridge;
import app.webplayer.PlayerAction;

public final class MainActivity extends Activity {

    public WebView webView;
    public PlayerView playerView;
    public NativePlayerBridge bridge;
    public String serverUrl = "";

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);

        serverUrl = getIntent().getStringExtra("server_url");
        if (serverUrl == null) {
            // Same preferences file name and key that SetupActivity writes, which is how a saved
            // address is found here.
            SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
            serverUrl = sharedPreferences.getString("server_url", null);
            if (serverUrl == null) {
                // Nothing below runs without an address; bridge and views stay null, which
                // onDestroy checks.
                startActivity(new Intent(this, SetupActivity.class));
                finish();
                return;
            }
        }

        webView = findViewById(R.id.webView);
        playerView = findViewById(R.id.playerView);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(true);

        bridge = new NativePlayerBridge(this, webView, playerView, serverUrl);

        // The interface is added before loadUrl, so the page loaded next can reach the bridge as
        // VKNativeAndroid.
        webView.addJavascriptInterface(bridge, "VKNativeAndroid");
        webView.setWebViewClient(new BridgeInjectingWebViewClient(serverUrl));
        webView.setWebChromeClient(new ConsoleLogChromeClient());

        // The app page is the server base URL plus "/tv/"; SetupActivity stores the base without a
        // trailing slash.
        webView.loadUrl(serverUrl + "/tv/");
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pausing only clears playWhenReady; the player is kept, so playback can be resumed.
        Player player = bridge.exoPlayer;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public final void onDestroy() {
        // onCreate may have finished early without creating the views and the bridge
        if (bridge != null) {
            bridge.activity.runOnUiThread(new PlayerAction(bridge, 3));
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        // A visible player view counts as active playback, and back stops it instead of leaving
        // the page.
        if (playerView.getVisibility() == View.VISIBLE) {
            bridge.stop();
            return true;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // force_setup makes SetupActivity show its form instead of forwarding straight back here
        // with the saved address.
        Intent intent = new Intent(this, SetupActivity.class);
        intent.putExtra("force_setup", true);
        startActivity(intent);
        finish();
        return true;
    }
}
