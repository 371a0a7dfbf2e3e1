/*
 * Drives the position view screen under Robolectric, opened before each test on position 4, the
 * middle of ids 2, 4, 5. Each test checks both what the screen shows and what the activity's DAO
 * stores: the counter, tags including a new one, the shared JPEG, and an ad log free of errors.
 */
package com.sf.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.sf.sp.dao.PositionDbDao;
import com.sf.sp.entities.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionScreenTest extends AppTestBase {
    private PositionViewActivity activity;

    @Before
    public void openBridge() {
        Intent intent = new Intent().putExtra("positions", new int[] {2, 4, 5}).putExtra("positionIndex", 1)
                .putExtra("positionId", 4);
        activity = Robolectric.buildActivity(PositionViewActivity.class, intent).setup().get();
        settle();
    }

    /**
     * Relies on onPrepareOptionsMenu adding and titling menu_counter in the given menu; a fresh
     * MenuBuilder reads the current count on each call.
     */
    private String counterTitle() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_counter).getTitle().toString();
    }

    /**
     * After the menu click and settle(), the newest AlertDialog is the tags dialog just opened.
     */
    private AlertDialog tagsDialog() {
        shadowOf(activity).clickMenuItem(R.id.menu_tags);
        settle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<String> positionTagNames(PositionDbDao dao) {
        List<String> names = new ArrayList<>();
        for (Tag tag : dao.getPositionTags(4)) {
            names.add(tag.name);
        }
        return names;
    }

    @Test
    public void counterIncrementsResetsAndIsStored() {
        // Position 4 starts at 0 in the fresh database; two increment clicks must show "2" and
        // store 2, and reset must bring both back to 0.
        assertEquals("0", counterTitle());
        shadowOf(activity).clickMenuItem(R.id.menu_counterIncrement);
        shadowOf(activity).clickMenuItem(R.id.menu_counterIncrement);
        assertEquals("2", counterTitle());
        assertEquals(2, activity.getDao().getPosition(4).counter);

        shadowOf(activity).clickMenuItem(R.id.menu_counterReset);
        assertEquals("0", counterTitle());
        assertEquals(0, activity.getDao().getPosition(4).counter);
    }

    @Test
    public void tagsDialogTagsUntagsAndCreatesTags() {
        PositionDbDao dao = activity.getDao();
        AlertDialog dialog = tagsDialog();
        // Item 0 is Favorites, whose tag id is 1, so checking it tags position 4 at once, before
        // any button is pressed.
        assertEquals("Favorites", String.valueOf(shadowOf(dialog).getItems()[0]));
        shadowOf(dialog).clickOnItem(0);
        assertTrue(dao.isTagged(4, 1));

        // The positive button opens a second dialog for a new tag name; while the name is empty, a
        // toast is shown and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog newTag = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        newTag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Please type in tag name first", ShadowToast.getTextOfLatestToast());
        assertTrue(newTag.isShowing());
        ((EditText) shadowOf(newTag).getView()).setText("Mine");
        // Once named, the tag is created and put on position 4 after Favorites, and the dialog
        // closes.
        newTag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(newTag.isShowing());
        assertEquals(List.of("Favorites", "Mine"), positionTagNames(dao));

        // Reopened, the dialog shows both tags checked; unchecking both removes them from position
        // 4, and only one user tag remains.
        dialog = tagsDialog();
        assertTrue(dialog.getListView().isItemChecked(0) && dialog.getListView().isItemChecked(1));
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(0);
        assertEquals(List.of(), positionTagNames(dao));
        assertEquals(1, dao.getUserTags().size());
    }

    @Test
    public void shareWritesJpegOfTheScreenAndSendsIt() throws IOException {
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The image is written as share.jpg in the app's cache directory and sent as the stream
        // extra.
        assertEquals(new File(com.sf.sp.dao.Cache.getCacheDirPath(activity), "share.jpg"), shared);
        try (FileInputStream in = new FileInputStream(shared)) {
            // Every JPEG file starts with the bytes 0xFF 0xD8, so this checks the format, not just
            // that a file exists.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void adsRunOnTheAdViewWithoutError() {
        assertTrue(activity.getResources().getBoolean(R.bool.adds));
        // With ads enabled, no log entry under the activity's tag may be at ERROR level or above.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PositionViewActivity")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }
}
