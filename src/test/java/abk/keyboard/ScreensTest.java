/*
 * Opens three settings screens under Robolectric and checks what each shows. These are the map
 * viewer's text, the import and toggling of a user braille table file, and the favourite emoji
 * list. Each test builds its own activity. The table test writes a file into the public documents
 * directory before the import.
 */
package abk.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mapViewerShowsTheShippedMap() {
        MapViewerActivity activity = Robolectric.buildActivity(MapViewerActivity.class).setup().get();
        // the language spinner's selection fills the map spinner, whose selection shows the map
        for (int pass = 0; pass < 2; pass++) {
            activity.getWindow().getDecorView().requestLayout();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        String text = ((EditText) activity.findViewById(R.id.editText_map_viewer)).getText().toString();
        // The shown text is also the failure message, so a failed check prints the whole map.
        assertTrue(text, text.contains("b = 1-2\n"));
    }

    @Test
    public void userTableIsImportedEnabledAndToggled() throws IOException {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        try (FileWriter writer = new FileWriter(new File(documents, "my-table.utb"))) {
            // The file holds a single include line; the test only checks that it is copied byte
            // for byte.
            writer.write("include en-ueb-g1.ctb\n");
        }
        ManageUserLiblouisTablesActivity activity = Robolectric.buildActivity(ManageUserLiblouisTablesActivity.class).setup().get();
        activity.onClickImportButton(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        SharedPreferences tables = activity.getSharedPreferences("UserLiblouisTableList", Context.MODE_PRIVATE);
        // Importing both enables the table under its file name and sets list_updated.
        assertTrue(tables.getBoolean("my-table.utb", false));
        assertTrue(tables.getBoolean("list_updated", false));
        File copied = new File(activity.getDir("", Context.MODE_PRIVATE) + "my-table.utb");
        assertEquals("include en-ueb-g1.ctb\n", new String(Files.readAllBytes(copied.toPath())));

        ListView list = activity.findViewById(R.id.list_user_tables);
        // Clicking the first row switches the table off; the check's default of true keeps a
        // missing key from passing.
        list.performItemClick(null, 0, 0);
        assertFalse(tables.getBoolean("my-table.utb", true));
    }

    @Test
    public void favouriteEmojisAreAddedAndRemoved() {
        ManageFavoriteEmojis activity = Robolectric.buildActivity(ManageFavoriteEmojis.class).setup().get();
        EditText input = activity.findViewById(R.id.edit_text_emoji);
        // Three emoji strings are added one at a time through the input field.
        for (String emoji : new String[]{"\uD83D\uDE00", "\uD83D\uDC4D", "\u2764"}) {
            input.setText(emoji);
            activity.onClickAddButton(null);
        }
        ListView list = activity.findViewById(R.id.list_favorite_emojis);
        // Checks the middle entry and removes it, leaving the first and third in their order.
        list.setItemChecked(1, true);
        activity.onClickRemoveButton(null);
        assertEquals(Arrays.asList("\uD83D\uDE00", "\u2764"), ManageFavoriteEmojis.get_favorite_emojis(activity));
    }
}
