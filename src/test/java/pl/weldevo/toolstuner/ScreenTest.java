/*
 * Robolectric tests of the SPL activity's screens: the default readout, the exit and about popups,
 * link intents and the toasts shown when they fail, the rate prompt, a settings round trip, the
 * more-apps pager and quitting. setUp builds a fresh SPL for each test. Popups are found as the
 * application's latest popup window, and started activities are taken from the shadow's queue in
 * order, so each check consumes one intent.
 */
package pl.weldevo.toolstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ActivityController<SPL> controller;
    private SPL spl;

    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(SPL.class).setup();
        spl = controller.get();
    }

    private String text(int id) {
        return ((TextView) spl.findViewById(id)).getText().toString();
    }

    private PopupWindow popup() {
        // Only the most recent popup is returned, so calls after a new popup opens see the new
        // one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the exit popup with Back and taps one of its buttons. */
    private void tapInExitPopup(int id) {
        spl.onBackPressed();
        // Relies on Back opening the exit popup while nothing else is shown.
        popup().getContentView().findViewById(id).performClick();
    }

    private void assertOpened(int url) {
        // Removes the intent from the queue, so the next call checks the following start.
        Intent intent = shadowOf(spl).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(spl.getString(url), intent.getDataString());
    }

    @Test
    public void startsWithTheDefaultReadoutAndOptionSets() {
        assertEquals("A", text(R.id.v_sound));
        assertEquals("0000.0", text(R.id.v_freq));
        int[] strings = {R.id.st1, R.id.st2, R.id.st3, R.id.st4, R.id.st5, R.id.st6};
        String[] names = {"E", "A", "D", "G", "B", "e1"};
        for (int i = 0; i < strings.length; i++) assertEquals(names[i], text(strings[i]));
        // Set 1 is stored with 440 Hz.
        assertEquals(440, SPL.appPrefs.getFloat("hertz1", 0), 0);
    }

    @Test
    public void exitPopupOpensOnceAndQuits() {
        spl.onBackPressed();
        PopupWindow exit = popup();
        assertTrue(exit.isShowing());
        // A second Back while the exit popup shows opens no new popup.
        spl.onBackPressed();
        assertSame(exit, popup());
        exit.dismiss();
        // After dismissal, the t_settings tap opens a fresh popup that also holds the quit button.
        spl.findViewById(R.id.t_settings).performClick();
        assertTrue(popup() != exit && popup().isShowing());
        popup().getContentView().findViewById(R.id.quit).performClick();
        assertTrue(spl.isFinishing());
    }

    @Test
    public void aboutShowsFromPopupAndMenuAndClosesOnOk() {
        tapInExitPopup(R.id.about);
        PopupWindow about = popup();
        assertTrue(about.isShowing());
        about.getContentView().findViewById(R.id.buttonOK).performClick();
        assertFalse(about.isShowing());
        // The About menu item opens a separate popup that has its own OK button.
        shadowOf(spl).clickMenuItem(SPL.MENU_ABOUT);
        assertTrue(popup() != about && popup().getContentView().findViewById(R.id.buttonOK) != null);
    }

    @Test
    public void linksOpenInABrowserOrSayNoneCan() {
        tapInExitPopup(R.id.website);
        assertOpened(R.string.website_url);
        tapInExitPopup(R.id.facebook);
        assertOpened(R.string.facebook_url);
        tapInExitPopup(R.id.rate);
        Intent rate = shadowOf(spl).getNextStartedActivity();
        // The store link is the store scheme with this app's package.
        assertEquals("market://details?id=pl.weldevo.toolstuner", rate.getDataString());
        shadowOf(spl).clickMenuItem(SPL.MENU_WEBSITE);
        assertOpened(R.string.website_url);
        shadowOf(spl).clickMenuItem(SPL.MENU_FACEBOOK);
        assertOpened(R.string.facebook_url);
        shadowOf(spl).clickMenuItem(SPL.MENU_RATE_ME);
        assertEquals(rate.getDataString(), shadowOf(spl).getNextStartedActivity().getDataString());

        // From here startActivity throws ActivityNotFoundException when no activity resolves the
        // intent, so the links take their toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String none = spl.getString(R.string.msg_browsernotfound);
        for (int item : new int[] {SPL.MENU_WEBSITE, SPL.MENU_RATE_ME}) {
            // Reset so the latest toast is the one from this click.
            ShadowToast.reset();
            shadowOf(spl).clickMenuItem(item);
            assertEquals(none, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        View tagged = new View(spl);
        tagged.setTag("RateUsYes");
        spl.rateUsClick(tagged);
        assertEquals(none, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateUsClickOpensTheStoreOnlyForRateUsYes() {
        View view = new View(spl);
        view.setTag("RateUsNo");
        spl.rateUsClick(view);
        // A tag other than "RateUsYes" starts nothing.
        assertNull(shadowOf(spl).getNextStartedActivity());
        view.setTag("RateUsYes");
        spl.rateUsClick(view);
        Intent intent = shadowOf(spl).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + spl.getPackageName(), intent.getDataString());
    }

    @Test
    public void settingsChangeTheChosenSetAndApplyOnResume() {
        shadowOf(spl).clickMenuItem(SPL.MENU_SETTINGS);
        assertEquals(SettingsActivity.class.getName(), shadowOf(spl).getNextStartedActivity().getComponent().getClassName());
        tapInExitPopup(R.id.menu_settings);
        Intent intent = shadowOf(spl).getNextStartedActivity();
        // Builds SettingsActivity from the intent SPL started, separately from SPL.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Set 1 holds octawe 3.
        assertEquals("3", ((EditText) settings.findViewById(R.id.octawe)).getText().toString());
        ((RadioButton) settings.findViewById(R.id.set2)).setChecked(true);
        ((EditText) settings.findViewById(R.id.note_name)).setText("1");
        ((EditText) settings.findViewById(R.id.octawe)).setText("4");
        ((EditText) settings.findViewById(R.id.hertz)).setText("");
        // OK saves set 2: note_name 1 and octawe 4 are written, the emptied hertz field keeps its
        // stored 440, and the shown set is stored as the chosen one.
        settings.findViewById(R.id.ok).performClick();
        assertTrue(settings.isFinishing());

        // Pause and resume make SPL apply the chosen set: naming 1 shows "H" on string 5, and
        // OPTION_SET becomes 1.
        controller.pause().resume();
        assertEquals("H", text(R.id.st5));
        assertEquals("2-line octave", text(R.id.line));
        assertEquals(1, SettingsActivity.OPTION_SET);
        assertEquals(440, SPL.appPrefs.getFloat("hertz2", 0), 0);
        // Set 1 is left as it was.
        assertEquals(3, SPL.appPrefs.getInt("octawe1", 0));
    }

    @Test
    public void moreAppsOpensOverTheTunerAndBackClosesIt() {
        tapInExitPopup(R.id.others);
        // Idling the main looper lets the fragment transaction run.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPagerFragment pager = (ViewPagerFragment) spl.getFragmentManager().findFragmentById(R.id.fragments_placeholder);
        // Page 1 is the more-apps page.
        assertEquals(1, ((ViewFlipper) pager.getView()).getDisplayedChild());
        PopupWindow exit = popup();
        spl.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The first Back only removes the pager fragment and opens no exit popup; the second one
        // does.
        assertNull(spl.getFragmentManager().findFragmentById(R.id.fragments_placeholder));
        assertSame(exit, popup());
        spl.onBackPressed();
        assertTrue(popup() != exit && popup().isShowing());
    }

    @Test
    public void quitFromTheMenuFinishes() {
        shadowOf(spl).clickMenuItem(SPL.MENU_QUIT);
        assertTrue(spl.isFinishing());
    }

    @Test
    public void getOptionNamesTheKeyOfTheChosenSet() {
        String[] options = {"mic_sens", "octawe", "hertz", "concert", "note_name", "samp_sound"};
        for (int set : new int[] {0, 2}) {
            // OPTION_SET is static and stays at 2 after this test.
            SettingsActivity.OPTION_SET = set;
            for (int i = 0; i < options.length; i++) assertEquals(options[i] + (set + 1), SettingsActivity.getOption(i));
        }
    }
}
