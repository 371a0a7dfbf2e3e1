/*
 * Displays one position at a time in a swipeable ViewPager over the id list passed in by the list
 * or random screen. The pager starts at the passed index. On layouts that contain a
 * PositionWorldFragment (the tablet case), a page listener keeps that pane loading social data for
 * the visible position. Menu actions (counter, tags, share) go to the current page's fragment
 * through getCurrentViewFragment. onPrepareOptionsMenu rebuilds the counter entry so it shows that
 * fragment's count. Images for the fragments come from a single ImageLoader, created lazily on the
 * first loadImage call and sized from the first target view.
 */
package com.sf.sp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.sf.sp.adapters.PositionViewStatePager;
import com.sf.sp.ads.AmazonAdsController;
import com.sf.sp.fragments.CommentPostFragment;
import com.sf.sp.fragments.PositionViewFragment;
import com.sf.sp.fragments.PositionWorldFragment;
import com.sf.sp.utils.Static;
import com.sf.sp.utils.image.ImageCache;
import com.sf.sp.utils.image.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class PositionViewActivity extends SPAbstractActivity implements CommentPostFragment.Callback,
        PositionViewFragment.Callbacks,
        PositionWorldFragment.Callback {

    /**
     * Set only in onCreate when the layout contains the world pane; it decides whether
     * setPositionTitle changes the action bar.
     */
    private boolean mTablet;
    public ViewPager mPager;
    /**
     * Created on the first loadImage call and shared by all pages afterwards.
     */
    private ImageLoader mImageLoader;
    private int[] mPositionIds;

    private static final String TAG = PositionViewActivity.class.getSimpleName();
    private static final String IMAGE_LOADER_NAME = "viewimages";
    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes for the on-disk cache.
     */
    private static final int IMAGE_LOADER_DISK_CACHE_SIZE = 30 * 1024 * 1024; // 30 MB
    private static final Bitmap.CompressFormat IMAGE_LOADER_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    /**
     * Passed to setMemCacheSizePercent as the share of memory given to the in-memory cache.
     */
    private static final float IMAGE_LOADER_MEM_CACHE_SIZE = 0.10f;


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_positionview);

        Bundle extras = getIntent().getExtras();
        // The caller must supply extras; "positions" is the full id list and "positionIndex" the
        // starting page.
        mPositionIds  = extras.getIntArray("positions");
        // Bundle.getInt returns 0 when the key is missing, so the pager then opens on the first
        // position.
        int positionIndex = extras.getInt("positionIndex");


        mPager = (ViewPager)findViewById(R.id.pager);

        PositionViewStatePager pagerAdapter = new PositionViewStatePager(
                getSupportFragmentManager(),
                mPositionIds);

        mPager.setAdapter(pagerAdapter);
        // Pages are indexed like mPositionIds, so page n always shows mPositionIds[n].
        mPager.setCurrentItem(positionIndex);

        // If the position world fragment is present,
        // we are on a tablet interface
        PositionWorldFragment positionWorldFragment = (PositionWorldFragment)getSupportFragmentManager().findFragmentById(R.id.positionWorldFragment);
        if (positionWorldFragment != null) {
            mTablet = true;
            // The world pane only appears in the tablet layout, and it starts with the same
            // position the pager opens on.
            positionWorldFragment.setArguments(mPositionIds[positionIndex]);
            positionWorldFragment.setCallback(this);
        }

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected:" + position);
                PositionWorldFragment positionWorldFragment =
                        (PositionWorldFragment)getSupportFragmentManager().
                        findFragmentById(R.id.positionWorldFragment);

                if (positionWorldFragment != null) {
                    // Keeps the side pane in step with swiping. For example, moving to page 2
                    // reloads it for mPositionIds[2].
                    positionWorldFragment.loadSocialData(mPositionIds[position]);
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });


        // Ads are switched by a boolean resource.
        if (getResources().getBoolean(R.bool.adds)) {
            AmazonAdsController amazonAdsController = new AmazonAdsController();
            // Any failure while setting up ads is only logged, so the position screen still opens.
            try {
                amazonAdsController.init(this);
                amazonAdsController.loadNew();
            } catch (Exception e) {
                Log.e(TAG, "Could not initialize Amazon ads: " + e.toString());
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public PositionViewFragment getCurrentViewFragment() {
        // Asks the adapter's instantiateItem for the fragment at the pager's current item, so menu
        // actions act on the page being shown.
        return (PositionViewFragment) ((PositionViewStatePager)(mPager.getAdapter()))
                .instantiateItem(mPager, this.mPager.getCurrentItem());
    }


    @Override
    public boolean isOnTablet() {
        return mTablet;
    }



    @Override
    public ImageLoader loadImage(int imageResId, ImageView targetView) {
        // If mImageLoader is null then set a size based on given width
        if (mImageLoader == null) {
            // Only the first call sizes the loader. Its target's layout width is treated as dp,
            // and later calls reuse that loader whatever their own width.
            initializeImageLoader(targetView.getLayoutParams().width);
        }

        // The image key is the resource id as a string; the same id maps to the same cache entry.
        mImageLoader.loadImage(String.valueOf(imageResId), targetView);

        return mImageLoader;
    }

    @Override
    public void onCommentCompose(int positionId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any earlier dialog with the "dialog" tag is removed in the same transaction, so two
        // comment dialogs are never shown at once.
        Fragment prev =
              getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // The transaction goes on the back stack, so the back key dismisses the dialog.
        ft.addToBackStack(null);

        // Create and show the dialog.
        CommentPostFragment fragment = new CommentPostFragment();
        // The dialog posts to the given position, the one the world pane shows.
        Bundle args = getIntent().getExtras();
        args.putInt("positionId", positionId);
        fragment.setArguments(args);
        fragment.setCallback(this);

        // The "dialog" tag is what the next compose call and Static.closeDialog use to find this
        // fragment again.
        fragment.show(ft, "dialog");
    }

    @Override
    public void onCommentPostFinished(boolean messageWasSent) {
        Log.d(TAG, "Received onCommentPostFinished");
        Static.closeDialog(getSupportFragmentManager());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_position_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up returns to the list. CLEAR_TOP with SINGLE_TOP reuses an existing list instance
            // and drops the screens above it, and the extras are forwarded.
            case android.R.id.home:

                Intent intent = new Intent(this, PositionListActivity.class);
                intent.putExtras(getIntent().getExtras());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;


            // These ids belong to the counter submenu that onPrepareOptionsMenu builds, and they
            // act on the page being shown.
            case R.id.menu_counterIncrement:
                getCurrentViewFragment().fcCounterIncrement();
                break;
            case R.id.menu_counterReset:
                getCurrentViewFragment().fcCounterReset();
                break;
            case R.id.menu_tags:
                getCurrentViewFragment().fcShowTags();
                break;
            case R.id.menu_share:
                getCurrentViewFragment().fcShare();
                break;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.d(TAG, "OnPrepareOptionsMenu");
        // The counter entry is dropped and added again on every prepare, because a submenu's title
        // can only show the count it was given when it was built.
        menu.removeItem(R.id.menu_counter);

        // The submenu title is the current fragment's counter value. A count of 3 shows "3" in the
        // action bar.
        SubMenu counterSubMenu = menu.addSubMenu(
                Menu.NONE,
                R.id.menu_counter,
                1,
                String.valueOf(getCurrentViewFragment().fcGetCounter()));
        counterSubMenu.add(Menu.NONE, R.id.menu_counterIncrement, 0, "+1");
        counterSubMenu.add(Menu.NONE, R.id.menu_counterReset, 1, "Reset");

        MenuItem subItem = counterSubMenu.getItem();
        // SHOW_AS_ACTION_ALWAYS keeps the count in the action bar instead of the overflow menu.
        subItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

        return true;
    }

    @Override
    public void onShowPositionWorld(int positionId) {
        Log.d(TAG, "onShowPositionWorld positionId:" + positionId);
        Intent intent = new Intent(this, PositionWorldActivity.class);
        // Forwards the whole list context and overrides positionId with the position the world
        // screen should open.
        intent.putExtras(getIntent().getExtras());
        intent.putExtra("positionId", positionId);
        startActivity(intent);
    }

    @Override
    public void setPositionTitle(String title) {
        // On phones the title is left as it is.
        if (mTablet) {
         getSupportActionBar().setTitle(title);
        }
    }

    private void initializeImageLoader(int width) {
        // Required by the ImageLoader
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(this, IMAGE_LOADER_NAME);

        cacheParams.setMemCacheSizePercent(this, IMAGE_LOADER_MEM_CACHE_SIZE);
        cacheParams.compressFormat = IMAGE_LOADER_COMPRESS_FORMAT;
        cacheParams.diskCacheSize = IMAGE_LOADER_DISK_CACHE_SIZE;
        // Converts dp to pixels for this screen's density. For example, 200 dp at density 2.0
        // becomes 400 px.
        int widthScaled = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());

        // Initialize mImageLoader
        mImageLoader = new ImageLoader(this, widthScaled);
        mImageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
    }

}
