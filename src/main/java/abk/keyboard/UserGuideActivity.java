/*
 * Builds the guide screen in code, with no layout file: one padded TextView holding the guide
 * string, inside a ScrollView so that long text can scroll.
 */
package abk.keyboard;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the user guide, a short text on the app's functions.
 */
public class UserGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView guide = new TextView(this);
        guide.setId(R.id.textview_user_guide);
        // Padding is in pixels, while setTextSize with one argument takes scaled pixels (sp).
        guide.setPadding(32, 32, 32, 32);
        guide.setTextSize(18);
        guide.setText(R.string.user_guide_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(guide);
        setContentView(scroll);
    }
}
