/*
 * Tests PositionDbDao under Robolectric against its bundled database, opened fresh at version 200
 * before each test. The tests cover tag filters, counter rows, removal of custom tags, and an
 * upgrade to version 201.
 */
package com.sf.sp.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sf.sp.entities.QueryOptions;
import com.sf.sp.entities.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionDbDaoTest {
    private PositionDbDao dao;

    @Before
    public void openDatabase() {
        dao = new PositionDbDao();
        dao.init(RuntimeEnvironment.getApplication(), 200);
    }

    /**
     * Collects column 0 of each row and sorts the ids, so the checks do not depend on the cursor's
     * order.
     */
    private List<Integer> ids(QueryOptions options) {
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = dao.getPositionsCursor(options);
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        ids.sort(null);
        return ids;
    }

    private List<String> userTagNames() {
        List<String> names = new ArrayList<>();
        for (Tag tag : dao.getUserTags()) {
            names.add(tag.name);
        }
        return names;
    }

    @Test
    public void selectedDefaultAndUserTagsMatchAnyAndUntriedNarrowsThem() {
        int mine = dao.createTag("Mine");
        dao.setTag(6, mine);
        QueryOptions options = new QueryOptions();
        options.tags = Arrays.asList(new Tag(2, "Advanced", true, false), new Tag(mine, "Mine", true, true),
                new Tag(1, "Beginner", false, false));
        // Advanced and Mine have true as the third argument and Beginner false; the result
        // includes 6, the position just tagged Mine.
        assertEquals(Arrays.asList(3, 5, 6), ids(options));

        // A counter of 1 marks position 5 as tried, so showOnlyUntried drops it from the same tag
        // query.
        dao.setCounter(5, 1);
        options.showOnlyUntried = true;
        assertEquals(Arrays.asList(3, 6), ids(options));
    }

    @Test
    public void counterRowIsInsertedWhenMissingAndUpdatedAfter() {
        // Position 7 has no counter row yet, so the first call inserts one and the second updates
        // it.
        dao.setCounter(7, 3);
        assertEquals(3, dao.getPosition(7).counter);
        dao.setCounter(7, 4);
        assertEquals(4, dao.getPosition(7).counter);

        // Resetting a position with no counter row reads back 0, as does resetting after a stored
        // 9.
        dao.counterReset(2);
        assertEquals(0, dao.getPosition(2).counter);
        dao.setCounter(2, 9);
        dao.counterReset(2);
        assertEquals(0, dao.getPosition(2).counter);
    }

    @Test
    public void customTagGoesWithItsLastUseButFavoritesStays() {
        int mine = dao.createTag("Mine");
        // Tagging 3 twice still counts once, so two positions carry the tag.
        dao.setTag(3, mine);
        dao.setTag(3, mine);
        dao.setTag(4, mine);
        assertEquals(2, dao.getTaggedCount(mine));

        // The tag survives while position 4 still carries it, and is removed once its last use
        // goes.
        dao.deleteTag(3, mine);
        assertFalse(dao.isTagged(3, mine));
        assertTrue(userTagNames().contains("Mine"));
        dao.deleteTag(4, mine);
        assertFalse(userTagNames().contains("Mine"));

        // Favorites, tag id 1, stays a user tag even after its last use is removed.
        dao.setTag(3, 1);
        assertEquals("Favorites", dao.getPositionTags(3).get(0).name);
        dao.deleteTag(3, 1);
        assertEquals(Arrays.asList("Favorites"), userTagNames());
    }

    @Test
    public void upgradeOpensTheNewBundledDatabaseAndKeepsTheUserOne() {
        Context context = RuntimeEnvironment.getApplication();
        String path = context.getDatabasePath(DbHelper.DB_NAME_RELEASE).getPath();
        dao.setCounter(1, 5);
        SQLiteDatabase installed = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Renaming position 1 directly in the installed file shows whether the upgrade replaces
        // it: after init at 201 the bundled name Meadow is back, while the counter of 5 set
        // through the DAO survives.
        installed.execSQL("UPDATE sp_positions SET name = 'Old' WHERE _id = 1");
        installed.close();
        dao.close();

        dao = new PositionDbDao();
        dao.init(context, 201);
        assertEquals("Meadow", dao.getPosition(1).name);
        assertEquals(5, dao.getPosition(1).counter);
        dao.close();
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        // The upgraded file records version 201.
        assertEquals(201, upgraded.getVersion());
        upgraded.close();
    }
}
