/*
 * Shows one position's details, including image, title and HTML description, loaded from the DAO
 * by the id in the fragment arguments, and offers actions that the host calls: counter increment
 * and reset, sharing a screenshot, and editing tags. The host activity must implement Callbacks,
 * which this fragment uses to load the image, detect a tablet, open the world screen and set the
 * action-bar title. onActivityCreated reads the id, wires the views and calls reloadPosition,
 * while setMenuVisibility records whether this page is on screen, which decides whether it may set
 * the tablet title. Actions that need the position return early while mViewModel is null.
 */
package com.sf.sp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.sf.sp.R;
import com.sf.sp.dao.Cache;
import com.sf.sp.entities.SPosition;
import com.sf.sp.utils.OneEntryDialog;
import com.sf.sp.utils.PositionTagSelectionHelper;
import com.sf.sp.utils.Utils;
import com.sf.sp.utils.image.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A fragment representing a single Position detail screen.
 */
@SuppressLint("NewApi")
public class PositionViewFragment extends SPAbstractFragment {

    static final int DIALOG_RATE = 2;
    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Null until reloadPosition loads the position, and stays null if the DAO finds no position
     * with that id.
     */
    public SPosition mViewModel;
    private Callbacks mCallbacks;
    private TextView mPositionDescription;
    private int mPositionId;
    private PositionTagSelectionHelper mTagSelectionHelper;

    /**
     * Set in onActivityCreated; fcShare writes its image file into this directory.
     */
    private String mCacheDirPath;

    /**
     * False while the pager keeps this page off screen, so its title does not take the action bar.
     */
    private boolean mShown = true;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {

        /**
         * Check if it's a tablet version of app
         */
        public boolean isOnTablet();

        /**
         * Load image in whatever bloody UI
         */
        public ImageLoader loadImage(int resId, ImageView iv);

        /**
         * Show position in 3D world
         */
        public void onShowPositionWorld(int positionId);

        /**
         * Set current position title
         * 
         * @param title
         */
        public void setPositionTitle(String title);
    }

    /**
     * The id is stored in the arguments under "positionId", which onActivityCreated reads back;
     * the framework keeps arguments across recreation.
     */
    public static PositionViewFragment newInstance(int positionId) {
        final PositionViewFragment viewFrg = new PositionViewFragment();
        final Bundle args = new Bundle();
        args.putInt("positionId", positionId);
        viewFrg.setArguments(args);
        return viewFrg;
    }

    /**
     * The options menu is invalidated so it can show the new counter value. A position that did not
     * load has no counter or tags to change.
     */
    public void fcCounterIncrement() {
        if (mViewModel == null)
            return;
        mViewModel.counterIncrement();
        getSherlockActivity().invalidateOptionsMenu();
    }

    public void fcCounterReset() {
        if (mViewModel == null)
            return;
        mViewModel.counterReset();
        getSherlockActivity().invalidateOptionsMenu();
    }

    public int fcGetCounter() {
        // Returns 0 when no position is loaded.
        return (mViewModel != null) ? mViewModel.counter : 0;
    }

