/*
 * Plays a looping slideshow of up to 15 position images and opens one randomly chosen position
 * when the image is tapped. onCreate reads the id list and picks the target index once. The
 * animation is built in startAnimation when the window first gains focus. A tap stops it, shows
 * the chosen image and starts PositionViewActivity with the same extras the list screen would
 * send. onStop finishes the activity, so leaving it never brings the slideshow back.
 */
package com.sf.sp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.sf.sp.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.Random;

public class RandomPosition extends SPAbstractActivity {
    private final String TAG = getClass().getSimpleName();

    private ImageView posImage;
    private AnimationDrawable mPosAnimation;

    private int[] mPositionsIds;
    /**
     * A single generator serves both the target pick and the frame picks.
     */
    private Random mRandom = new Random();

    public static final String ARG_POSITIONS = "positions";
    private static final int DEFAULT_MAX_FRAMES = 15;
    /**
     * Becomes the number of animation frames once onCreate has seen the list.
     */
    private int mFrameCount = DEFAULT_MAX_FRAMES;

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
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "RandomPosition onCreate()");
        setContentView(R.layout.activity_randomposition);

        // Retrieve the position list from the extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPositionsIds = extras.getIntArray(ARG_POSITIONS);
            Log.d(TAG, "Random started with position list of " + mPositionsIds.length + " positions:");

            // Takes the smaller of the list size and 15: 8 ids give 8 frames, and 40 ids give 15.
            mFrameCount = (mPositionsIds.length < mFrameCount) ? mPositionsIds.length : DEFAULT_MAX_FRAMES;

            // The target is fixed here and does not depend on which frame is showing at the moment
            // of the tap; an empty list makes nextInt throw.
            final int currentPositionIndex = mRandom.nextInt(mPositionsIds.length);

            posImage = (ImageView) findViewById(R.id.posImage);
            posImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tap first freezes the display on the chosen position, so it is what
                    // stays visible while the next screen opens.
                    int currentPositionId = mPositionsIds[currentPositionIndex];
                    posImage.setImageResource(Utils.getPositionImageResId(getBaseContext(), currentPositionId));
                    mPosAnimation.stop();
                    posImage.setBackgroundColor(Color.TRANSPARENT);
                    Intent intent = new Intent(getBaseContext(), PositionViewActivity.class);
                    intent.putExtra(ARG_POSITIONS, mPositionsIds);
                    intent.putExtra("positionIndex", currentPositionIndex);
                    intent.putExtra("positionId", currentPositionId);
                    startActivity(intent);
                }
            });
        } else {
            Log.e(TAG, "Required extras not provided");
        }

    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "Destroying SexPos_randome");
        if (mPosAnimation != null) {
            mPosAnimation.stop();
            mPosAnimation.setCallback(null);
            mPosAnimation = null;
        }
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "Saving instance");
        outState.putBoolean("running", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "Stoping animation onStop");
        if (mPosAnimation != null) {
            // The foreground image is cleared and the animation put back as the background.
            posImage.setImageResource(0);
            posImage.setBackgroundDrawable(mPosAnimation);
            mPosAnimation.setCallback(null);
        }
        // Finishing on every stop means Back from the opened position leads past this screen
        // rather than into it.
        finish();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "OnWindowFocusChanged()");
        if (hasFocus) {
            // The animation is started here instead of in onCreate because an AnimationDrawable
            // cannot run before its view's window is attached and focused.
            startAnimation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, PositionListActivity.class);
                intent.putExtras(getIntent().getExtras());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startAnimation() {
        Log.d(TAG, "startAnimation()");

        // The frames are built only once; later focus changes just restart the existing animation.
        if (mPosAnimation == null) {
            // Prepare objects
            mPosAnimation = new AnimationDrawable();
            mPosAnimation.setOneShot(false);
            int[] imageIds = new int[mFrameCount];
            int i = 0;
            while (i < mFrameCount) {
                int imageId, searchResult;
                for (;;) {
                    // Frames are drawn only from the first mFrameCount entries of the list, so all
                    // frames are distinct ids from that range.
                    imageId = mPositionsIds[mRandom.nextInt(mFrameCount)];
                    searchResult = Arrays.binarySearch(imageIds, imageId);
                    Log.d(TAG, "Image pos_" + imageId + " searchresult:" + searchResult);
                    Log.d(TAG, "Array:" + Arrays.toString(imageIds));
                    // A repeated id is rejected and another one is drawn.
                    if (searchResult >= 0) {
                        // We already have that position in the array
                        continue;
                    }
                    // After each sort, slot 0 holds the smallest value, so the new id overwrites
                    // it. The re-sort on the next line keeps the array ordered, which binarySearch
                    // needs.
                    imageIds[0] = imageId;
                    break;
                }
                Arrays.sort(imageIds);
                Log.d(TAG, "Adding animation frame with pos_" + imageId);
                int frameId = Utils.getPositionImageResId(getBaseContext(), imageId);
                if (frameId == 0) {
                    Log.e(TAG, "Could not get resource id!");
                }
                // Each frame lasts 100 ms, so 15 frames make a 1.5 s loop because
                // setOneShot(false) repeats it.
                mPosAnimation.addFrame(getResources().getDrawable(frameId), 100);
                i++;
            }
        }
        posImage.setBackgroundDrawable(mPosAnimation);
        mPosAnimation.start();
    }
}
