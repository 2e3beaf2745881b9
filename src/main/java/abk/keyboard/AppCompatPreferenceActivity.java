package abk.keyboard;

import android.preference.PreferenceActivity;

/**
 * Base of SettingsActivity: a PreferenceActivity, whose preference tree SettingsActivity builds.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
}
