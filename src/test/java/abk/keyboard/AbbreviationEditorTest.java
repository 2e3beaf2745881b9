package abk.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AbbreviationEditorTest {

    AbbreviationEditorActivity activity;
    SharedPreferences abbreviations;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(AbbreviationEditorActivity.class).setup().get();
        abbreviations = activity.getSharedPreferences("UserAbbreviations", 0);
    }

    private void add(String key, String value) {
        activity.onClickAddButton(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textview_key)).setText(key);
        ((EditText) dialog.findViewById(R.id.textview_value)).setText(value);
        dialog.findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void layout(RecyclerView list) {
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addIgnoresAnEmptyKeyAndRemoveTakesTheCheckedRow() {
        add("", "nothing");
        add("BRB", "be right back");
        add("ty", "thank you");
        assertEquals(2, abbreviations.getAll().size());
        assertEquals("be right back", abbreviations.getString("brb", null));

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        layout(list);
        CheckBox first = (CheckBox) list.getChildAt(0);
        String first_key = first.getText().toString().split("===")[0];
        first.performClick();
        activity.onClickRemoveButton(null);
        ShadowLooper.idleMainLooper();
        assertFalse(abbreviations.contains(first_key));
        assertEquals(1, abbreviations.getAll().size());

        activity.onClickRemoveAllButton(null);
        clickPositive();
        assertTrue(abbreviations.getAll().isEmpty());
    }

    @Test
    public void exportThenImportReplacesTheCheckedConflict() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        add("brb", "be right back");
        add("ty", "thank you");

        activity.onClickExportButton(null);
        AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
        find(export.getWindow().getDecorView(), EditText.class).setText("mine");
        clickPositive();
        assertTrue(new File(documents, "mine.ab").exists());

        abbreviations.edit().putString("brb", "be back soon").remove("ty").commit();
        activity.onClickImportButton(null);
        clickPositive();
        assertEquals("thank you", abbreviations.getString("ty", null));
        assertEquals("be back soon", abbreviations.getString("brb", null));

        Dialog conflicts = ShadowDialog.getLatestDialog();
        conflicts.findViewById(R.id.button_replace_selected).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("be right back", abbreviations.getString("brb", null));
    }
}
