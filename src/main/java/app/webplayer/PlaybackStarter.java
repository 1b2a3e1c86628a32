/*
 * Runnable that starts native playback of a URL inside the bridge's PlayerView. Each start
 * replaces the bridge's player and position updater. The new player sends the WebView's cookies
 * for the server on its stream requests and reports to the bridge as its listener. Failures go
 * back to the page through a JavaScript error hook. Any other kind forwards a first-frame callback
 * to a VideoRendererEventListener.
 */
package app.webplayer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.ui.PlayerView;

import java.util.Collections;

import org.json.JSONObject;

import tasks.PeriodicTask;

/** Starts native playback: kind 0 plays a progressive stream, kind 1 an HLS stream. */
public final class PlaybackStarter implements Runnable {
    /**
     * Selects the branch in run(); kinds 0 and 1 also decide how target and data are cast.
     */
    public final int kind;
    /**
     * For kinds 0 and 1, a NativePlayerBridge; for any other kind, a VideoRendererEventListener.
     */
    public final Object target;
    /**
     * For kinds 0 and 1, the stream URL as a String; for any other kind, the output object handed
     * to onRenderedFirstFrame.
     */
    public final Object data;
    /**
     * Start position in milliseconds for kinds 0 and 1; values of 0 or below start at the default
     * position. For other kinds it is passed on as the render time.
     */
    public final long startPosition;

    public PlaybackStarter(Object target, Object data, long startPosition, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.startPosition = startPosition;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                NativePlayerBridge nativePlayerBridge = (NativePlayerBridge) this.target;
                String url = (String) this.data;
                try {
                    // The bridge's release() runs before a new player is built, so each start
                    // begins from the bridge's released state.
                    nativePlayerBridge.release();
                    PlayerView playerView = nativePlayerBridge.playerView;
                    AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build();
                    // Passing true lets the player handle audio focus for the movie/media
                    // attributes built above.
                    ExoPlayer player = new ExoPlayer.Builder(nativePlayerBridge.activity).setAudioAttributes(audioAttributes, true).build();
                    playerView.setPlayer(player);
                    // The built-in controller stays hidden, and the view is made visible.
                    playerView.setUseController(false);
                    playerView.setVisibility(View.VISIBLE);
                    // The cookie the WebView holds for the server URL becomes a fixed Cookie
                    // header on every request of the stream. A missing cookie is sent as an empty
                    // header value rather than left out.
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookie = cookieManager.getCookie(nativePlayerBridge.serverUrl);
                    if (cookie == null) {
                        cookie = "";
                    }
                    ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory().setDefaultRequestProperties(Collections.singletonMap("Cookie", cookie)));
                    ProgressiveMediaSource mediaSource = factory.createMediaSource(MediaItem.fromUri(url));
                    player.setMediaSource(mediaSource);
                    // The bridge receives player events as a listener.
                    player.addListener(nativePlayerBridge);
                    player.prepare();
                    // The seek is issued after prepare(), and only for a positive position.
                    if (this.startPosition > 0) {
                        player.seekTo(this.startPosition);
                    }
                    player.setPlayWhenReady(true);
                    // The player is stored only after setup succeeds, so a failure before this
                    // point leaves no new player in the bridge.
                    nativePlayerBridge.exoPlayer = player;
                    // Any earlier updater is removed from its own handler before the fields are
                    // cleared, so only one updater keeps posting at a time.
                    PeriodicTask periodicTask = nativePlayerBridge.positionUpdater;
                    if (periodicTask != null) {
                        Handler handler = nativePlayerBridge.handler;
                        if (handler != null) {
                            handler.removeCallbacks(periodicTask);
                        }
                    }
                    nativePlayerBridge.handler = null;
                    nativePlayerBridge.positionUpdater = null;
                    // A new main-looper handler and updater are stored in the bridge and posted
                    // once; further runs depend on PeriodicTask.
                    Handler handler2 = new Handler(Looper.getMainLooper());
                    PeriodicTask periodicTask2 = new PeriodicTask(nativePlayerBridge, 4, handler2);
                    nativePlayerBridge.handler = handler2;
                    nativePlayerBridge.positionUpdater = periodicTask2;
                    handler2.post(periodicTask2);
                    return;
                } catch (Exception e) {
                    // JSONObject.quote turns the message into a JavaScript string literal, and
                    // String.valueOf makes a null message the text "null". The call only happens
                    // if the page defines window._vkOnError.
                    nativePlayerBridge.runScript("if(window._vkOnError) window._vkOnError(" + JSONObject.quote(String.valueOf(e.getMessage())) + ")");
                    return;
                }
            // Same steps as kind 0, but the stream is built with HlsMediaSource instead of
            // ProgressiveMediaSource.
            case 1:
                NativePlayerBridge nativePlayerBridge2 = (NativePlayerBridge) this.target;
                String url2 = (String) this.data;
                try {
                    nativePlayerBridge2.release();
                    PlayerView playerView2 = nativePlayerBridge2.playerView;
                    AudioAttributes audioAttributes2 = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build();
                    ExoPlayer player2 = new ExoPlayer.Builder(nativePlayerBridge2.activity).setAudioAttributes(audioAttributes2, true).build();
                    playerView2.setPlayer(player2);
                    playerView2.setUseController(false);
                    playerView2.setVisibility(View.VISIBLE);
                    CookieManager cookieManager2 = CookieManager.getInstance();
                    String cookie2 = cookieManager2.getCookie(nativePlayerBridge2.serverUrl);
                    if (cookie2 == null) {
                        cookie2 = "";
                    }
                    HlsMediaSource.Factory factory2 = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory().setDefaultRequestProperties(Collections.singletonMap("Cookie", cookie2)));
                    HlsMediaSource mediaSource2 = factory2.createMediaSource(MediaItem.fromUri(url2));
                    player2.setMediaSource(mediaSource2);
                    player2.addListener(nativePlayerBridge2);
                    player2.prepare();
                    if (this.startPosition > 0) {
                        player2.seekTo(this.startPosition);
                    }
                    player2.setPlayWhenReady(true);
                    nativePlayerBridge2.exoPlayer = player2;
                    PeriodicTask periodicTask3 = nativePlayerBridge2.positionUpdater;
                    if (periodicTask3 != null) {
                        Handler handler3 = nativePlayerBridge2.handler;
                        if (handler3 != null) {
                            handler3.removeCallbacks(periodicTask3);
                        }
                    }
                    nativePlayerBridge2.handler = null;
                    nativePlayerBridge2.positionUpdater = null;
                    Handler handler4 = new Handler(Looper.getMainLooper());
                    PeriodicTask periodicTask4 = new PeriodicTask(nativePlayerBridge2, 4, handler4);
                    nativePlayerBridge2.handler = handler4;
                    nativePlayerBridge2.positionUpdater = periodicTask4;
                    handler4.post(periodicTask4);
                    return;
                } catch (Exception e2) {
                    nativePlayerBridge2.runScript("if(window._vkOnError) window._vkOnError(" + JSONObject.quote(String.valueOf(e2.getMessage())) + ")");
                    return;
                }
            // Any kind other than 0 or 1 takes this branch.
            default:
                ((VideoRendererEventListener) this.target).onRenderedFirstFrame(this.data, this.startPosition);
                return;
        }
    }
}
