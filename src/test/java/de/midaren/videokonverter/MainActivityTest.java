/*
 * Robolectric tests that start MainActivity with a server address in the "server_url" extra and
 * inspect its WebView through the shadow. They cover the loaded page, the settings and the bridge
 * under "VKNativeAndroid", which links stay in the WebView, how console messages are logged, and
 * what the back key does. They also check the codec answers the bridge gives, which depend on what
 * ShadowMediaCodecList holds.
 */
package de.midaren.videokonverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

import app.webplayer.NativePlayerBridge;

/** Jobs 3, 4 (without a player) and 5: the main screen, its back key and the codec answers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address passed in the intent; the loaded page is expected to be this value with "/tv/"
     * added.
     */
    private static final String SERVER = "http://127.0.0.1:8080";

    private MainActivity main;
    private ShadowWebView web;

    @Before
    public void launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("server_url", SERVER);
        // setup() takes the activity through create, start and resume, so the WebView, its clients
        // and the bridge exist before each test.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = shadowOf(main.webView);
    }

    /** The bridge as the web app reaches it. */
    private NativePlayerBridge bridge() {
        // The bridge is fetched by the same name the page script uses, so the tests go through the
        // object the page would call.
        return (NativePlayerBridge) web.getJavascriptInterface("VKNativeAndroid");
    }

    @Test
    public void loadsTheWebAppWithTheBridgeAndInjectsItsScript() {
        assertEquals(SERVER + "/tv/", web.getLastLoadedUrl());
        assertEquals(main.bridge, bridge());
        WebSettings settings = main.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // Robolectric's WebView never fires page events itself, so the test calls onPageFinished
        // directly and then expects the evaluated script to define window.VKNative.
        web.getWebViewClient().onPageFinished(main.webView, SERVER + "/tv/");
        assertTrue(web.getLastEvaluatedJavascript().contains("window.VKNative = {"));
    }

    @Test
    public void onlyHttpAndServerUrlsStayInTheWebView() {
        WebViewClient client = web.getWebViewClient();
        // A false result lets the WebView load the link. Addresses on the server and other http(s)
        // pages stay in the WebView, while intent: and market: links are taken away from it.
        assertFalse(client.shouldOverrideUrlLoading(main.webView, request(SERVER + "/tv/#/film/1")));
        assertFalse(client.shouldOverrideUrlLoading(main.webView, request("https://example.org/")));
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("intent://scan/#Intent;end")));
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("market://details?id=x")));
    }

    @Test
    public void consoleMessagesAreLoggedWithTheirLevelsPriority() {
        WebChromeClient chrome = web.getWebChromeClient();
        // A null level is included to cover the default case. The expected mapping is ERROR to
        // Log.ERROR, WARNING to WARN, DEBUG to DEBUG, and both LOG and null to INFO.
        MessageLevel[] levels = {MessageLevel.ERROR, MessageLevel.WARNING, MessageLevel.DEBUG, MessageLevel.LOG, null};
        int[] priorities = {Log.ERROR, Log.WARN, Log.DEBUG, Log.INFO, Log.INFO};
        // The log is cleared so that entry i of the tag's log matches levels[i]. This relies on
        // the client logging each message once, in order.
        ShadowLog.clear();
        for (MessageLevel level : levels) {
            assertTrue(chrome.onConsoleMessage(new ConsoleMessage("hallo", "app.js", 7, level)));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VKWebView");
        for (int i = 0; i < levels.length; i++) {
            assertEquals(priorities[i], logs.get(i).type);
        }
        // The message is logged as its text followed by the source and the line number in
        // brackets.
        assertEquals("hallo [app.js:7]", logs.get(0).msg);
    }

    @Test
    public void backGoesBackInTheHistoryThenToTheForcedSetup() {
        web.setCanGoBack(true);
        // With history available, back is spent on goBack and the activity stays open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(main.isFinishing());

        web.setCanGoBack(false);
        // With no history, back opens SetupActivity with force_setup true and finishes this
        // screen. The flag makes setup show its form instead of skipping straight past on a saved
        // address.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("force_setup", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void codecAnswersAllowDirectPlayOfH264WithAac() {
        // No decoder is added to the shadow codec list here, and the expected video answer is
        // exactly the JSON array ["h264"].
        assertEquals("[\"h264\"]", bridge().getSupportedVideoCodecs());
        assertTrue(bridge().getSupportedAudioCodecs().contains("\"aac\""));
        // The video codec is given in upper case as "H264" and is still accepted.
        assertTrue(bridge().canDirectPlay("{\"video_codec_normalized\":\"H264\",\"audio_codecs\":[\"aac\"]}"));
    }

    @Test
    public void videoCodecsComeFromTheDecodersOnly() {
        // Only the decoder counts, so the encoder's VP9 is left out. Once a decoder is present,
        // the answer holds only "hevc" and h264 no longer appears.
        ShadowMediaCodecList.addCodec(codec("c2.hevc.decoder", false, "video/hevc"));
        ShadowMediaCodecList.addCodec(codec("c2.vp9.encoder", true, "video/x-vnd.on2.vp9"));
        assertEquals("[\"hevc\"]", bridge().getSupportedVideoCodecs());
    }

    @Test
    public void directPlayNeedsASupportedVideoCodecNoDtsAndValidJson() {
        // No hevc decoder is added in this test, so hevc is refused. A "DTS" entry anywhere in the
        // audio list blocks direct play. JSON that is cut off gives false rather than an
        // exception.
        assertFalse(bridge().canDirectPlay("{\"video_codec_normalized\":\"hevc\",\"audio_codecs\":[\"aac\"]}"));
        assertFalse(bridge().canDirectPlay("{\"video_codec_normalized\":\"h264\",\"audio_codecs\":[\"aac\",\"DTS\"]}"));
        assertFalse(bridge().canDirectPlay("{\"video_codec_normalized\":"));
    }

    /**
     * Builds a codec entry with a name, an encoder flag and one video MIME type. The flag is set
     * on both the info and its capabilities, and the profile levels and color formats are left
     * empty.
     */
    private static MediaCodecInfo codec(String name, boolean encoder, String mime) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                        .setIsEncoder(encoder).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[0]).build())
                .build();
    }

    /**
     * A fixed request: a main-frame GET with a user gesture and no redirect or headers. Only the
     * URL changes between the calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
