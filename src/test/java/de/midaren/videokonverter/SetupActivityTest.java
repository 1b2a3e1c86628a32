/*
 * Robolectric tests for the setup screen, which is reached the way a launcher reaches it, through
 * the manifest's launch intent. They type an address and press connect, then check how the address
 * is normalised. The result must appear in three places: the "server_url" extra of the
 * MainActivity intent, the default shared preferences, and the finishing of the setup screen.
 * Further tests cover the error for a blank address, skipping setup when an address is saved
 * unless force_setup is set, and MainActivity sending a start without an address back to setup.
 */
package de.midaren.videokonverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the setup screen and the start with a saved address. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // This is the file name and private mode that the default shared preferences use, so it is
        // where the saved address is read and written.
        return app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
    }

    /** Starts the activity that the manifest names as the launcher, as the launcher does. */
    private Activity launchFromLauncher() throws ClassNotFoundException {
        // The launcher activity is taken from the manifest rather than named here, so these tests
        // follow whichever activity the manifest declares.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Types the address into the launcher's setup screen and presses the connect button. */
    private Activity connectWith(String address) throws ClassNotFoundException {
        Activity setup = launchFromLauncher();
        ((EditText) setup.findViewById(R.id.urlField)).setText(address);
        setup.findViewById(R.id.connectBtn).performClick();
        return setup;
    }

    /**
     * The intent is returned so a test can go on to start MainActivity with it.
     */
    private Intent assertMainStartedWith(Activity setup, String url) {
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("server_url"));
        assertEquals(url, prefs().getString("server_url", null));
        assertTrue(setup.isFinishing());
        return next;
    }

    @Test
    public void typedAddressGetsSchemeAndPortAndOpensTheMainScreen() throws Exception {
        Activity setup = connectWith("  192.168.1.5 ");
        Intent next = assertMainStartedWith(setup, "http://192.168.1.5:8080");

        // the main screen that it opens shows the server's web app (Robolectric's WebView only records it)
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("http://192.168.1.5:8080/tv/", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void doneKeyKeepsTheGivenPortAndCutsThePath() throws Exception {
        Activity setup = launchFromLauncher();
        EditText field = setup.findViewById(R.id.urlField);
        field.setText("https://media.local:9000/tv/index.html");
        // IME_ACTION_NEXT starts nothing; only DONE connects. A given scheme and port are kept and
        // the path is dropped.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertNull(shadowOf(setup).getNextStartedActivity());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertMainStartedWith(setup, "https://media.local:9000");
    }

    @Test
    public void addressWithAPathGetsThePortAfterTheHost() throws Exception {
        // The port is placed after the host, before the path would begin, and the path itself is
        // dropped.
        Activity setup = connectWith("nas/tv/");
        assertMainStartedWith(setup, "http://nas:8080");
    }

    @Test
    public void blankAddressShowsTheErrorAndStays() throws Exception {
        // Input made only of whitespace counts as blank.
        Activity setup = connectWith(" \t ");
        TextView error = setup.findViewById(R.id.errorText);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Bitte Server-Adresse eingeben", error.getText().toString());
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void savedAddressIsNormalisedAndSkipsSetupUnlessForced() throws Exception {
        // commit() writes synchronously, so the value is stored before the launch. The saved path
        // is cut back to scheme, host and port, and setup moves straight on to the main screen.
        prefs().edit().putString("server_url", "http://nas:8080/tv/").commit();
        assertMainStartedWith(launchFromLauncher(), "http://nas:8080");

        // With force_setup the form is shown even though an address is saved.
        Activity forced = Robolectric.buildActivity(SetupActivity.class,
                new Intent(app, SetupActivity.class).putExtra("force_setup", true)).setup().get();
        assertNull(shadowOf(forced).getNextStartedActivity());
        assertNotNull(forced.findViewById(R.id.urlField));
    }

    @Test
    public void mainScreenWithoutAnAddressGoesToSetup() {
        // Only create() runs, and there is no "server_url" extra, so the screen redirects to setup
        // and finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
