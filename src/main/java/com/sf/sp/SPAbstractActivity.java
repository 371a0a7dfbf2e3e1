/*
 * Serves as the base for every screen. It sets the theme and standard action bar, provides a
 * lazily opened PositionDbDao, and shows a password lock screen. onPause and onResume report leave
 * and return times to AppActivityCounter, and when enter says so, showUnlockDialog covers the
 * screen until the stored password is typed. The DAO is shared through the synchronized getDao and
 * closeDao, so a background task and the UI thread use one instance. onStop closes it, and the
 * next getDao opens a fresh one.
 */
package com.sf.sp;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.sf.sp.dao.PositionDbDao;
import com.sf.sp.utils.AppActivityCounter;
import com.sf.sp.utils.Static;

public abstract class SPAbstractActivity extends SherlockFragmentActivity implements PositionDbDao.DaoProvider {
    private PositionDbDao dao;
    /**
     * Stays true while the unlock dialog is up, so repeated resumes do not stack more dialogs.
     */
    private boolean mLocked = false;
    private final String TAG = "SPAbstractActivity";

    private Dialog unlockDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates any decor.
        setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }


    /**
     * Up, where the screen shows it and does not handle it itself, goes back to the screen before.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home
                && (getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the time of leaving, which AppActivityCounter.enter compares against on the next
        // resume.
        AppActivityCounter.exit(
                Static.getPreferences(this),
                getResources(),
                SystemClock.elapsedRealtime());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Checking locking time counter");
        // Passes elapsedRealtime, which keeps counting during device sleep.
        if (AppActivityCounter.enter(
                Static.getPreferences(this),
                getResources(),
                SystemClock.elapsedRealtime())) {
            Log.d(TAG, "Locking activity");
            // We need to lock the screen
            showUnlockDialog();

        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Closing here means a screen coming back from the background reopens the database through
        // getDao.
        closeDao();
    }


    public synchronized void closeDao() {
        if (dao != null) {
            this.dao.close();
            this.dao = null;
        }
    }


    @Override
    public synchronized PositionDbDao getDao() {
        if (this.dao == null) {
            this.dao = new PositionDbDao();
            // A positive Static.alternateDbVersion overrides the version from resources.
            this.dao.init(this, (Static.alternateDbVersion > 0) ? Static.alternateDbVersion : getDbVersion());
        }
        // The UI thread is detected by its name, "main"; the call still goes ahead and only a
        // warning is logged.
        if (Thread.currentThread().getName().equals("main")) {
            Log.w(TAG, "Should not call this from UI trhead");
        }
        return this.dao;
    }

    @Override
    protected void onDestroy() {
        // A screen that goes, for example on rotation, takes its unlock dialog with it.
        if (unlockDialog != null) {
            unlockDialog.dismiss();
        }
        super.onDestroy();
    }

    private int getDbVersion() {
        return this.getResources().getInteger(R.integer.dbversion);
    }


    private void showUnlockDialog() {
        if (!mLocked) {
            // Initialize the password
            mLocked = true;
            unlockDialog = new Dialog(SPAbstractActivity.this);
            final String psw = Static.getPreferences(this).getString(getString(R.string.password), "");
            final String psw_hint = Static.getPreferences(this).getString(getString(R.string.passwordHint), "");

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.dialog_screenlock, null);

            unlockDialog.setContentView(layout);
            // Not cancelable, so Back cannot dismiss it; only the correct password can.
            unlockDialog.setCancelable(false);
            unlockDialog.setTitle("Password required");
            layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String psw_temp = ((EditText) layout.findViewById(R.id.password)).getText().toString();
                    // Compares the typed text with the password stored in preferences. On a
                    // mismatch the dialog stays open and the stored hint is shown.
                    if (psw_temp.equals(psw)) {
                        Log.d(TAG, "Password OK, unlocking...");
                        mLocked = false;
                        unlockDialog.dismiss();
                        // Makes sure the screen's content is visible once the lock is lifted.
                        findViewById(android.R.id.content).setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getApplicationContext(), "Password is not correct, your hint is: " + psw_hint, Toast.LENGTH_LONG).show();
                    }
                }
            });
            unlockDialog.show();
            // Window attributes are changed after show. A dim amount of 1.0 blacks out the screen
            // behind the dialog, and windowAnimations 0 turns off its animation.
            WindowManager.LayoutParams lpWindow = unlockDialog.getWindow().getAttributes();
            lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lpWindow.dimAmount = 1.0f;
            lpWindow.windowAnimations = 0;
            unlockDialog.getWindow().setAttributes(lpWindow);
        } else {
            Log.d(TAG, "Application is already locked, probably we got back from backgound, doing nothing");
        }

    }

}
