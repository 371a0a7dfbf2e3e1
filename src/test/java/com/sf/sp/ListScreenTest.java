/*
 * Drives PositionListActivity through its tag and sort dialogs, lifecycle changes and the screens
 * it opens, and checks the grid's names through gridNames. The test data has eight positions, and
 * the unfiltered order by name is the ids 2, 4, 5, 8, 6, 3, 1, 7. The helpers open a dialog from
 * the menu, click an item, press a button and call settle(), so each assertion sees the reloaded
 * grid.
 */
package com.sf.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sf.sp.adapters.PositionListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest extends AppTestBase {
    /**
     * Item indexes in the tag dialog, whose items are Favorites, Beginner, Advanced and Relaxed in
     * that order.
     */
    private static final int FAVORITES = 0, BEGINNER = 1;

    private ActivityController<PositionListActivity> controller;

    private PositionListActivity start() {
        // The controller is kept in a field so a test can pause, restart or recreate the same
        // activity.
        controller = Robolectric.buildActivity(PositionListActivity.class).setup();
        settle();
        return controller.get();
    }

    private AlertDialog openDialog(PositionListActivity activity, int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        // Reads the latest shown dialog, so the menu click must show the dialog at once, without
        // waiting for the looper.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    private void filterBy(PositionListActivity activity, int tagIndex) {
        AlertDialog dialog = openDialog(activity, R.id.menu_tags);
        shadowOf(dialog).clickOnItem(tagIndex);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private void sortBy(PositionListActivity activity, int orderIndex) {
        AlertDialog dialog = openDialog(activity, R.id.menu_sort);
        shadowOf(dialog).clickOnItem(orderIndex);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static TextView label(PositionListActivity activity) {
        return (TextView) activity.findViewById(R.id.filterStatus);
    }

    @Test
    public void tagFilterShowsTaggedPositionsAndClearShowsAll() {
        PositionListActivity activity = start();
        AlertDialog dialog = openDialog(activity, R.id.menu_tags);
        // Maps the items through String::valueOf because getItems returns CharSequences.
        assertEquals(Arrays.asList("Favorites", "Beginner", "Advanced", "Relaxed"),
                Arrays.asList(shadowOf(dialog).getItems()).stream().map(String::valueOf).toList());
        shadowOf(dialog).clickOnItem(BEGINNER);
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        // Only the three Beginner positions remain, and the label above the grid names the tag.
        assertEquals(Arrays.asList("Anchor", "Bridge", "Meadow"), gridNames(activity));
        assertEquals(View.VISIBLE, label(activity).getVisibility());
        assertEquals("Tags: Beginner", label(activity).getText().toString());

        // The negative button clears the filter: all eight positions come back and the label is
        // hidden.
        press(openDialog(activity, R.id.menu_tags), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(8, gridNames(activity).size());
        assertEquals(View.GONE, label(activity).getVisibility());
    }

    @Test
    public void filterMatchingNothingShowsToast() {
        PositionListActivity activity = start();
        filterBy(activity, FAVORITES);
        // No test position carries Favorites, so the result is empty and a toast explains it.
        assertEquals("Could not find any positions with a given filter", ShadowToast.getTextOfLatestToast());

        AlertDialog dialog = openDialog(activity, R.id.menu_tags);
        // Starts the same empty query again, then removes the fragment after the background work
        // has run but before its result reaches the main thread. The toast count must stay at one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().remove(fm.findFragmentById(android.R.id.content)).commit();
        fm.executePendingTransactions();
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void leavingWhileTheDatabaseOpensLeavesTheNextStartWhole() {
        controller = Robolectric.buildActivity(PositionListActivity.class).setup();
        // Stops the activity right after setup, with its state saved, so the background load
        // finishes while the activity is stopped; after the restart the grid must still hold all
        // eight positions.
        controller.pause().saveInstanceState(new Bundle()).stop();
        settle();
        controller.restart().start().resume();
        settle();
        assertEquals(8, gridNames(controller.get()).size());

        controller = Robolectric.buildActivity(PositionListActivity.class).setup();
        // Calling recreate() before settle() destroys the activity while its first load is still
        // queued; the new instance must still show all eight positions.
        PositionListActivity activity = controller.recreate().get();
        settle();
        assertEquals(8, gridNames(activity).size());
    }

    @Test
    public void sortByCounterPutsMostCountedFirst() {
        PositionListActivity activity = start();
        // Counters of 5 on id 3 and 2 on id 8 put those two first in the counter order; the test
        // asserts them as Lantern, then Dune.
        activity.getDao().setCounter(3, 5);
        activity.getDao().setCounter(8, 2);
        AlertDialog dialog = openDialog(activity, R.id.menu_sort);
        assertEquals(Arrays.asList("Name", "Counter"),
                Arrays.asList(shadowOf(dialog).getItems()).stream().map(String::valueOf).toList());
        GridView grid = (GridView) activity.findViewById(android.R.id.list);
        // Keeps the cursor of the name order so the test can check that switching the sort closes
        // the replaced cursor.
        Cursor byName = ((PositionListAdapter) grid.getAdapter()).getCursor();
        shadowOf(dialog).clickOnItem(1);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(byName.isClosed());
        assertEquals(Arrays.asList("Lantern", "Dune"), gridNames(activity).subList(0, 2));

        sortBy(activity, 0);
        // Sorting by name again puts Anchor back first.
        assertEquals("Anchor", gridNames(activity).get(0));
    }

    @Test
    public void filterAndSortSurvivePauseAndRestart() {
        PositionListActivity activity = start();
        activity.getDao().setCounter(4, 7);
        activity.getDao().setCounter(1, 3);
        filterBy(activity, BEGINNER);
        sortBy(activity, 1);
        // Bridge, Meadow, Anchor is the counter order of the Beginner positions. It must survive a
        // pause and resume and a full recreate, and the recreate must also restore the tag label.
        assertEquals(Arrays.asList("Bridge", "Meadow", "Anchor"), gridNames(activity));

        controller.pause().resume();
        settle();
        assertEquals(Arrays.asList("Bridge", "Meadow", "Anchor"), gridNames(activity));

        activity = controller.recreate().get();
        settle();
        assertEquals(Arrays.asList("Bridge", "Meadow", "Anchor"), gridNames(activity));
        assertEquals("Tags: Beginner", label(activity).getText().toString());
    }

    @Test
    public void tapOpensPositionAndSwipingFollowsTheGridOrder() {
        PositionListActivity list = start();
        GridView grid = (GridView) list.findViewById(android.R.id.list);
        // Tapping the second cell opens position 4 and passes the grid's whole id order, so the
        // view screen can page through it.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PositionViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("positionId", 0));
        assertTrue(Arrays.equals(new int[] {2, 4, 5, 8, 6, 3, 1, 7}, intent.getIntArrayExtra("positions")));

        PositionViewActivity view = Robolectric.buildActivity(PositionViewActivity.class, intent).setup().get();
        settle();
        View page = view.getCurrentViewFragment().getView();
        // A positive height shows that the page was laid out, not just created.
        assertTrue(page.getHeight() > 0);
        assertEquals("Bridge", ((TextView) page.findViewById(R.id.position_title)).getText().toString());
        assertEquals("Bridge is a placeholder position.",
                ((TextView) page.findViewById(R.id.position_description)).getText().toString().trim());
        assertNotNull(((ImageView) page.findViewById(R.id.posImage)).getDrawable());

        ((ViewPager) view.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        // Page 2 of the passed order is id 5, asserted as Canyon.
        assertEquals("Canyon", ((TextView) view.getCurrentViewFragment().getView()
                .findViewById(R.id.position_title)).getText().toString());

        shadowOf(view).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(view).getNextStartedActivity();
        assertEquals(PositionListActivity.class.getName(), up.getComponent().getClassName());
        // Up starts the list with FLAG_ACTIVITY_CLEAR_TOP, which returns to an existing list
        // instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void randomLoopsGridImagesAndTapOpensTheChosenPosition() {
        PositionListActivity list = start();
        shadowOf(list).clickMenuItem(R.id.menu_random);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RandomPosition.class.getName(), intent.getComponent().getClassName());
        int[] ids = intent.getIntArrayExtra("positions");
        assertTrue(Arrays.equals(new int[] {2, 4, 5, 8, 6, 3, 1, 7}, ids));

        ActivityController<RandomPosition> random = Robolectric.buildActivity(RandomPosition.class, intent).setup();
        // Window focus is given before the checks that the animation is running.
        random.windowFocusChanged(true);
        ImageView image = (ImageView) random.get().findViewById(R.id.posImage);
        AnimationDrawable animation = (AnimationDrawable) image.getBackground();
        // One frame for each grid position, and the animation loops instead of playing once.
        assertEquals(8, animation.getNumberOfFrames());
        assertFalse(animation.isOneShot());
        assertTrue(animation.isRunning());

        image.performClick();
        Intent open = shadowOf(random.get()).getNextStartedActivity();
        assertEquals(PositionViewActivity.class.getName(), open.getComponent().getClassName());
        int index = open.getIntExtra("positionIndex", -1);
        // Whichever frame is chosen, the opened id must be the one at the passed index of the grid
        // order.
        assertEquals(ids[index], open.getIntExtra("positionId", 0));
    }
}
