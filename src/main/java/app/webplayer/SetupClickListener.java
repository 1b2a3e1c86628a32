/*
 * Handles the save button: on click it takes the input field's current text and hands it, with the
 * status view and preferences it was built with, to the activity's saveServerUrl, which does all
 * checking and storing.
 */
package app.webplayer;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.midaren.videokonverter.SetupActivity;

// ── Speichern-Button ────────────────────────────────────────────────────

public final class SetupClickListener implements View.OnClickListener {

    public final SetupActivity activity;

    public final EditText input;

    public final TextView statusView;

    public final SharedPreferences prefs;

    public SetupClickListener(SetupActivity activity, 
        EditText input,
        TextView statusView,
        SharedPreferences prefs) {
            this.activity = activity;
            this.input = input;
            this.statusView = statusView;
            this.prefs = prefs;
        }

    @Override
    public final void onClick(View v) {
        // The text is passed exactly as typed; nothing is trimmed here.
        String url = this.input.getText()
            .toString();
        this.activity.saveServerUrl(url, statusView, prefs);
    }

}
