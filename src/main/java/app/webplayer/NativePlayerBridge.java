/*
 * Connects page JavaScript to an in-app ExoPlayer: @JavascriptInterface methods are called from
 * the WebView, and events go back as scripts that call window._vkOn* handlers. Those calls arrive
 * off the UI thread, so every player action is posted with runOnUiThread, and queries block on a
 * FutureTask until the UI thread answers. The exoPlayer, handler and positionUpdater fields are
 * shared state: a playback start replaces the player, registers this object as its listener and
 * restarts the position task, and release() clears all three.
 */
package app.webplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import de.midaren.videokonverter.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import tasks.PeriodicTask;

/**
 * NativePlayerBridge – Android-Gegenstück der JS-VKNative-Brücke.
 *
 * Implementiert die Methoden der VKNative-Schnittstelle:
 *   - getSupportedVideoCodecs() / getSupportedAudioCodecs()
 *   - canDirectPlay(videoInfo)
 *   - play(url, videoInfo, opts)
 *   - playHLS(playlistUrl, opts)
 *   - togglePlay() / pause() / resume() / seek()
 *   - getCurrentTime() / getDuration() / isPlaying()
 *   - setAudioTrack() / setSubtitleTrack() / setPlaybackSpeed()
 *   - stop()
 *
 * JavaScript-Callbacks die zurückgerufen werden:
 *   - window._vkOnReady()
 *   - window._vkOnTimeUpdate(current, duration)
 *   - window._vkOnBuffering(bool)
 *   - window._vkOnPlayStateChanged(playing)
 *   - window._vkOnError(message)
 *   - window._vkOnComplete()
 */
public final class NativePlayerBridge implements Player.Listener {

    @NotNull public final MainActivity activity;
    @NotNull public final WebView      webView;
    /**
     * Made visible when playback starts and hidden again by stop().
     */
    @NotNull public final PlayerView   playerView;
    /**
     * Prepended to URLs starting with "/" in play and playHLS.
     */
    @NotNull public final String       serverUrl;

    public Handler      handler;
    /**
     * Null until the first start and again after release(); control methods read it when their
     * posted code runs and do nothing while it is null.
     */
    public ExoPlayer    exoPlayer;
    public PeriodicTask positionUpdater;

    // Codecs die ExoPlayer NICHT direkt decodieren kann
    @NotNull
    public final List<String> unsupportedAudioCodecs;

    public NativePlayerBridge(
            @NotNull MainActivity activity,
            @NotNull WebView      webView,
            @NotNull PlayerView   playerView,
            @NotNull String       serverUrl
    ) {
        this.activity                = activity;
        this.webView                 = webView;
        this.playerView              = playerView;
        this.serverUrl               = serverUrl;
        // Entries must stay lowercase, because canDirectPlay lowercases each audio codec before
        // the exact contains lookup.
        this.unsupportedAudioCodecs  = Arrays.asList(
                "dts", "dca", "dts_hd", "dts-hd", "truehd"
        );
    }

    // =========================================================================
    // JavaScript-Interface – direkt aufrufbar von der WebView
    // =========================================================================

    // ── Codec-Unterstützung ────────────────────────────────────────────────

    /**
     * Gibt die von diesem Gerät unterstützten Video-Codecs zurück.
     * Nutzt MediaCodecList (API 21+) zur Erkennung der Decoder.
     */
    @NotNull
    @JavascriptInterface
    public final String getSupportedVideoCodecs() {
        // A LinkedHashSet drops duplicates from several decoders of the same format and keeps the
        // order in which formats were first found.
        Set<String> codecs = new LinkedHashSet<>();
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

        for (MediaCodecInfo info : codecList.getCodecInfos()) {
            // Only decoders count, since the question is what the device can play.
            if (info.isEncoder()) continue;

            for (String type : info.getSupportedTypes()) {
                String lower = type.toLowerCase(Locale.ROOT);
                // MIME types are mapped by substring, e.g. "video/avc" to "h264" and "video/av01"
                // to "av1"; types matching none of the four, such as "video/x-vnd.on2.vp8", add
                // nothing.
                if (lower.contains("avc"))                  codecs.add("h264");
                else if (lower.contains("hevc") || lower.contains("hev"))
                    codecs.add("hevc");
                else if (lower.contains("av01"))            codecs.add("av1");
                else if (lower.contains("vp9"))             codecs.add("vp9");
            }
        }

        // Ohne erkannten Codec H.264 annehmen
        if (codecs.isEmpty()) codecs.add("h264");

        // Yields a JSON array string such as ["h264","hevc"], which the injected script parses
        // back with JSON.parse.
        return new JSONArray(new ArrayList<>(codecs)).toString();
    }

