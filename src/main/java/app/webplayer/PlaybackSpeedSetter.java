/*
 * Runnable that applies the given speed to the bridge's current player when run, and does nothing
 * while the bridge holds no player.
 */
package app.webplayer;

import androidx.media3.common.Player;

public final class PlaybackSpeedSetter implements Runnable {
    public final NativePlayerBridge bridge;
    public final float speed;

    public PlaybackSpeedSetter(NativePlayerBridge bridge, float speed) {
        this.bridge = bridge;
        this.speed = speed;
    }

    @Override
    public final void run() {
        Player player = bridge.exoPlayer;
        if (player != null) {
            player.setPlaybackSpeed(speed);
        }
    }
}
