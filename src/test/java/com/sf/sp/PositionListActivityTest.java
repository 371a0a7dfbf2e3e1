/*
 * Opens the position list under Robolectric and, after settle(), checks that the grid names all
 * eight positions in name order and that its first cell shows an image.
 */
package com.sf.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PositionListActivityTest extends AppTestBase {

    @Test
    public void startShowsEveryPositionSortedByNameWithItsImage() {
        PositionListActivity activity = Robolectric.setupActivity(PositionListActivity.class);
        settle();

        System.out.println("The grid shows: " + gridNames(activity));
        assertEquals(Arrays.asList("Anchor", "Bridge", "Canyon", "Dune", "Harbor", "Lantern", "Meadow", "Orchard"),
                gridNames(activity));
        GridView grid = (GridView) activity.findViewById(android.R.id.list);
        // A null recycled view makes the adapter build the first cell afresh, independent of the
        // grid's own layout pass.
        ImageView icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon);
        assertNotNull(icon.getDrawable());
    }
}