    // ── Audio-Codec-Unterstützung ──────────────────────────────────────────

    @NotNull
    @JavascriptInterface
    public final String getSupportedAudioCodecs() {
        // A fixed list, the same on every device, with no decoder query.
        return new JSONArray(Arrays.asList(
                "aac", "opus", "mp3", "flac", "ac3", "eac3", "vorbis", "pcm"
        )).toString();
    }

    // ── Prüfen ob ein Medium direkt abgespielt werden kann ────────────────

    /**
     * Prüft nur Codecs und antwortet true/false.
     * DTS-Audio führt immer dazu dass false zurückgegeben wird.
     */
    @JavascriptInterface
    public final boolean canDirectPlay(@NotNull String videoInfoJson) {
        try {
            JSONObject vi             = new JSONObject(videoInfoJson);
            // A missing key gives "", which matches no supported name, so such input is never
            // played directly.
            String     videoCodec     = vi.optString("video_codec_normalized", "").toLowerCase(Locale.ROOT);
            JSONArray  audioCodecs    = vi.optJSONArray("audio_codecs");
            // Reuses getSupportedVideoCodecs, so every call enumerates the device decoders again
            // and reparses the JSON it just built.
            JSONArray  supportedVideo = new JSONArray(getSupportedVideoCodecs());

            // Video-Codec prüfen
            boolean videoOk = false;
            for (int i = 0; i < supportedVideo.length(); i++) {
                // Exact comparison after lowercasing: "HEVC" becomes "hevc" and matches, but
                // "h265" never does.
                if (supportedVideo.getString(i).equals(videoCodec)) {
                    videoOk = true;
                    break;
                }
            }
            if (!videoOk) return false;

            // Audio-Codecs prüfen: nicht decodierbare Codecs schließen Direktwiedergabe aus
            if (audioCodecs != null) {
                // Without an audio_codecs array audio is not checked. Example: ["aac","DTS"]
                // lowercases "DTS" to "dts", which is in unsupportedAudioCodecs, so the answer is
                // false.
                for (int i = 0; i < audioCodecs.length(); i++) {
                    String audioCodec = audioCodecs.optString(i, "").toLowerCase(Locale.ROOT);
                    if (unsupportedAudioCodecs.contains(audioCodec)) return false;
                }
            }

            return true;
        } catch (Exception e) {
            // Malformed JSON or any other failure while checking also yields false.
            return false;
        }
    }

    // ── Wiedergabe starten ─────────────────────────────────────────────────

    /**
     * Hauptmethode: Startet Wiedergabe einer Datei.
     * Versucht sofort zu spielen – kein externer Player wird geöffnet.
     */
    @JavascriptInterface
    public final boolean play(
            @NotNull String url,
            @NotNull String videoInfoJson,
            @NotNull String optsJson
    ) {
        // Malformed options fall back to an empty object, so seekMs becomes 0.
        JSONObject opts;
        try {
            opts = new JSONObject(optsJson);
        } catch (Exception e) {
            opts = new JSONObject();
        }
        long       seekMs  = opts.optLong("seekMs", 0);
        String     fullUrl = url.startsWith("/") ? serverUrl + url : url;

        activity.runOnUiThread(new PlaybackStarter(this, fullUrl, seekMs, 0));
        // true only means the start was queued on the UI thread; it does not mean playback began.
        return true;
    }

    // ── HLS-Wiedergabe ─────────────────────────────────────────────────────

    @JavascriptInterface
    public final boolean playHLS(@NotNull String playlistUrl, @NotNull String optsJson) {
        JSONObject opts;
        try {
            opts = new JSONObject(optsJson);
        } catch (Exception e) {
            opts = new JSONObject();
        }
        long       seekMs    = opts.optLong("seekMs", 0);
        String     fullUrl   = playlistUrl.startsWith("/")
                ? serverUrl + playlistUrl : playlistUrl;

        // Same parsing and URL resolution as play; the only difference is 1 instead of 0 as the
        // last argument.
        activity.runOnUiThread(new PlaybackStarter(this, fullUrl, seekMs, 1));
        return true;
    }

