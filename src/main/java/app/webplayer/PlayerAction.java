/*
 * Runnable that runs one player command on the bridge, chosen by an action code. Code 0 releases
 * and hides the view, 1 pauses, 2 toggles play/pause, 3 only releases, and any other value
 * resumes. Commands 1 and 2 and the default do nothing while the bridge has no player.
 */
package app.webplayer;

import android.view.View;

import androidx.media3.common.Player;

/** Player command selected by an action code. */
public final class PlayerAction implements Runnable {

    public final int action;
    public final NativePlayerBridge bridge;

    public PlayerAction(NativePlayerBridge nativePlayerBridge, int action) {
        this.action = action;
        this.bridge = nativePlayerBridge;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.bridge.release();
                this.bridge.playerView.setVisibility(View.GONE);
                return;
            case 1:
                Player player = this.bridge.exoPlayer;
                if (player != null) {
                    player.setPlayWhenReady(false);
                    return;
                }
                return;
            case 2:
                Player player2 = this.bridge.exoPlayer;
                if (player2 != null) {
                    // Inverts playWhenReady, so a paused player resumes and a playing one pauses.
                    player2.setPlayWhenReady(!player2.getPlayWhenReady());
                    return;
                }
                return;
            case 3:
                this.bridge.release();
                return;
            default:
                Player player3 = this.bridge.exoPlayer;
                if (player3 != null) {
                    player3.setPlayWhenReady(true);
                    return;
                }
                return;
        }
    }
}
