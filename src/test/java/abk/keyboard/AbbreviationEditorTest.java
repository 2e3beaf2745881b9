/*
 * Drives AbbreviationEditorActivity under Robolectric through its button handlers and dialogs,
 * then checks the "UserAbbreviations" preferences behind it. Helpers fill in and confirm the add
 * dialog, lay out a RecyclerView so that it creates rows, and read which of the shown rows are
 * checked. The tests cover adding and removing, checks that survive scrolling, export and import
 * through the public Documents folder, and the conflict list that import shows for keys already
 * stored.
 */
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AbbreviationEditorTest {

    AbbreviationEditorActivity activity;
    SharedPreferences abbreviations;

    @Before
    public void open() {
        // setup() takes the activity all the way to resumed, so its list and handlers are live
        // before each test.
        activity = Robolectric.buildActivity(AbbreviationEditorActivity.class).setup().get();
        abbreviations = activity.getSharedPreferences("UserAbbreviations", 0);
    }

    /**
     * Goes through the same handler as the add button, types the key and value, and presses OK.
     * Idling the main looper runs any posted work, so the preferences are written before the
     * caller checks them.
     */
    private void add(String key, String value) {
        activity.onClickAddButton(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textview_key)).setText(key);
        ((EditText) dialog.findViewById(R.id.textview_value)).setText(value);
        dialog.findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A RecyclerView creates no child rows until it is measured and laid out. A 1000 by 1000 pixel
     * area shows only a screenful of rows, not every row.
     */
    private void layout(RecyclerView list) {
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
    }

    /** Scrolls the list to the position and says whether each shown row is checked. */
    private String shown(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        // Gives one character for each row attached right now, top to bottom: "x" for checked and
        // "-" for unchecked. For example, "x-" means the first shown row is checked and the second
        // is not.
        StringBuilder checks = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            checks.append(((CheckBox) list.getChildAt(i)).isChecked() ? 'x' : '-');
        return checks.toString();
    }

    /**
     * Searches depth first for the first view that is of the given type, starting with the view
     * itself, and returns null if there is none. The tests use it to reach the EditText in a
     * dialog that has no id.
     */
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

    /**
     * Presses the positive button of the latest AlertDialog, then idles the looper so the button's
     * handler finishes.
     */
    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addIgnoresAnEmptyKeyAndRemoveTakesTheCheckedRow() {
        // The empty key must be rejected, which is why only 2 entries remain. "BRB" is then read
        // back as "brb", so keys are stored in lower case.
        add("", "nothing");
        add("BRB", "be right back");
        add("ty", "thank you");
        assertEquals(2, abbreviations.getAll().size());
        assertEquals("be right back", abbreviations.getString("brb", null));

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        layout(list);
        CheckBox first = (CheckBox) list.getChildAt(0);
        // A row's label is the key, then "===", then the value, so the part before "===" is the
        // key.
        String first_key = first.getText().toString().split("===")[0];
        first.performClick();
        activity.onClickRemoveButton(null);
        ShadowLooper.idleMainLooper();
        assertFalse(abbreviations.contains(first_key));
        assertEquals(1, abbreviations.getAll().size());

        // Remove all asks for confirmation first, and the positive button gives it.
        activity.onClickRemoveAllButton(null);
        clickPositive();
        assertTrue(abbreviations.getAll().isEmpty());
    }

    @Test
    public void aCheckedRowStaysMarkedWhenTheListScrolls() {
        // 60 entries are more than fit in 1000 pixels (the next lines check for fewer than 30
        // rows), so scrolling must recycle row views.
        for (int i = 0; i < 60; i++)
            abbreviations.edit().putString("k" + i, "value " + i).commit();
        activity.update_data_set();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        layout(list);
        assertTrue(list.getChildCount() < 30);
        ((CheckBox) list.getChildAt(0)).performClick();
        String marked = activity.mDataset.get(0).key;

        // Scrolling to the end reuses the view of the checked row, yet no row there may show a
        // check; back at the top, only the first row does. The check follows the data, not the
        // view.
        assertFalse(shown(list, 59).contains("x"));
        assertTrue(shown(list, 0).startsWith("x-"));
        // Removal acts on the entry marked in mDataset, not on the rows now on screen.
        activity.onClickRemoveButton(null);
        assertFalse(abbreviations.contains(marked));
        assertEquals(59, abbreviations.getAll().size());
    }

    @Test
    public void exportToAMissingFolderSaysSoAndImportWithNoFileDoesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        add("brb", "be right back");

        // The name typed in the export dialog is taken under Documents with ".ab" added. Because
        // the folder drafts does not exist, the toast reports failure with the path
        // drafts/mine.ab.
        activity.onClickExportButton(null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("drafts/mine");
        clickPositive();
        assertEquals(activity.getString(R.string.message_export_failed, new File(documents, "drafts/mine.ab").getPath()), ShadowToast.getTextOfLatestToast());

        // No mine.ab exists here, so confirming the import leaves the stored abbreviation as it
        // was.
        activity.onClickImportButton(null);
        clickPositive();
        assertEquals("be right back", abbreviations.getString("brb", null));
    }

    @Test
    public void importSkipsLinesWithoutAValueAndConflictRowsKeepTheirChoice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        // The line with no "===" and the line with an empty value must both be skipped. The 60 "k"
        // keys are already stored with "old" values, so each of them becomes a conflict.
        StringBuilder file = new StringBuilder("ty===thank you\nnot an abbreviation\nomw===\n");
        for (int i = 0; i < 60; i++) {
            abbreviations.edit().putString("k" + i, "old " + i).commit();
            file.append("k").append(i).append("===new ").append(i).append("\n");
        }
        Files.write(new File(documents, "mine.ab").toPath(), (file + "\n").getBytes());

        activity.onClickImportButton(null);
        // A key with no conflict, such as ty, is written at once; the conflicting keys go to a
        // second dialog.
        clickPositive();
        assertEquals("thank you", abbreviations.getString("ty", null));
        assertFalse(abbreviations.contains("omw"));

        Dialog conflicts = ShadowDialog.getLatestDialog();
        RecyclerView list = conflicts.findViewById(R.id.recyclerViewConflictedAbbreviation);
        layout(list);
        ((CheckBox) list.getChildAt(0)).performClick();
        assertFalse(shown(list, 59).contains("-"));
        assertTrue(shown(list, 0).startsWith("-x"));
        conflicts.findViewById(R.id.button_replace_selected).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("old 0", abbreviations.getString("k0", null));
        assertEquals("new 59", abbreviations.getString("k59", null));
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

        // Changing brb makes it a conflict on import, and removing ty makes ty a plain addition.
        abbreviations.edit().putString("brb", "be back soon").remove("ty").commit();
        activity.onClickImportButton(null);
        clickPositive();
        assertEquals("thank you", abbreviations.getString("ty", null));
        assertEquals("be back soon", abbreviations.getString("brb", null));

        Dialog conflicts = ShadowDialog.getLatestDialog();
        // Pressing replace with every row left checked puts the file's value back for brb.
        conflicts.findViewById(R.id.button_replace_selected).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("be right back", abbreviations.getString("brb", null));
    }
}
