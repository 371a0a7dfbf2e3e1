/*
 * Shows positions from the DAO as a grid of square tiles, filtered by tags the user checks and
 * sorted by the order the user picks, and reports a tap to the host activity together with the ids
 * of every row in grid order. onCreate restores or creates the query options, onCreateView sizes
 * the grid, and each onResume calls loadList, which updates the filter label and starts
 * LoadListItemsTask to build a cursor-backed adapter off the UI thread and swap it in on the UI
 * thread. The filter helper is built lazily and re-initialized once after each pause through
 * mFlagResetFilter. Applying a ratings sort may first start UpdateRatingsTask when the stored
 * ratings are older than the update period, and tile images come from an ImageLoader created on
 * the first image request.
 */
package com.sf.sp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.sf.sp.R;
import com.sf.sp.adapters.PositionListAdapter;
import com.sf.sp.dao.DbHelper;
import com.sf.sp.entities.QueryOptions;
import com.sf.sp.entities.SortBy;
import com.sf.sp.entities.Tag;
import com.sf.sp.utils.PositionFilterHelper;
import com.sf.sp.utils.Static;
import com.sf.sp.utils.Webservice;
import com.sf.sp.utils.image.ImageCache;
import com.sf.sp.utils.image.ImageLoader;

import java.util.List;

