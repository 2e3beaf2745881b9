/*
 * Runs the app's start screen: buttons open the input method settings, the keyboard picker,
 * Bluetooth settings, preferences, advanced options and help, and a guided tutorial walks the user
 * through three setup steps. The steps are the accessibility overlay service running, a keyboard
 * from package abk.keyboard being among the enabled input methods, and its service being the
 * default input method. Tutorial state lives in the static MyInputMethodService.isTutorialMode
 * flag shared with the keyboard and HelpActivity; onResume, onClickSetupStartTutorial and the
 * settings observer each re-read it and re-check the steps, disabling every control but the one
 * the next step needs. Self-closing dialogs and repeating toasts prompt each step, and a content
 * observer on the default input method unlocks the screen once the user switches to this keyboard
 * during the tutorial.
 */
package abk.keyboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    Intent settings_intent;
    SharedPreferences prefs;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Bluetooth settings
     * use 0 and the permission request uses 1 through a separate callback, so neither reaches
     * those branches.
     */
    int LAUNCH_ENABLE_KEYBOARD = 1;
    int LAUNCH_HELP_ACTIVITY = 2;

    private Button buttonEnable;
    private Button buttonSetupBluetoothKeyboard;
    private Button buttonSwitch;
    private Button buttonSettings;
    private Button buttonAdvancedOptions;
    private Button buttonHelp;
    private EditText editText;

    /**
     * Copy of MyInputMethodService.isTutorialMode, refreshed from the static flag just before each
     * use, so between uses it can differ from the flag.
     */
    boolean comingFromStartTutorial;

    /**
     * Set only when the Switch button is pressed during the tutorial; the observer acts on a
     * keyboard change only after that. Nothing here clears it, so it stays set for the rest of
     * this instance.
     */
    private boolean fromSwitchToKeyboard =false;
    /**
     * Counts resumes in tutorial mode while the overlay service is not running; it starts at 0 for
     * each new instance, and the third such resume ends the tutorial.
     */
    private int tutorialAttempts = 0;

    private boolean isReturningFromAccessibilitySettings = false;


    /**
     * Registered in onCreate and unregistered in onDestroy. The no-argument Handler binds to the
     * looper of the thread building the activity, the main thread, so onChange may touch the
     * views.
     */
    private final ContentObserver inputMethodObserver = new ContentObserver(new Handler()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Get the currently selected input method
            String currentInputMethod = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD
            );

            comingFromStartTutorial = MyInputMethodService.isTutorialMode;

            // Reacts only during the tutorial and after the picker was opened from the Switch
            // button. If the new default holds this keyboard's service id, every control is
            // enabled again and the edit text gets focus after 5 s, which makes the focus listener
            // show the keyboard; otherwise the user is prompted to switch for 10 s.
            if(comingFromStartTutorial && fromSwitchToKeyboard)
            {
                if (currentInputMethod != null && currentInputMethod.contains("abk.keyboard/.MyInputMethodService")) {

                    buttonEnable.setEnabled(true);
                    buttonSetupBluetoothKeyboard.setEnabled(true);
                    buttonSwitch.setEnabled(true);
                    buttonSettings.setEnabled(true);
                    buttonAdvancedOptions.setEnabled(true);
                    buttonHelp.setEnabled(true);
                    editText.setEnabled(true);
                    buttonHelp.requestFocus();

                    // The two toast loops run side by side; with 3.5 s between shows, the 50000 ms
                    // one shows 15 times (0 to 49 s) and the 15000 ms one 5 times (0, 3.5, 7, 10.5
                    // and 14 s).
                    showLongDurationToast("Excellent, you have enable Advance Braille Keyboard", 50000);
                    showLongDurationToast("Please Wait...............", 15000);

                    new Handler().postDelayed(() -> {
                        editText.requestFocus();
                    }, 5000);

                } else {
                    showLongDurationToast("Please switch to Advance Braille Keyboard.", 10000);
                }
            }
            Log.d("Key input method change", "Keyboard changed to: " + currentInputMethod);

        }
    };

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered before the rest of the setup so a keyboard switch is seen for the whole life
        // of the activity; false means only this exact setting uri is watched, not uris below it.
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
                false,
                inputMethodObserver
        );

        // A new start leaves tutorial mode, including the restart made when the tutorial is
        // abandoned after three attempts; an instance recreated with its saved state, as on
        // rotation, keeps the tutorial going.
        if (savedInstanceState == null)
            MyInputMethodService.isTutorialMode = false;
        // Reset tutorial attempts on app launch
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // This local prefs is the MyPrefs file, not the field set further down; it stores 1 as the
        // attempt count, while the in-memory tutorialAttempts starts at 0 and onResume later
        // writes its own values over it.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tutorial_attempts", 1);
        editor.apply();
        // Both backgrounds are loaded up front and one is picked by display rotation below.
        Resources resources =this.getResources();
        ConstraintLayout constLayout=findViewById(R.id.ConstrainedLayout_main);
        Drawable background=resources.getDrawable(R.drawable.bg);
        Drawable backgroundLand=resources.getDrawable(R.drawable.bg_land);

        WindowManager myWindowManager =(WindowManager) this.getSystemService(WINDOW_SERVICE);


        buttonEnable = findViewById(R.id.buttonEnable);
        buttonSetupBluetoothKeyboard = findViewById(R.id.buttonSetupBluetoothKeyboard);
        buttonSwitch = findViewById(R.id.buttonSwitch);
        buttonSettings = findViewById(R.id.buttonSettings);
        buttonAdvancedOptions = findViewById(R.id.buttonAdvancedOptions);
        buttonHelp = findViewById(R.id.buttonHelp);
        editText = findViewById(R.id.editText);

        if (myWindowManager!=null)
        {
            // Rotation 90 or 270 counts as landscape and gets the landscape background, while 0
            // and 180 get the portrait one. The choice is made once per creation, so a rotation
            // that recreates the activity chooses again.
            int orientation =myWindowManager.getDefaultDisplay().getRotation();
            if ((orientation == Surface.ROTATION_90)||(orientation == Surface.ROTATION_270))
            {
                //set background for the landscape mode
                constLayout.setBackground(backgroundLand);
            }
            else
            {
                //set background for the portrait mode
                constLayout.setBackground(background);
            }


        }

        settings_intent = new Intent(MainActivity.this, SettingsActivity.class);

        // The field prefs holds the default shared preferences, a different file from MyPrefs and
        // Alert.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Asks for all four listed permissions in one request with code 1; the boolean result is
        // not used here.
        requestPermissions();





        // The disclosure dialog appears on every creation until the user agrees, which dialogShown
        // in the Alert file records. It cannot be cancelled, so the user must agree or leave, and
        // disagreeing calls finishAndRemoveTask, which closes the activity and removes its task
        // from the recents list.
        final SharedPreferences settings = getSharedPreferences("Alert", MODE_PRIVATE);
        boolean silent = settings.getBoolean("dialogShown", false);

        if (!silent)
        {

            //builder to generate an alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.disclosure);
            builder.setMessage(R.string.disclosure_message);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.disclosure_disagree_and_exit, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    finishAndRemoveTask();
                }
            });
            builder.setPositiveButton(R.string.disclosure_agree, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("dialogShown", true);
                    // commit writes synchronously, so the flag is stored before the dialog closes.
                    editor.commit();

                }
            });

            builder.show();
        }


        // Whenever the edit text gains focus it asks for the soft input; the tutorial relies on
        // this by dropping and re-requesting focus to bring the keyboard up. SHOW_IMPLICIT is a
        // soft request the system may decline.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            //Used to force display the braille keyboard when the edit text has focus
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus){
                    InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate; without it the observer, which refers to this
        // activity's views, would still be called after the activity is gone.
        getContentResolver().unregisterContentObserver(inputMethodObserver);
        super.onDestroy();
    }

    private boolean requestPermissions()
    {
        final String[] PERMISSIONS =
                {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE
                };

        // Every entry is added, so the list holds all four permissions and the request branch is
        // taken on each call.
        List<String> permissionsNeeded = new ArrayList<String>();

        for (String permission : PERMISSIONS)
        {
            permissionsNeeded.add(permission);
        }

        if (!permissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(this,
                    permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1);
            return false;
        }
        else
        {
            return true;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the input method settings: enabled becomes true if any enabled input
        // method comes from package abk.keyboard, the loop checks every entry, and an empty list
        // leaves it false. Once the keyboard is enabled the overlay service is checked next, and
        // if it is not running a short toast shows and the accessibility settings open.
        if (requestCode == LAUNCH_ENABLE_KEYBOARD)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();

            boolean enabled = false;

            for (int i=0; i<mInputMethodProperties.size(); ++i)
            {
                InputMethodInfo imi = mInputMethodProperties.get(i);
                if (imi.getPackageName().equals("abk.keyboard"))
                {
                    enabled = true;
                }
            }

            if (enabled)
            {
                if (!isServiceRunning(ABKAccessibilityService.class))
                {
                    Toast toast_enable_accessibility = Toast.makeText(getApplicationContext(), getString(R.string.service_enable_request), Toast.LENGTH_SHORT);
                    toast_enable_accessibility.show();

                    Intent intent_enable_accessibility = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent_enable_accessibility);
                }
            }
        }
        else if (requestCode == LAUNCH_HELP_ACTIVITY) {
            // HelpActivity returns RESULT_OK with start_tutorial true after setting the tutorial
            // flag; the tutorial then starts here with a null view, which the method does not
            // read. onResume runs after this callback and re-checks the same steps.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getBooleanExtra("start_tutorial", false)) {
                    onClickSetupStartTutorial(null); // Start the tutorial in the main activity
                }
            }
        }
    }

    /**
     * Scans the running services reported by ActivityManager, with no cap on their count, and
     * matches the fully qualified class name; an empty list gives false.
     */
    private boolean isServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }




    public void onEditClicked(View view)
    {

    }

    public void onClickEnableButton(View v)
    {
        // The result comes back under LAUNCH_ENABLE_KEYBOARD, where the enabled keyboard and then
        // the overlay service are checked.
        Intent enable_intent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
        startActivityForResult(enable_intent,LAUNCH_ENABLE_KEYBOARD);

    }

    /* Opens the input method picker */
    public void onClickSwitchButton(View v)
    {
        // The picker shows only if the manager is available; in tutorial mode the press also arms
        // the observer, so the next change of default keyboard is judged there.
        Context context = getApplicationContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showInputMethodPicker();
        }

        comingFromStartTutorial = MyInputMethodService.isTutorialMode;
        if(comingFromStartTutorial)
        {
            fromSwitchToKeyboard = true;
        }

    }

    /* Checks whether the braille keyboard is currently selected */
    private boolean isBrailleKeyboardSelected() {
        String currentInputMethod = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD
        );
        // Exact match against this keyboard service's component id; a null setting gives false.
        return "abk.keyboard/.MyInputMethodService".equals(currentInputMethod);
    }

    public void onClickPreferencesButton(View v)
    {
        /* Open settings activity
         */
        startActivity(settings_intent);
    }

    public void onClickHelpButton(View v)
    {
        // Launched for a result so the tutorial request from the help screen comes back to
        // onActivityResult.
        startActivityForResult(new Intent(this, HelpActivity.class), LAUNCH_HELP_ACTIVITY);
    }


    public void onClickAdvancedOptionsButton(View v)
    {
        startActivity(new Intent(MainActivity.this, AdvancedOptionsActivity.class));
    }

    /**
     * One toast shows for at most LENGTH_LONG, so the same Toast is shown again every 3.5 s until
     * durationMillis has passed since this call. The deadline is checked before each show and the
     * first show is posted, not immediate, so 2000 gives one show and 0 most likely none.
     */
    public void showLongDurationToast(String message, long durationMillis) {
        // Inflate the custom Toast layout
        LayoutInflater inflater = getLayoutInflater();
        View toastView = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_container));

        // Set the Toast message text
        TextView textView = toastView.findViewById(R.id.text);
        textView.setText(message);

        // Create and configure the Toast
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);

        final long endTime = System.currentTimeMillis() + durationMillis;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() < endTime) {
                    toast.show();
                    handler.postDelayed(this, 3500); // Show toast approximately every 3.5 seconds
                }
            }
        });
    }



    @SuppressLint("SetTextI18n")
    public void onClickSetupStartTutorial(View v)
    {

        // Same enabled check as in onActivityResult: true if any enabled input method comes from
        // package abk.keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();

        boolean enabled = false;

        for (int i=0; i<mInputMethodProperties.size(); ++i)
        {
            InputMethodInfo imi = mInputMethodProperties.get(i);
            if (imi.getPackageName().equals("abk.keyboard"))
            {
                enabled = true;
            }
        }

       // Set before the checks, so onResume and the observer treat the screen as in the tutorial
       // even when no step is handled here.
       MyInputMethodService.isTutorialMode = true;

        // Steps 2 and 3 are handled only while the overlay service runs; with it off this method
        // does nothing more, and onResume shows the Step 1 prompt the next time the activity
        // resumes.
        if ( isServiceRunning(ABKAccessibilityService.class))
        {

            if (!enabled)
            {
                // Step 2 layout: only the Enable button stays usable, and the non-cancelable
                // prompt closes itself after 15 s.
                buttonEnable.setEnabled(true);
                buttonSetupBluetoothKeyboard.setEnabled(false);
                buttonSwitch.setEnabled(false);
                buttonSettings.setEnabled(false);
                buttonAdvancedOptions.setEnabled(false);
                buttonHelp.setEnabled(false);
                editText.setEnabled(false);

                String message = "Step 2: Please click on the 'Enable Braille Keyboard button' at the top left corner and enable 'Advance Braille Keyboard' option from the keyboard list";
                AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create();
                alertDialog.show();

                // Delay dismissal by 15000 milliseconds (15 seconds)
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> alertDialog.dismiss(), 15000);
            }

            else
            {
            if (!isBrailleKeyboardSelected()) {

                // Step 3 layout: only the Switch button stays usable, so the user can open the
                // keyboard picker and nothing else.
                buttonEnable.setEnabled(false);
                buttonSetupBluetoothKeyboard.setEnabled(false);
                buttonSwitch.setEnabled(true);
                buttonSettings.setEnabled(false);
                buttonAdvancedOptions.setEnabled(false);
                buttonHelp.setEnabled(false);
                editText.setEnabled(false);

                String message = "Step 3: Please click on the 'Switch to Braille Keyboard' option at the top right corner and then switch to 'Advance Braille Keyboard' from the list";
                AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create();
                alertDialog.show();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> alertDialog.dismiss(), 15000);

            } else {

                // All steps are met, so the tutorial proper starts.
                buttonHelp.requestFocus();
                //Start the tutorial....
                String currentInputMethod = Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.DEFAULT_INPUT_METHOD
                );

                // The setting is read again and tested with contains(); when it passes, a short
                // wait toast shows and 10 s later the edit text is emptied, unfocused and focused
                // again 100 ms after. Dropping focus first makes the new request a real focus
                // gain, so the focus listener fires and calls showSoftInput.
                if (currentInputMethod != null && currentInputMethod.contains("abk.keyboard/.MyInputMethodService")) {

                    showLongDurationToast("Please Wait............... ", 2000);

                    new Handler().postDelayed(() -> {
                        // Clear the text and request focus again after a delay
                        editText.setText("");
                        editText.clearFocus();
                        editText.postDelayed(() -> {
                            editText.requestFocus();
                        }, 100); // Short delay before requesting focus again
                    }, 10000); // 10 seconds delay

                }

            }
            }
        }

    }



    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume()
    {
        super.onResume();
        // The tutorial picks up here after each return from system settings; with the flag off
        // only the last line of this method runs. Each resume re-checks the steps in order:
        // overlay service, keyboard enabled, keyboard selected.
        SharedPreferences prefs2 = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        comingFromStartTutorial = MyInputMethodService.isTutorialMode;
        System.out.println("RRRTTTTT_UUUNNNN" + comingFromStartTutorial);

        if (comingFromStartTutorial)
        {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();

            boolean enabled = false;

            for (int i = 0; i < mInputMethodProperties.size(); ++i)
            {
                InputMethodInfo imi = mInputMethodProperties.get(i);
                if (imi.getPackageName().equals("abk.keyboard"))
                {
                    enabled = true;
                }
            }



            // Each resume with the service off adds one. The first two (1, 2) show the Step 1
            // prompt and open the accessibility settings 16 s later, and returning from there
            // resumes again, so the third resume reaches 3 and ends the tutorial. The count is
            // also written to MyPrefs and set to 0 there on exit.
            if (!isServiceRunning(ABKAccessibilityService.class))
            {
                //handle until overlay has been enabled for keyboard


                tutorialAttempts = tutorialAttempts + 1;
                SharedPreferences.Editor editor2 = prefs2.edit();
                editor2.putInt("tutorial_attempts", tutorialAttempts);
                editor2.apply();
                if (tutorialAttempts == 3)
                {
                    MyInputMethodService.isTutorialMode = false;
                    editor2.putInt("tutorial_attempts", 0);//reset the attempts
                    editor2.apply();

                    //show a message saying the tutorial has been exited
                    String message = "Exiting tutorial. ABK Screen Overlay not enabled'";
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create();
                    alertDialog.show();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {


                        // After 6 s the activity starts again in a fresh task that replaces this
                        // one; the new instance has no saved state and its attempt count begins
                        // again at 0.
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }, 6000);

                }
                else {
                    // Step 1 prompt: it stays for 16 s, then the accessibility settings open so
                    // the user can turn the overlay service on.
                    String message = "Step 1: Please enable A.B.K Accessibility Overlay from Accessibility. Tap on 'Installed apps' or 'Downloaded apps' and enable ABK Screen Overlay. Do not enable 'ABK Screen Overlay Shortcut'";
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create();
                    alertDialog.show();

                    // Delay dismissal by 16000 milliseconds (16 seconds)
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        alertDialog.dismiss();


                        startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));

                    }, 16000);
                }

            }
            else
            {
                // The overlay runs; with the keyboard enabled the remaining step is selecting it
                // as the default input method.
                if (enabled) {

                    //Enforce switching to keyboard
                    if (!isBrailleKeyboardSelected()) {

                        System.out.println("check switch braille KeybordAAAAAABBBBCCCC");

                        // Same Step 3 layout as in onClickSetupStartTutorial: only Switch stays
                        // usable, with a prompt that closes after 15 s.
                        buttonEnable.setEnabled(false);
                        buttonSetupBluetoothKeyboard.setEnabled(false);
                        buttonSwitch.setEnabled(true);
                        buttonSettings.setEnabled(false);
                        buttonAdvancedOptions.setEnabled(false);
                        buttonHelp.setEnabled(false);
                        editText.setEnabled(false);

                        String message = "Step 3: Please click on the 'Switch to Braille Keyboard' option at the top right corner and then switch to 'Advance Braille Keyboard' from the list";
                        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create();
                        alertDialog.show();

                        // Delay dismissal by 15000 milliseconds (15 seconds)
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            alertDialog.dismiss();

                        }, 15000);

                    } else {

                        // Every step is met; the edit text is refocused after 10 s as in
                        // onClickSetupStartTutorial so the keyboard appears.
                        buttonHelp.requestFocus();
                        String currentInputMethod = Settings.Secure.getString(
                                getContentResolver(),
                                Settings.Secure.DEFAULT_INPUT_METHOD
                        );

                        if (currentInputMethod != null && currentInputMethod.contains("abk.keyboard/.MyInputMethodService")) {

                            showLongDurationToast("Please Wait............... ", 2000);

                            new Handler().postDelayed(() -> {
                                // Clear the text and request focus again after a delay
                                editText.setText("");
                                editText.clearFocus();
                                editText.postDelayed(() -> {
                                    editText.requestFocus();
                                }, 100); // Short delay before requesting focus again
                            }, 10000); // 10 seconds delay
                        }

                    }

                }

                else
                {
                    //Keyboard not enabled
                    if (isServiceRunning(ABKAccessibilityService.class)) {
                        // The overlay runs but the keyboard is not enabled, so only Enable stays
                        // usable and the Step 2 prompt shows for 15 s.
                        buttonEnable.setEnabled(true);
                        buttonSetupBluetoothKeyboard.setEnabled(false);
                        buttonSwitch.setEnabled(false);
                        buttonSettings.setEnabled(false);
                        buttonAdvancedOptions.setEnabled(false);
                        buttonHelp.setEnabled(false);
                        editText.setEnabled(false);

                        if (!enabled) {
                            String message = "Step 2: Please click on the 'Enable Braille Keyboard button' at the top left corner and enable 'Advance Braille Keyboard' option from the keyboard list";
                            AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create();
                            alertDialog.show();

                            // Delay dismissal by 15000 milliseconds (15 seconds)
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> alertDialog.dismiss(), 15000);
                        }
                    }
                    else
                    {
                            // If this second service check finds the overlay stopped, the tutorial
                            // ends without a message: the flag and its local copy are cleared and
                            // the stored attempt count is set to 0.
                            SharedPreferences.Editor editor2 = prefs2.edit();
                            editor2.putInt("tutorial_attempts", 0);
                            editor2.apply();
                            MyInputMethodService.isTutorialMode = false;
                            comingFromStartTutorial = false;
                    }

                }
            }

    }



        isReturningFromAccessibilitySettings = false;
    }


    public void onClickSetupBluetoothKeyboardButton(View v)
    {
        // A null default adapter means the device has no Bluetooth, and the button then does
        // nothing. Request code 0 matches neither branch of onActivityResult, so coming back from
        // the Bluetooth settings only runs onResume.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null)
        {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            int requestCode = 0;
            startActivityForResult(settingsIntent, requestCode);
        }

    }

}
