/*
 * Switches audio to one track group, counting only groups of audio type, by setting a track
 * selection override for that type on the group's first track. With groups [video, audio, text,
 * audio], a groupIndex of 1 picks the fourth group. An index at or past the number of audio groups
 * leaves selection unchanged.
 */
package app.webplayer;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

/** Selects the audio track group at the given position among the audio groups. */
public final class AudioTrackSelector implements Runnable {
    public final ExoPlayer player;
    public final int groupIndex;

    public AudioTrackSelector(ExoPlayer player, int groupIndex) {
        this.player = player;
        this.groupIndex = groupIndex;
    }

    @Override
    public final void run() {
        ImmutableList<Tracks.Group> groups = player.getCurrentTracks().getGroups();
        UnmodifiableListIterator<Tracks.Group> iterator = groups.listIterator(0);
        int audioIndex = 0;
        while (iterator.hasNext()) {
            Tracks.Group group = iterator.next();
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                if (audioIndex == this.groupIndex) {
                    // Building on the current parameters keeps the player's other settings, and
                    // setOverrideForType replaces any earlier audio override.
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), 0)).build());
                    return;
                }
                audioIndex = audioIndex + 1;
            }
        }
    }
}