public class PositionListFragment extends SPAbstractFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "PositionListFragment";

    private PositionFilterHelper mFilterHelper; // Current filter object
    private Callbacks mCallbacks; // Activity that sets how things should communicate
    private ImageLoader mImageLoader;// Image loading helper
    private GridView mListView;

    /**
     * Restored from the saved bundle under "queryOptions" or created with NAME sorting in
     * onCreate; the sort dialog writes its sorting and LoadListItemsTask writes its tags right
     * before each query.
     */
    private QueryOptions mQueryOptions; // Search options for positions
    /**
     * Pixel width of one grid column, set by setGridProperties and handed to every new adapter.
     */
    private int mListItemSize; // A size of the list item side

    /**
     * Set in onPause and consumed by the next getFilter call.
     */
    private boolean mFlagResetFilter; // a flag telling if we should reset filter object (on resume or on reload event)
    /**
     * Set only by updateAllRatings and cleared when UpdateRatingsTask finishes.
     */
    private Dialog mProgressDialog;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onPositionSelect(int[] listIds, int selectedPosition);

    }

    /**
     * Adapter callback handler that will callback requests for loading images
     */
    private PositionListAdapter.Callback listAdapterCallbackHandler = new PositionListAdapter.Callback() {

        @Override
        public void loadImage(int positionId, ImageView iView) {

            // The loader is created once, sized from the first image view that asks; its layout
            // width is read as dp and converted to pixels, e.g. 150 at density 2.0 gives 300, and
            // every later tile reuses that size.
            if (mImageLoader == null) {
                // Make is squared
                int pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        iView.getLayoutParams().width, getResources().getDisplayMetrics());
                initializeImageLoader(pixelSize);
            }
            mImageLoader.loadImage(String.valueOf(positionId), iView);
        }
    };

    public PositionListFragment() {
    }

    /**
     * On the first call the helper is created, and if query options exist, which onCreate normally
     * ensures, their tags are copied in before init(dao, true), so tags restored from saved state
     * carry over; otherwise init(dao, false) is used. Later calls re-run init(dao, true) once
     * after each pause and then return the same helper.
     */
    public PositionFilterHelper getFilter() {
        if (mFilterHelper == null) {
            Log.d(TAG, "Initializing filter helper");
            mFilterHelper = new PositionFilterHelper();
            if (mQueryOptions != null) {
                mFilterHelper.tags = mQueryOptions.tags;
                mFilterHelper.init(getDao(), true);
            } else {
                mFilterHelper.init(getDao(), false);
            }
        } else if (mFlagResetFilter) {
            mFilterHelper.init(getDao(), true);
            mFlagResetFilter = false;
        }
        return mFilterHelper;
    }

    /**
     * Returns ids of all position ids according to a current sorting order
     */
    public int[] getPositionIds() {

        // Expects the grid to already hold a PositionListAdapter from LoadListItemsTask.
        PositionListAdapter listAdapter = ((PositionListAdapter) mListView.getAdapter());
        Cursor c = listAdapter.getCursor();
        int[] positionIds = new int[c.getCount()];
        // Walks the cursor row by row so the array follows the grid's current sort order; it moves
        // the shared cursor's position, and an empty cursor gives an empty array.
        for (int i = 0; i < positionIds.length; i++) {
            c.moveToPosition(i);
            positionIds[i] = c.getInt(DbHelper.idxPL_ID);
        }
        return positionIds;
    }

    public QueryOptions getQueryOptions() {
        return mQueryOptions;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated()");
    }

    // ************************************************************************************************************
    // *************************************************** Lifecycle
    // *****************************************************
    // ************************************************************************************************************

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach()");
        // The host activity must implement Callbacks, otherwise this cast throws a
        // ClassCastException.
        mCallbacks = (Callbacks) activity;
        // Lets the menu items handled in onOptionsItemSelected reach this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // Restores the query options written by onSaveInstanceState, so sorting and tags survive
        // recreation.
        if (savedInstanceState != null) {

            mQueryOptions = savedInstanceState.getParcelable("queryOptions");
            Log.d(TAG, "Found save query options:" + mQueryOptions);
        } else {
            Log.d(TAG, "Instance was not saved");
            mQueryOptions = new QueryOptions();
            mQueryOptions.sorting = SortBy.NAME;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Setup position grid
        View v = inflater.inflate(R.layout.fragment_positionlist, container, false);
        // The grid uses the list id from the layout, and the empty view is shown while it has no
        // rows.
        mListView = (GridView) v.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(v.findViewById(android.R.id.empty));
        setGridProperties(mListView);
        return v;
    }

    // ************************************************************************************************************
    // *************************************************** Events
    // ***********************************************************
    // ************************************************************************************************************

    /**
     * Sets column number and column cell size for smartphones, small or large tablets
     */
    private void setGridProperties(GridView gridView) {
        // Calculating column size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Columns depend on orientation and width in dp: in landscape, 600dp or more gives 3,
        // otherwise 2; in portrait, 600dp or more gives 2, otherwise 1.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        float densityFactor = getResources().getDisplayMetrics().density;
        int screenWidthDp = (int) (screenWidth / densityFactor);

        Log.d(TAG, "Screen width:" + screenWidth + " Height:" + screenHeight + " Density:" + densityFactor);
        boolean isScreenLandscape = screenWidth > screenHeight;
        int numberOfelements;

        if (isScreenLandscape) {
            if (screenWidthDp >= 600)
                numberOfelements = 3;
            else
                numberOfelements = 2;
        } else {
            if (screenWidthDp >= 600)
                numberOfelements = 2;
            else
                numberOfelements = 1;
        }
        // Each column is the pixel width split by the column count, minus 10 px per column. For
        // example, 1080 px portrait at density 3 is 360dp, so 1 column of 1080 - 10 = 1070 px;
        // 1280 x 800 landscape at density 1 gives 3 columns of 426 - 30 = 396 px.
        mListItemSize = (screenWidth / numberOfelements) - (numberOfelements * 10);
        gridView.setColumnWidth(mListItemSize);
        gridView.setNumColumns(numberOfelements);
        Log.d(TAG, "Calculated item side: " + mListItemSize + " numberOfElements:" + numberOfelements);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Clicked on position:" + position);
        // Sends the ids of all rows in grid order and the tapped index, so the host can move
        // through the same ordered list.
        mCallbacks.onPositionSelect(getPositionIds(), position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The tags item opens the filter dialog and the sort item opens the sort dialog; every
        // item is still passed to the superclass.
        switch (item.getItemId()) {
        case R.id.menu_tags:
            showFilterDialog();
            break;
        case R.id.menu_sort:
            showSortDialog();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Makes the getFilter call that loadList makes from onResume re-initialize the helper.
        mFlagResetFilter = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, including the first one after onCreateView.
        loadList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "OnSaveInstanceState");
        // Saved under the same key that onCreate reads back.
        if (mQueryOptions != null) {
            Log.d(TAG, "Saving instance variables...");
            outState.putParcelable("queryOptions", mQueryOptions);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Joins the tags' presentation strings after a "Tags: " prefix, e.g. two tags A and B give
     * "Tags: A, B"; an empty list gives just "Tags: ".
     */
    private String generateFilterStatus(List<Tag> selectedTags) {
        StringBuilder sb = new StringBuilder("Tags: ");
        boolean isFirst = true;
        for (Tag tag : selectedTags) {
            if (isFirst)
                isFirst = false;
            else
                sb.append(", ");

            sb.append(tag.presentation);

        }
        return sb.toString();
    }

    // ************************************************************************************************************
    // ************************************************** Aux methods
    // ******************************************************
    // ************************************************************************************************************

    /**
     * Initialize image loading helper and set it's given cache size to 10% if available Ram
     */
    private void initializeImageLoader(int size) {
        // The cache is named "gridimages", keeps 10% of the memory class in memory and stores PNGs
        // on disk up to 30 MB (31,457,280 bytes).
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "gridimages");
        // Set cache size to be 10% of a memory class
        cacheParams.setMemCacheSizePercent(getActivity(), 0.1f);
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.diskCacheSize = 1024 * 1024 * 30; // 30Mb

        // Create and initialize loader helper
        mImageLoader = new ImageLoader(getActivity(), size);
        // Attaches the cache through the fragment manager.
        mImageLoader.addImageCache(getFragmentManager(), cacheParams);
    }

    /**
     * Requires the fragment view to exist, because it looks up the filter label.
     */
    private void loadList() {

        Log.d(TAG, "Load list");

        TextView labelFilter = (TextView) getView().findViewById(R.id.filterStatus);
        // The label is shown only when the helper has selected tags, and then lists them.
        if (getFilter().hasSelected) {
            labelFilter.setVisibility(View.VISIBLE);
            labelFilter.setText(generateFilterStatus(getFilter().getSelectedTags()));
        } else {
            labelFilter.setVisibility(View.GONE);
        }

        // A new task runs for every load, and the DAO query happens off the UI thread.
        new LoadListItemsTask().execute();
    }

    /**
     * Load filter dialog
     */
    private void showFilterDialog() {
        // Each checkbox change goes straight into the filter helper; Apply reloads the list with
        // the current checks, and Clear resets the helper and then reloads.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose multiple filters");
        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                loadList();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                getFilter().reset();
                loadList();
                dialog.cancel();
            }
        });

        // Item labels and checked states both come from the helper, so a checkbox index is the
        // same index passed to setItemValue.
        builder.setMultiChoiceItems(getFilter().getFilterItems(), getFilter().getSelectedFilterItems(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        Log.d(TAG, "Tag position: " + whichButton + (isChecked ? " selected" : " unselected"));
                        getFilter().setItemValue(whichButton, isChecked);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Load sort dialog
     */
    private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Sort by ...");
        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only the two ratings sorts check how old the stored ratings are.
                if (mQueryOptions.sorting == SortBy.RATINGS_MALE || mQueryOptions.sorting == SortBy.RATINGS_FEMALE) {
                    final long lastUpdate = Static.getPreferences(getActivity()).getLong("lastRatingUpdate", 0);
                    // check if it has been more than 48 hours, then update
                    Log.d(TAG,
                            "Time since last ratings update: "
                                    + ((System.currentTimeMillis() - lastUpdate) / 1000 / 60)
                                    + " minutes. Delay: 2880");
                    // TIME_RATINGS_UPDATE_PERIOD is 48 hours. A stored value of 0 means ratings were
                    // never fetched, which always triggers an update.
                    if (lastUpdate + Static.TIME_RATINGS_UPDATE_PERIOD < System.currentTimeMillis()) {
                        // The update runs in the background; loadList below runs right away and
                        // does not wait for it.
                        updateAllRatings();
                    }
                }
                loadList();
                dialog.dismiss();
            }
        });

        // The selected index is the current SortBy ordinal, and a tapped index maps back through
        // SortBy.values(), so the helper's sort labels must follow the enum order. The choice is
        // written to the query options as soon as it is tapped.
        builder.setSingleChoiceItems(getFilter().getSortByItems(), mQueryOptions.sorting.ordinal(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        mQueryOptions.sorting = SortBy.values()[item];
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void updateAllRatings() {
        // The dialog is shown before the task starts and is dismissed in the task's onPostExecute.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle("Updating ratings...");
        mProgressDialog.show();
        new UpdateRatingsTask().execute();
    }

    /**
     * Load and asyncronously retrieve positions
     * 
     */
    private class LoadListItemsTask extends AsyncTask<Void, Void, PositionListAdapter> {

        /**
         * Copies the currently selected tags into the query options, queries the DAO with them,
         * and wraps the cursor in an adapter sized to the current column width that loads images
         * through listAdapterCallbackHandler.
         */
        protected PositionListAdapter doInBackground(Void... params) {
            Log.d(TAG, "Loading position cursor");
            mQueryOptions.tags = getFilter().getSelectedTags();
            Cursor c = getDao().getPositionsCursor(mQueryOptions);
            PositionListAdapter pla = new PositionListAdapter(getActivity(), c, mListItemSize);
            pla.setCallback(listAdapterCallbackHandler);
            return pla;
        }

        protected void onPostExecute(PositionListAdapter result) {
            Log.d(TAG, "Cursor loaded");
            // The cursor that leaves the grid, or never gets into it, is closed at the end.
            Cursor unused = result.getCursor();
            // With no rows, the old adapter stays in place and the grid stays hidden (hidden in
            // onPreExecute), so only the toast is shown, while the fragment is still attached.
            if (result.getCount() > 0) {
                if ((getSherlockActivity() != null) && (result != null)) {
                    PositionListAdapter old = (PositionListAdapter) mListView.getAdapter();
                    unused = (old != null) ? old.getCursor() : null;
                    mListView.setAdapter(result);
                }
                // Shows the grid again, which onPreExecute hid.
                mListView.setVisibility(View.VISIBLE);
            } else if (getActivity() != null) {
                String message = "Could not find any positions with a given filter";
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            if (unused != null) {
                unused.close();
            }
            Log.d(TAG, "Position list reloaded");

        }

        /**
         * Hides the grid while the query runs.
         */
        protected void onPreExecute() {
            mListView.setVisibility(View.GONE);
        }
    }

    private class UpdateRatingsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fetches ratings from the web service for the current position count and stores them
         * through the DAO. The timestamp is written only after both steps succeed, so after any
         * failure the next ratings sort tries again; an exception is only logged.
         */
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "UpdateRatingsTask started...");
            Webservice ws = new Webservice(getActivity());
            try {
                getDao().updateRatings(ws.getRatings(getDao().getPositionCount()));
                Static.getPreferences(getActivity()).edit()
                        .putLong("lastRatingUpdate", System.currentTimeMillis()).commit();

            } catch (Exception e) {
                Log.d(TAG, "Error while updating ratings", e);
            }
            return null;
        }

        /**
         * Closes the progress dialog that updateAllRatings opened, whether the update succeeded or
         * failed.
         */
        protected void onPostExecute(Void result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

        }

    }
}
