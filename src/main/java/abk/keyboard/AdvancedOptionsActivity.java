/*
 * Settings screen whose handlers each open another screen: the abbreviation editor, the user
 * liblouis table manager, the favourite emoji manager, or an email app to join the forum.
 */
package abk.keyboard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class AdvancedOptionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_options);
    }

    public void onClickAbbreviationEditorButton(View v){
        Intent myIntent = new Intent(this, AbbreviationEditorActivity.class);
        startActivity(myIntent);
    }

    public void onClickJoinForumButton(View v) {
        // A mailto SENDTO intent is offered only to apps that handle email, with the subject taken
        // from resources and an empty body.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "forum+subscribe@lists.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_intent_label_subject_join_abk_by_sending_mail));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        // createChooser lets the user pick the email app each time instead of going to a default.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.email_activity_title_send_email)));
    }

    public void onClickManageUserLiblouisTablesButton(View v) {
        Intent myIntent = new Intent(this, ManageUserLiblouisTablesActivity.class);
        startActivity(myIntent);
    }
    public void onClickManageFavoriteEmojis(View v) {
        Intent myIntent = new Intent(this, ManageFavoriteEmojis.class);
        startActivity(myIntent);
    }
}
