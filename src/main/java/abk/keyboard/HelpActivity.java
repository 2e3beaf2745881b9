/*
 * Shows the help screen, whose four buttons start the tutorial, open a tutorial video page, open
 * the user guide screen or open a community chat page. The tutorial button sets the shared
 * MyInputMethodService.isTutorialMode flag, shows a notice for 3 seconds and then finishes with
 * RESULT_OK and a start_tutorial extra, which the launching activity reads to begin the tutorial.
 */
package abk.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

    private Button buttonTutorial;
    private Button buttonVideoTutorial;
    private Button buttonUserGuide;
    private Button buttonJoinTelegram;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        buttonTutorial = findViewById(R.id.buttonTutorial);
        buttonVideoTutorial = findViewById(R.id.buttonVideoTutorial);
        buttonUserGuide = findViewById(R.id.buttonUserGuide);
        buttonJoinTelegram = findViewById(R.id.buttonJoinTelegram);

        buttonTutorial.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {onClickTutorialButton(v);}
        });

        buttonVideoTutorial.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {onClickVideoTutorialButton(v);}
        });

        buttonUserGuide.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {onClickUserGuideButton(v);}
        });

        buttonJoinTelegram.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {onClickJoinTelegramButton(v);}
        });

    }

    public void onClickTutorialButton(View v)
    {
        // The flag is set before finishing so the caller already sees tutorial mode on when it
        // receives the result and resumes.
        MyInputMethodService.isTutorialMode = true;
        Intent data = new Intent();
        data.putExtra("start_tutorial", true);

        String message = "The steps are intentionally slow to help with understanding.";
        // Not cancelable, so back or an outside tap cannot close the notice; only the delayed task
        // below does.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create();
        alertDialog.show();

        // Delay dismissal by 3000 milliseconds (3 seconds)
        Handler handler = new Handler(Looper.getMainLooper());
        // After 3000 ms the notice is dismissed before finish so the dialog does not outlive the
        // activity, and the result is set before finish so the caller receives it.
        handler.postDelayed(() -> {
                alertDialog.dismiss();
                setResult(Activity.RESULT_OK, data);
                finish();
        }, 3000);
    }

    public void onClickVideoTutorialButton(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/tutorials")));
    }

    public void onClickUserGuideButton(View v)
    {
        startActivity(new Intent(HelpActivity.this, UserGuideActivity.class));
    }

    public void onClickJoinTelegramButton(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/community")));
    }

}