    // ── Wiedergabe-Steuerung ───────────────────────────────────────────────

    @JavascriptInterface
    public final void togglePlay() {
        // Bridge calls arrive on a WebView background thread, so player access is posted to the UI
        // thread; exoPlayer is read when the posted code runs, and with no player nothing happens.
        activity.runOnUiThread(() -> {
            if (exoPlayer != null) {
                if (exoPlayer.isPlaying()) exoPlayer.pause();
                else exoPlayer.play();
            }
        });
    }

    @JavascriptInterface
    public final void pause() {
        activity.runOnUiThread(() -> {
            if (exoPlayer != null) exoPlayer.pause();
        });
    }

    @JavascriptInterface
    public final void resume() {
        activity.runOnUiThread(() -> {
            if (exoPlayer != null) exoPlayer.play();
        });
    }

    @JavascriptInterface
    public final void seek(long milliseconds) {
        activity.runOnUiThread(() -> {
            if (exoPlayer != null) exoPlayer.seekTo(milliseconds);
        });
    }

    @JavascriptInterface
    public final void stop() {
        activity.runOnUiThread(() -> {
            if (exoPlayer != null) {
                // stop keeps the player instance; it is released only by the next start or by
                // release().
                exoPlayer.stop();
                playerView.setVisibility(View.GONE);
                // Zurück zur normalen App
            }
        });
    }

    // ── Status abfragen ───────────────────────────────────────────────────

    @JavascriptInterface
    public final long getCurrentTime() {
        // Blocks the calling JavaScript thread until the UI thread has read the position; 0 when
        // no player exists.
        return queryOnUiThread(() -> {
            Player player = exoPlayer;
            return player != null ? player.getCurrentPosition() : 0L;
        });
    }

    @JavascriptInterface
    public final long getDuration() {
        // While the duration is unknown ExoPlayer reports C.TIME_UNSET, which is passed on
        // unchanged.
        return queryOnUiThread(() -> {
            Player player = exoPlayer;
            return player != null ? player.getDuration() : 0L;
        });
    }

    @JavascriptInterface
    public final boolean isPlaying() {
        return queryOnUiThread(() -> {
            Player player = exoPlayer;
            return player != null && player.isPlaying();
        });
    }

    // ── Tracks ────────────────────────────────────────────────────────────

    @JavascriptInterface
    public final boolean setAudioTrack(int index) {
        // Captured on the calling thread, so the posted code works on this instance even if
        // exoPlayer is replaced meanwhile.
        ExoPlayer player = exoPlayer;
        if (player == null) return false;
        try {
            activity.runOnUiThread(() -> {
                // index zählt nur die Audio-Spurgruppen
                int audioIndex = 0;
                // index counts audio groups only: with groups [video, audio, text, audio], index 1
                // selects the second audio group, and a negative or too large index changes
                // nothing.
                for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                    if (audioIndex == index) {
                        // Selects track 0 of the chosen group and replaces any earlier audio
                        // override.
                        player.setTrackSelectionParameters(
                                player.getTrackSelectionParameters()
                                        .buildUpon()
                                        .setOverrideForType(
                                                new TrackSelectionOverride(group.getMediaTrackGroup(), 0))
                                        .build()
                        );
                        break;
                    }
                    audioIndex++;
                }
            });
            // Returned once the work is posted, before it runs and whether or not index matched;
            // the try covers only the posting.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public final boolean setSubtitleTrack(int index) {
        return false;
    }

