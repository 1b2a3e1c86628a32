/*
 * Lets the keyboard's Done action save the server URL the same way as the save button, by reading
 * the input text and passing it with the status view and preferences to the activity's
 * saveServerUrl.
 */
package app.webplayer;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.midaren.videokonverter.SetupActivity;

// ── IME "Fertig"-Button – gleich wirksam wie ein Klick auf "Speichern" ──
public final class SetupEditorActionListener implements TextView.OnEditorActionListener {

    public final SetupActivity activity;

    public final EditText input;

    public final TextView statusView;

    public final SharedPreferences prefs;

    public SetupEditorActionListener(SetupActivity activity, 
        EditText input,
        TextView statusView,
        SharedPreferences prefs) {
            this.activity = activity;
            this.input = input;
            this.statusView = statusView;
            this.prefs = prefs;
        }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action, such as Next, returns false so the system's default handling still
        // applies.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        String url = this.input.getText()
            .toString();
        
        this.activity.saveServerUrl(url, statusView, prefs);
        // Returning true marks the Done action as consumed; the KeyEvent argument is never read.
        return true;
    }

}
