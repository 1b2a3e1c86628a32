/*
 * Each run reads the bridge's player and, only while it is playing, passes its position and
 * duration in milliseconds to the page's time-update hook if the page defines one; then it
 * schedules itself on the handler again.
 */
package tasks;

import android.os.Handler;

import androidx.media3.exoplayer.ExoPlayer;

import app.webplayer.NativePlayerBridge;

/** Repeating bridge task; kind 4 sends the time update to JavaScript every 500 ms while playing. */
public final class PeriodicTask implements Runnable {
    public final NativePlayerBridge bridge;
    public final int kind;
    public final Handler handler;

    public PeriodicTask(NativePlayerBridge bridge, int kind, Handler handler) {
        this.bridge = bridge;
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // The player is fetched anew on every tick, so a player that is null or replaced is
        // handled. Nothing here ends the loop: it repeats every 500 ms until this task is removed
        // from the handler.
        ExoPlayer exoPlayer = bridge.exoPlayer;
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            long cur = exoPlayer.getCurrentPosition();
            long dur = exoPlayer.getDuration();

            bridge.runScript(
                "if(window._vkOnTimeUpdate) " +
                "window._vkOnTimeUpdate(" + cur + "," + dur + ")"
            );
        }
        handler.postDelayed(this, 500);
    }
}