    @JavascriptInterface
    public final boolean setPlaybackSpeed(float speed) {
        try {
            // As with setAudioTrack, an exception thrown later inside the posted code is not
            // caught by this try.
            activity.runOnUiThread(() -> {
                if (exoPlayer != null)
                    exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // ExoPlayer-Steuerung (nativer Android-Code)
    // =========================================================================

    /**
     * Startet ExoPlayer direkt in der App.
     */
    private void startExoPlayer(String url, long seekMs, boolean hls) {
        // The old player is stopped and released before a new one is built, so at most one
        // instance exists.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }

        exoPlayer = new ExoPlayer.Builder(activity).build();

        playerView.setPlayer(exoPlayer);
        playerView.setVisibility(View.VISIBLE);

        // MediaItem erstellen
        MediaItem mediaItem = hls
                ? new MediaItem.Builder()
                        .setUri(url)
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .build()
                : MediaItem.fromUri(url);

        // For HLS the item carries an explicit M3U8 MIME type, so the playlist is handled as HLS
        // whatever its URL looks like; other URLs leave format detection to ExoPlayer.
        exoPlayer.setMediaItem(mediaItem);
        // The seek comes after setMediaItem so it applies to the new item, and only for positive
        // offsets.
        if (seekMs > 0) exoPlayer.seekTo(seekMs);
        exoPlayer.setPlayWhenReady(true);
        // playWhenReady is set before prepare, so playback starts as soon as enough is buffered,
        // with no further call.
        exoPlayer.prepare();

        // Listener registrieren für JavaScript-Events
        exoPlayer.addListener(this);

        // Regelmäßige Zeitupdates an JavaScript senden
        startPositionUpdater();
    }

    private void startPositionUpdater() {
        // new Handler() binds to the Looper of the calling thread; it is created once and kept
        // across starts.
        if (handler == null) handler = new Handler();
        // Pending runs of the previous task are removed, so only one updater stays scheduled; the
        // new one first runs 500 ms later.
        if (positionUpdater != null) handler.removeCallbacks(positionUpdater);

        positionUpdater = new PeriodicTask(this, 4, handler);
        handler.postDelayed(positionUpdater, 500);
    }

    // =========================================================================
    // ExoPlayer-Listener (System → WebView über JavaScript)
    // =========================================================================

    @Override
    public final void onPlaybackStateChanged(int state) {
        // STATE_IDLE is not forwarded, and each script checks that the page defined the handler,
        // so a page without it gets no error.
        switch (state) {
            case Player.STATE_READY:
                runScript(
                    "if(window._vkOnReady) window._vkOnReady()"
                );
                runScript(
                    "if(window._vkOnBuffering) window._vkOnBuffering(false)"
                );
                break;
            case Player.STATE_BUFFERING:
                runScript(
                    "if(window._vkOnBuffering) window._vkOnBuffering(true)"
                );
                break;
            case Player.STATE_ENDED:
                runScript(
                    "if(window._vkOnComplete) window._vkOnComplete()"
                );
                break;
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        // The boolean is concatenated as the literal, e.g. "window._vkOnPlayStateChanged(true)".
        runScript(
            "if(window._vkOnPlayStateChanged) " +
            "window._vkOnPlayStateChanged(" + isPlaying + ")"
        );
    }

    @Override
    public final void onPlayerError(@NotNull PlaybackException error) {
        String msg = error.getMessage() != null
                ? error.getMessage()
                : "Wiedergabefehler";
        // Als JSON-String quotieren, damit die Meldung den Skriptkontext nicht verlässt
        runScript(
            "if(window._vkOnError) window._vkOnError(" + JSONObject.quote(msg) + ")"
        );
    }

    // =========================================================================
    // Hilfsmethoden
    // =========================================================================

    /** Führt JavaScript in der WebView auf dem UI-Thread aus. */
    public final void runScript(final String js) {
        // WebView methods must be called on the UI thread, so posting here makes runScript usable
        // from the player's callbacks and any other thread.
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    /** Fragt den Player auf dem UI-Thread ab, dem Thread des Players, und wartet auf die Antwort. */
    private <T> T queryOnUiThread(final Callable<T> query) {
        // Called on the UI thread itself, runOnUiThread runs the task at once, so get() returns;
        // from the bridge thread, get() waits until the UI thread has run it.
        FutureTask<T> task = new FutureTask<>(query);
        activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            // Interruption or a failing query surfaces as an unchecked exception in the bridge
            // method.
            throw new RuntimeException(e);
        }
    }

    /** Ressourcen freigeben. */
    public final void release() {
        // Pending position runs are removed before the handler is dropped; the next start creates
        // a new handler and task.
        if (positionUpdater != null && handler != null)
            handler.removeCallbacks(positionUpdater);
        handler         = null;
        positionUpdater = null;
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        // Afterwards control calls do nothing and queries return 0 or false.
        exoPlayer = null;
    }
}