    /**
     * Share function. Call the intent for sharing.
     */
    public void fcShare() {
        // Draws the view with id mainview into an ARGB_8888 bitmap of its current size, so it
        // needs to have been laid out first.
        final View view = getActivity().findViewById(R.id.mainview);

        final Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(b);
        view.draw(c);

        final String imageFileName = "share.jpg";

        // The file keeps a fixed name in the cache directory, so each share overwrites the
        // previous image.
        final File imageFile = new File(mCacheDirPath, imageFileName);

        try {
            final FileOutputStream fos = new FileOutputStream(imageFile);
            // If writing the file fails, the error is printed and nothing is shared.
            if (fos != null) {
                // Written as JPEG at quality 100, and the bitmap is recycled once written.
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                b.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        final String messageText = getString(R.string.share_text);

        final Intent i = new Intent(Intent.ACTION_SEND);
        // Sends the image as a file URI with the share text, read permission and an image type
        // through a chooser, using request code 1.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_SUBJECT, "Great application");
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
        i.putExtra(Intent.EXTRA_TEXT, messageText);
        i.setType("image/jpg");

        startActivityForResult(Intent.createChooser(i, "Send image to a friend"), 1);
    }

    /**
     * Show selectable tag list
     */
    public void fcShowTags() {
        if (mViewModel == null)
            return;

        // Loads every user tag and marks the ones this position already has, so the checkboxes
        // start from the stored state.
        getTagHolder().init(getDao().getUserTags(), mViewModel.getTags());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Tags");
        // The positive button opens the new-tag dialog, and the negative button only closes this
        // list.
        builder.setPositiveButton("New Tag", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                showAddTagDialog();
            }
        });
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setMultiChoiceItems(getTagHolder().getTagNames(), getTagHolder().getSelectedTags(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        // A check change updates both the helper and the position at once; there
                        // is no separate save step here.
                        getTagHolder().setItemValue(whichButton, isChecked);
                        if (isChecked)
                            mViewModel.addTag(getTagHolder().getTagId(whichButton));
                        else
                            mViewModel.removeTag(getTagHolder().getTagId(whichButton));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated()");

        mCacheDirPath = Cache.getCacheDirPath(getActivity());

        // The id comes from the arguments set by newInstance.
        mPositionId = getArguments().getInt("positionId");
        mPositionDescription = (TextView) getView().findViewById(R.id.position_description);
        // The description scrolls inside its own view and takes no clicks or long clicks.
        mPositionDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
        mPositionDescription.setClickable(false);
        mPositionDescription.setLongClickable(false);
        // The comments open in their own screen only where no world pane shows them already.
        View worldButton = getView().findViewById(R.id.bt_world);
        worldButton.setVisibility(isWithWorldFragment() ? View.GONE : View.VISIBLE);
        worldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onShowPositionWorld(mPositionId);
            }
        });
        // Runs last because reloadPosition needs the views and the id set above.
        reloadPosition();

    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        // The host activity must implement Callbacks, otherwise this cast throws a
        // ClassCastException.
        mCallbacks = (Callbacks) activity;
    }

    // ************************************************************************************************************
    // *************************************************** Lifecycle
    // *****************************************************
    // ************************************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        return inflater.inflate(R.layout.fragment_positionview, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.d(TAG, "OnPrepareOptionsMenu");

        isWithWorldFragment();
    }

    /**
     * The pager makes only the page on screen menu-visible; on a tablet its title goes to the
     * action bar.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        mShown = menuVisible;
        // On phones the title lives in the layout instead, so only a tablet page with a loaded
        // position sets it.
        if (menuVisible && mViewModel != null && mCallbacks.isOnTablet()) {
            mCallbacks.setPositionTitle(mViewModel.name);
        }
    }

    /**
     * Created on first use and reused by every tag dialog.
     */
    private PositionTagSelectionHelper getTagHolder() {
        if (mTagSelectionHelper == null) {
            mTagSelectionHelper = new PositionTagSelectionHelper();
        }
        return mTagSelectionHelper;
    }

    /**
     * Check if two pane view
     * 
     * @return
     */
    private boolean isWithWorldFragment() {
        // Two-pane mode is detected by a world fragment being present in the support fragment
        // manager.
        return getActivity().getSupportFragmentManager().findFragmentById(R.id.positionWorldFragment) != null;
    }

    private void reloadPosition() {
        // When the DAO returns null, only an error is logged and a toast shown, and the views stay
        // unfilled.
        mViewModel = getDao().getPosition(mPositionId);
        if (mViewModel == null) {
            Log.e(TAG, "Position object not loaded! id:" + mPositionId);
            Toast.makeText(getActivity(), R.string.horribleError, Toast.LENGTH_SHORT).show();
        } else {
            // Gives the position the DAO, which its counter and tag methods use.
            mViewModel.setDao(getDao());
            Log.d(TAG, "Loaded position: " + mPositionId + " title:" + mViewModel.name);
            mCallbacks.loadImage(Utils.getPositionImageResId(getActivity(), mPositionId),
                    (ImageView) getView().findViewById(R.id.posImage));
            // On a tablet the title goes to the action bar, and only while this page is shown; on
            // a phone it goes into the layout's title view.
            if (mCallbacks.isOnTablet()) {
                if (mShown) {
                    mCallbacks.setPositionTitle(mViewModel.name);
                }
            } else {
                ((TextView) getView().findViewById(R.id.position_title)).setText(mViewModel.name);
            }
            // The description is stored as HTML and shown as spanned text.
            mPositionDescription.setText(Html.fromHtml(mViewModel.description), TextView.BufferType.SPANNABLE);
            // Rebuilds the options menu, so the counter the activity reads through fcGetCounter is
            // up to date.
            getSherlockActivity().invalidateOptionsMenu();
            // Writes the id into the intent's extras.
            getActivity().getIntent().putExtra("positionId", mPositionId);
        }

    }

    /**
     * Display a new dialog to add a tag
     */
    private void showAddTagDialog() {
        new OneEntryDialog(getActivity(), new OneEntryDialog.Callback() {

            @Override
            public void selectedNegative(DialogInterface dialog, String input) {

                dialog.dismiss();
            }

            @Override
            public void selectedPositive(DialogInterface dialog, String input) {
                // Empty input only shows a toast. A tag id below 1 from createTag counts as a
                // failure, and dismiss is called only after the new tag has been added to the
                // position.
                if (input != null && input.length() > 0) {
                    int tagId = getDao().createTag(input);
                    if (tagId < 1) {
                        Toast.makeText(getActivity(), "Error adding new tag", Toast.LENGTH_SHORT).show();
                    } else {
                        mViewModel.addTag(tagId);
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please type in tag name first", Toast.LENGTH_SHORT).show();
                }
            }
        }).create("Create tag", "OK", "Cancel").show();

    }

}
