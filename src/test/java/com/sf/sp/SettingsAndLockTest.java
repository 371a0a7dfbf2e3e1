/*
 * Tests the settings screen and the password lock under Robolectric, reading preferences from
 * Static.getPreferences with keys taken from string resources. One test reaches SettingsActivity
 * through the list menu and sets locking, password and hint. Another drives the activity lifecycle
 * while advancing the system clock, so that the lock dialog appears only after a long absence. A
 * third calls AppActivityCounter.exit and enter with explicit times to pin the boundary.
 */
package com.sf.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.sf.sp.utils.AppActivityCounter;
import com.sf.sp.utils.Static;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndLockTest extends AppTestBase {

    private SharedPreferences prefs() {
        return Static.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Preference keys are string resources, so this gives the stored key name for a resource id.
     */
    private String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void settingsScreenStoresLockingPasswordAndHint() {
        PositionListActivity list = Robolectric.setupActivity(PositionListActivity.class);
        settle();
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        // The menu click only records an intent; that intent is then used to build
        // SettingsActivity here.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView rows = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Clicking the first row is expected to switch lockingEnabled on, as the assertions below
        // check.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ((EditTextPreference) fragment.findPreference(key(R.string.password))).setText("secret");
        ((EditTextPreference) fragment.findPreference(key(R.string.passwordHint))).setText("a colour");

        assertTrue(prefs().getBoolean(key(R.string.lockingEnabled), false));
        assertEquals("secret", prefs().getString(key(R.string.password), null));
        assertEquals("a colour", prefs().getString(key(R.string.passwordHint), null));

        // Home leaves the list open but finishes the settings screen.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertFalse(list.isFinishing());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void comingBackLateAsksForThePasswordUntilItIsRight() {
        prefs().edit().putBoolean(key(R.string.lockingEnabled), true).putString(key(R.string.password), "secret")
                .putString(key(R.string.passwordHint), "a colour").commit();
        ActivityController<PositionListActivity> controller = Robolectric.buildActivity(PositionListActivity.class).setup();
        settle();
        // Locking is on before the activity starts, yet the first start shows no lock dialog.
        assertNull(ShadowDialog.getLatestDialog());

        controller.pause().stop();
        // Being away 1000 ms brings no lock; the test takes lockTimeMs to be at least that long.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        controller.restart().start().resume();
        assertNull(ShadowDialog.getLatestDialog());

        controller.pause().stop();
        // Being away one millisecond longer than lockTimeMs brings up the lock dialog on return.
        ShadowSystemClock.advanceBy(Duration.ofMillis(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.lockTimeMs) + 1));
        controller.restart().start().resume();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());

        ((EditText) lock.findViewById(R.id.password)).setText("wrong");
        // A wrong password keeps the dialog open and shows the stored hint in a toast.
        lock.findViewById(R.id.ok).performClick();
        assertEquals("Password is not correct, your hint is: a colour", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShowing());

        ((EditText) lock.findViewById(R.id.password)).setText("secret");
        lock.findViewById(R.id.ok).performClick();
        assertFalse(lock.isShowing());
    }

    @Test
    public void lockDecidesOnLockingAndStrictlyMoreThanTheLockTime() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int lockTime = res.getInteger(R.integer.lockTimeMs);
        // With the exit recorded at 5000 and locking still off, enter returns false even lockTime
        // + 1 ms later.
        AppActivityCounter.exit(prefs(), res, 5000);
        assertFalse(AppActivityCounter.enter(prefs(), res, 5000 + lockTime + 1));

        prefs().edit().putBoolean(key(R.string.lockingEnabled), true).commit();
        // With locking on, returning exactly lockTime after the exit does not lock and one ms more
        // does; for this to hold, the earlier enter calls must not move the stored exit time.
        assertFalse(AppActivityCounter.enter(prefs(), res, 5000 + lockTime));
        assertTrue(AppActivityCounter.enter(prefs(), res, 5000 + lockTime + 1));
    }
}
