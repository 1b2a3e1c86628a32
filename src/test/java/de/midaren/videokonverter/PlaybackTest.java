/*
 * Robolectric tests that drive playback through the bridge against a real HTTP server on the
 * loopback interface. The server serves a silent WAV, a one-segment HLS playlist or text that is
 * not media, and it records each path with its Cookie header. The session cookie is set before
 * MainActivity starts, so the requests show whether the player sent it. Because playback runs on
 * the player's thread while the main looper is paused, await lets real time and clock time pass
 * together. The recording shadow collects every script sent to the page so the JavaScript
 * callbacks can be checked.
 */
package de.midaren.videokonverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import app.webplayer.NativePlayerBridge;

/** Jobs 4, 6, 7 and 8: the bridge plays a local HTTP server's media and reports to JavaScript. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RecordingWebView.class)
public class PlaybackTest {

    /** Keeps every script evaluated in the WebView, not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instance and the test can only reach it
         * through the class. It therefore persists across tests and is cleared in start().
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // super is not called, so no script is run and the callback is never invoked; the
            // override only records the script.
            scripts.add(script);
        }
    }

    private static final List<String> scripts = RecordingWebView.scripts;

    /**
     * The server's handler threads add to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String serverUrl;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private NativePlayerBridge bridge;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which serverUrl reads back afterwards; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // An entry looks like "/film.wav session=abc"; when no cookie is sent, the second part
            // is "null".
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            // The response is chosen by suffix: ".wav" gets 2 s of silence, and ".m3u8" gets a
            // playlist whose relative segment resolves to /hls/segment.wav. Anything else gets
            // plain text that no extractor can read, which is what the error test uses.
            byte[] body = path.endsWith(".wav") ? wav(2)
                    : path.endsWith(".m3u8") ? "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nsegment.wav\n#EXT-X-ENDLIST\n"
                            .getBytes(StandardCharsets.UTF_8)
                    : "kein Medium".getBytes(StandardCharsets.UTF_8);
            // The exact body length is given, so the response is sent with a fixed length rather
            // than chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        CookieManager.getInstance().setCookie(serverUrl, "session=abc");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("server_url", serverUrl);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        bridge = (NativePlayerBridge) shadowOf(main.webView).getJavascriptInterface("VKNativeAndroid");
        // Scripts left over from launch or from earlier tests are dropped, so only the scripts
        // caused by this test's calls are counted.
        scripts.clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Lets the main looper run, with time passing, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 300 rounds. Each round sleeps 10 ms of real time for the player
        // and server threads and advances the main looper's clock by 100 ms, so the limit is about
        // 3 s real and 30 s of clock. The final assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean evaluated(String prefix) {
        // A prefix match is used because time updates carry changing numbers.
        return scripts.stream().anyMatch(script -> script.startsWith(prefix));
    }

    @Test
    public void playFetchesWithTheCookieSeeksAndReportsToJavaScript() throws Exception {
        // A path without host is accepted and is fetched from the server with the cookie. Seeking
        // to 1000 ms into the 2 s file leaves about 1 s of clock before completion.
        assertTrue(bridge.play("/film.wav", "{}", "{\"seekMs\":1000}"));
        await(bridge::isPlaying);
        assertEquals(View.VISIBLE, main.playerView.getVisibility());
        assertTrue(requests.contains("/film.wav session=abc"));
        assertTrue(bridge.getCurrentTime() >= 1000);
        // the next 500 ms update comes before the player thread, waiting for the clock, can end playback
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(evaluated("if(window._vkOnTimeUpdate) window._vkOnTimeUpdate("));

        // Completion is awaited first; the other callbacks must have been sent by then, in any
        // order.
        await(() -> scripts.contains("if(window._vkOnComplete) window._vkOnComplete()"));
        assertTrue(scripts.contains("if(window._vkOnBuffering) window._vkOnBuffering(true)"));
        assertTrue(scripts.contains("if(window._vkOnReady) window._vkOnReady()"));
        assertTrue(scripts.contains("if(window._vkOnBuffering) window._vkOnBuffering(false)"));
        assertTrue(scripts.contains("if(window._vkOnPlayStateChanged) window._vkOnPlayStateChanged(true)"));
        assertTrue(scripts.contains("if(window._vkOnPlayStateChanged) window._vkOnPlayStateChanged(false)"));
    }

    @Test
    public void playHlsFetchesPlaylistAndSegmentWithTheCookie() throws Exception {
        // A request for the segment proves the playlist was fetched and parsed, and that its
        // relative URI was resolved against the playlist's path.
        assertTrue(bridge.playHLS("/hls/index.m3u8", "{}"));
        await(() -> requests.contains("/hls/segment.wav session=abc"));
        assertTrue(requests.contains("/hls/index.m3u8 session=abc"));
        assertEquals(View.VISIBLE, main.playerView.getVisibility());
    }

    @Test
    public void unreadableMediaReachesOnErrorAsAQuotedString() throws Exception {
        // A full URL is accepted as well. The regex requires a non-empty message inside double
        // quotes with no quote inside it.
        bridge.play(serverUrl + "/kaputt.bin", "{}", "{}");
        await(() -> evaluated("if(window._vkOnError) window._vkOnError(\""));
        assertTrue(scripts.stream().anyMatch(script ->
                script.matches("if\\(window\\._vkOnError\\) window\\._vkOnError\\(\"[^\"]+\"\\)")));
    }

    @Test
    public void controlsAndStateCallsActOnThePlayer() throws Exception {
        bridge.play(serverUrl + "/film.wav", "{}", "{}");
        await(bridge::isPlaying);
        // The player is kept in a local because the bridge's field is later set to null.
        Player player = bridge.exoPlayer;

        bridge.pause();
        assertFalse(bridge.isPlaying());
        bridge.resume();
        assertTrue(bridge.isPlaying());
        bridge.togglePlay();
        assertFalse(bridge.isPlaying());
        // While paused, a seek to 1500 is read back exactly. The 2 s WAV has a duration of 2000
        // ms.
        bridge.seek(1500);
        assertEquals(1500, bridge.getCurrentTime());
        assertEquals(2000, bridge.getDuration());
        // the page's queries arrive on the WebView's bridge thread
        FutureTask<Long> query = new FutureTask<>(bridge::getCurrentTime);
        new Thread(query).start();
        await(query::isDone);
        assertEquals(1500, (long) query.get());
        assertTrue(bridge.setPlaybackSpeed(1.5f));
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        // The WAV has no subtitle track, and the call answers false.
        assertFalse(bridge.setSubtitleTrack(0));

        // The file has one audio track. Index 1 is accepted but leaves no override, while index 0
        // adds one.
        assertTrue(bridge.setAudioTrack(1));
        assertTrue(player.getTrackSelectionParameters().overrides.isEmpty());
        assertTrue(bridge.setAudioTrack(0));
        assertFalse(player.getTrackSelectionParameters().overrides.isEmpty());

        bridge.stop();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(View.GONE, main.playerView.getVisibility());
    }

    @Test
    public void backStopsTheShownPlayerAndTheActivityPausesThenReleasesIt() throws Exception {
        bridge.play("/film.wav", "{}", "{}");
        await(bridge::isPlaying);
        Player player = bridge.exoPlayer;

        // While the player is shown, back stops it and hides the view instead of leaving the
        // screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(View.GONE, main.playerView.getVisibility());
        assertFalse(main.isFinishing());

        // Pausing the activity clears playWhenReady. Destroying it leaves the bridge without a
        // player and destroys the WebView.
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.stop().destroy();
        assertNull(bridge.exoPlayer);
        assertTrue(shadowOf(main.webView).wasDestroyCalled());
    }

    /** A WAV file of silence: 8 kHz, 16 bit, mono. */
    private static byte[] wav(int seconds) {
        // The data holds 16000 bytes per second: 8000 samples × 2 bytes × 1 channel, so 2 s gives
        // 32000 bytes and a 32044-byte file. The header fields are, in order: the RIFF size (36 +
        // data), the fmt chunk size 16, PCM format 1, one channel, the rate 8000, the byte rate
        // 16000, the block align 2 and 16 bits. allocate zero-fills the data, which makes it
        // silent.
        int size = 16000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return wav.array();
    }
}
