/*
 * Checks the launcher MainActivity and the screens it opens, under Robolectric: the disclosure
 * dialog, the intents behind each button, the hand-off to system settings, the tutorial's button
 * locking, and the help and advanced-options screens. Started activities are read back with
 * getNextStartedActivity, which takes each intent off the shadow's queue. For that reason each
 * read follows its click. System state is faked by the two helpers at the end, or by writing
 * secure settings directly. The faked state covers enabled input methods and running services; the
 * default input method is set the second way.
 */
package abk.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * setup takes a new MainActivity through create, start and resume; each call gives a separate
     * instance.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void disclosureAgreeIsStoredAndDisagreeExits() {
        MainActivity activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the click, so the preference write and the finish call are done
        // before the checks.
        ShadowLooper.idleMainLooper();
        // Agreeing stores dialogShown as true in the Alert preferences.
        assertTrue(activity.getSharedPreferences("Alert", 0).getBoolean("dialogShown", false));
        assertFalse(activity.isFinishing());

        // Clears the stored agreement so the second launch shows the dialog again.
        activity.getSharedPreferences("Alert", 0).edit().clear().commit();
        MainActivity second = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Disagreeing finishes the activity.
        assertTrue(second.isFinishing());
    }

    @Test
    public void eachButtonStartsItsScreen() {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonEnable).performClick();
        // Each click queues one intent, and reading it right after the click pairs each button
        // with its own screen.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.buttonSetupBluetoothKeyboard).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.buttonSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonAdvancedOptions).performClick();
        assertEquals(AdvancedOptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonHelp).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningFromKeyboardSettingsAsksForTheOverlay() {
        MainActivity activity = launch();
        // Lists this app's service as an enabled input method before the settings round trip.
        enableKeyboard(activity);
        activity.findViewById(R.id.buttonEnable).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Delivers a result for the settings intent, code 0 with no data, as when the user comes
        // back from system settings.
        shadowOf(activity).receiveResult(settings, 0, null);
        // With the keyboard listed as enabled, the launcher next opens accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tutorialStepsLockTheOtherButtons() {
        MainActivity activity = launch();
        // Reports the overlay accessibility service as running before the tutorial starts.
        overlayRunning(activity);
        // Called directly with a null view in place of a click.
        activity.onClickSetupStartTutorial(null);
        assertTrue(MyInputMethodService.isTutorialMode);
        // In this step Enable stays on while Switch and Help are off.
        assertTrue(activity.findViewById(R.id.buttonEnable).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonSwitch).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonHelp).isEnabled());

        // Once the keyboard counts as enabled, starting the tutorial again gives the switch step:
        // only Switch of the three checked buttons is on.
        enableKeyboard(activity);
        activity.onClickSetupStartTutorial(null);
        assertFalse(activity.findViewById(R.id.buttonEnable).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonSwitch).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonSettings).isEnabled());

        // switching to the braille keyboard from the picker unlocks the launcher
        activity.findViewById(R.id.buttonSwitch).performClick();
        // Writes the default input method as the system does after a pick; the launcher sees it
        // through its content observer once the looper runs.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "abk.keyboard/.MyInputMethodService");
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.buttonSettings).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonHelp).isEnabled());
    }

    @Test
    public void aClosedLauncherStopsWatchingTheKeyboardChoice() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        android.net.Uri keyboard_choice = Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD);
        // One observer is registered on the default input method setting while the launcher lives,
        // and none after destroy.
        assertEquals(1, shadowOf(controller.get().getContentResolver()).getContentObservers(keyboard_choice).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(controller.get().getContentResolver()).getContentObservers(keyboard_choice).isEmpty());
    }

    @Test
    public void tutorialStartsFromHelpAtStepOne() {
        // The controller is kept so the launcher can be paused and resumed around the result, as
        // when another screen sits on top.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.buttonHelp).performClick();
        Intent help_intent = shadowOf(activity).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, help_intent).setup().get();
        help.findViewById(R.id.buttonTutorial).performClick();
        // Advances the main looper by 4 seconds so the help screen's delayed work has run and it
        // is finishing.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(help.isFinishing());
        controller.pause();
        // Passes the help screen's own result code and data back to the launcher.
        shadowOf(activity).receiveResult(help_intent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        controller.resume();
        assertTrue(MyInputMethodService.isTutorialMode);
        // Without the overlay service, step 1 sends the user to the accessibility settings
        ShadowLooper.idleMainLooper(17, TimeUnit.SECONDS);
        Intent started;
        boolean asked = false;
        // Reads every queued intent, since several may have been started; asked becomes true if
        // any of them opens accessibility settings.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            asked |= Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(started.getAction());
        assertTrue(asked);
    }

    @Test
    public void helpLinksAndUserGuide() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.buttonVideoTutorial).performClick();
        // Both link buttons fire ACTION_VIEW intents; where they point is not checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
        help.findViewById(R.id.buttonJoinTelegram).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
        help.findViewById(R.id.buttonUserGuide).performClick();
        Intent guide_intent = shadowOf(help).getNextStartedActivity();
        // Starts the guide with the intent the help screen sent, so any extras it carries reach
        // it.
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, guide_intent).setup().get();
        String text = ((android.widget.TextView) guide.findViewById(R.id.textview_user_guide)).getText().toString();
        assertTrue(text.contains("Abbreviations"));
    }

    @Test
    public void joinForumComposesAnEmail() {
        AdvancedOptionsActivity activity = Robolectric.buildActivity(AdvancedOptionsActivity.class).setup().get();
        // The started intent is a chooser; the mail intent sits inside it under EXTRA_INTENT.
        activity.onClickJoinForumButton(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The subject must equal the app's string resource, so a change to that resource does not
        // break the test.
        assertEquals(activity.getString(R.string.email_intent_label_subject_join_abk_by_sending_mail), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Makes ActivityManager report the overlay accessibility service as the only running service,
     * replacing any earlier list.
     */
    static void overlayRunning(Context context) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, ABKAccessibilityService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    static void enableKeyboard(Context context) {
        // An InputMethodInfo for this package's service class, labelled ABK, with no settings
        // activity.
        InputMethodInfo ime = new InputMethodInfo("abk.keyboard", MyInputMethodService.class.getName(), "ABK", null);
        // Makes the input method manager list it as the only enabled input method.
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(Collections.singletonList(ime));
    }
}
