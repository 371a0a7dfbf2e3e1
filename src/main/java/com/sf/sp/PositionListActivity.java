/*
 * Shows the list of positions as the app's top screen and routes user choices to the other
 * screens. onCreate starts InitTask, which opens the database through getDao off the UI thread and
 * then, on the UI thread, attaches a PositionListFragment to the content area. The fragment
 * reports taps through onPositionSelect, which opens PositionViewActivity. The menu's random entry
 * reads the id list back from that same fragment. The random entry therefore only works after
 * InitTask has attached the fragment.
 */
package com.sf.sp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.airdemon.Myin;
import com.sf.sp.fragments.PositionListFragment;
import com.umeng.analytics.MobclickAgent;

public class PositionListActivity extends SPAbstractActivity implements PositionListFragment.Callbacks {
    private final String TAG = getClass().getSimpleName();
    private PositionListFragment listFragment;
    private InitTask mInitTask;


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // A screen that is gone takes no fragment; a new one runs its own InitTask.
        mInitTask.cancel(false);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
        Log.d(TAG, "onPause");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before the content is set up, so this runs ahead of
        // super.onCreate, which is where the base class applies its theme and action bar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        Myin.All(this);
        Log.d(TAG, "onCreate()");
        // The base class turns the up arrow on for every screen; the list is the top screen, so it
        // is turned back off here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Open the database in the background, then add the list fragment
        mInitTask = new InitTask();
        mInitTask.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_random:
                startRandomActivity();
                break;
            case R.id.menu_settings:
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                break;
        }
        // Handled items still fall through to the superclass, so it also sees every selection.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The whole id array and the index travel together so the pager can swipe through the list.
     * For example, ids {4, 9, 12} with index 1 open position 9, and swiping reaches 4 and 12.
     */
    @Override
    public void onPositionSelect(int[] positionIds, int positionIndex) {
        Intent intent = new Intent(this, PositionViewActivity.class);
        intent.putExtra("positions", positionIds);
        intent.putExtra("positionIndex", positionIndex);
        intent.putExtra("positionId", positionIds[positionIndex]);
        startActivity(intent);
    }

    private void startRandomActivity() {
        Intent intent = new Intent(this, RandomPosition.class);
        // The list fragment is looked up by container id rather than through listFragment. This
        // way it is also found after the fragment manager has restored it and listFragment was
        // never set.
        PositionListFragment fr = (PositionListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Until InitTask has added the fragment this lookup is null, and the menu tap does
        // nothing.
        if (fr != null) {
            intent.putExtra("positions", fr.getPositionIds());
            startActivity(intent);
        }

    }

    private class InitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a worker thread because getDao opens the database and logs a warning when called
         * from the main thread.
         */
        @Override protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "Performing initialization tasks");
            if (getDao() != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override protected void onPreExecute() {
            // Set loader
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override protected void onPostExecute(Boolean result) {
            Log.d(TAG, "Finalizing initialization on UI thread");
            // Hide loader
            setSupportProgressBarIndeterminateVisibility(false);

            if (result) {


                FragmentManager fm = getSupportFragmentManager();

                // If this is the first time the task gets executed then the list fragment
                // will not exist in the fragment manager
                if (fm.findFragmentById(android.R.id.content) == null) {
                    Log.d(TAG, "Fragment not found, loading...");
                    listFragment = new PositionListFragment();
                    // The activity's own extras are passed on, so whatever started this screen
                    // also configures the list. After onSaveInstanceState the fragment is left out
                    // of the saved state, and a restored screen adds it again.
                    listFragment.setArguments(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction().add(android.R.id.content, listFragment, "PositionListFragment").commitAllowingStateLoss();
                } else {
                    Log.d(TAG, "Fragment found");
                }
            } else {
                Toast.makeText(getBaseContext(), "Fatal error while initializing database", Toast.LENGTH_LONG).show();
            }
        }
    }

}
