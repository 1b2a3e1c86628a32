/*
 * Keeps page navigation inside the WebView and, after each page finishes loading, injects a script
 * that builds window.VKNative on top of the native object exposed as window.VKNativeAndroid.
 * Requests to the configured server or to any http or https address stay in the WebView, and every
 * other scheme is refused. The injected wrapper turns JSON strings from the native side into
 * JavaScript values and catches native exceptions, so page code gets fallback values instead of
 * errors.
 */
package app.webplayer;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jetbrains.annotations.NotNull;

/**
 * Lädt URLs des eigenen Servers sowie http(s)-URLs in der WebView.
 * URLs mit anderen Schemata werden nicht geladen.
 */
public final class BridgeInjectingWebViewClient extends WebViewClient {

    /**
     * Prefix compared against each requested URL; it is set once in the constructor and never
     * changes.
     */
    @NotNull
    public final String serverUrl;

    public BridgeInjectingWebViewClient(@NotNull String serverUrl) {
        super();
        this.serverUrl = serverUrl;
    }

    /**
     * Injiziert die JavaScript-Bridge sobald die Seite geladen ist.
     * Die Web-App kann dann direkt window.VKNative nutzen.
     */
    @Override
    public final void onPageFinished(@NotNull WebView view, @NotNull String url) {
        // The default WebViewClient handling runs before the bridge script is evaluated.
        super.onPageFinished(view, url);

        // Die Bridge-Methoden werden über @JavascriptInterface bereitgestellt.
        // Der Name im JS-Kontext ist: window.VKNativeAndroid.xxx
        // Wir erstellen ein kompatibles Interface:
        String bridgeScript = "(function() {\n    if (window.VKNative) return;\n    if (!window.VKNativeAndroid) return;\n\n    window.VKNative = {\n        platform: 'android',\n        version: '1.0.0',\n\n        getSupportedVideoCodecs: function() {\n            try { return JSON.parse(VKNativeAndroid.getSupportedVideoCodecs()); }\n            catch(e) { return ['h264']; }\n        },\n        getSupportedAudioCodecs: function() {\n            try { return JSON.parse(VKNativeAndroid.getSupportedAudioCodecs()); }\n            catch(e) { return ['aac']; }\n        },\n        canDirectPlay: function(videoInfo) {\n            try { return VKNativeAndroid.canDirectPlay(JSON.stringify(videoInfo)); }\n            catch(e) { return false; }\n        },\n        play: function(url, videoInfo, opts) {\n            try {\n                return VKNativeAndroid.play(url,\n                    JSON.stringify(videoInfo || {}),\n                    JSON.stringify(opts || {}));\n            } catch(e) { return false; }\n        },\n        togglePlay: function() { VKNativeAndroid.togglePlay(); },\n        pause: function() { VKNativeAndroid.pause(); },\n        resume: function() { VKNativeAndroid.resume(); },\n        seek: function(ms) { VKNativeAndroid.seek(ms); },\n        getCurrentTime: function() { return VKNativeAndroid.getCurrentTime(); },\n        getDuration: function() { return VKNativeAndroid.getDuration(); },\n        isPlaying: function() { return VKNativeAndroid.isPlaying(); },\n        stop: function() { VKNativeAndroid.stop(); },\n        playHLS: function(url, opts) {\n            try { return VKNativeAndroid.playHLS(url, JSON.stringify(opts || {})); }\n            catch(e) { return false; }\n        },\n        setAudioTrack: function(i) { return VKNativeAndroid.setAudioTrack(i); },\n        setSubtitleTrack: function(i) { return VKNativeAndroid.setSubtitleTrack(i); },\n        setPlaybackSpeed: function(s) { return VKNativeAndroid.setPlaybackSpeed(s); },\n    };\n\n    console.info('[VKNative] Android Bridge initialisiert');\n})();";
        // Runs on every finished page, reloads included; the script returns early when
        // window.VKNative already exists or window.VKNativeAndroid is absent, so it neither
        // replaces a bridge nor builds one without a native side. Codec lookups fall back to
        // ['h264'] and ['aac'], and play calls to false, when the native call throws. The null
        // callback means the script's result is ignored.
        view.evaluateJavascript(bridgeScript, null);
    }

    /**
     * URLs des eigenen Servers und http(s)-URLs bleiben in der WebView;
     * für alle anderen wird das Laden unterbunden.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(@NotNull WebView view, @NotNull WebResourceRequest request) {
        String url = request.getUrl()
            .toString();

        return !url.startsWith(this.serverUrl) && !url.startsWith("http://") && !url.startsWith("https://");
    }

}
