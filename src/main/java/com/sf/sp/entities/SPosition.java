package com.sf.sp.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.sf.sp.dao.PositionDbDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class acting as Data Model for Position
 * 
 */
public class SPosition {
    
    /**
     * Favorites tag
     */
    public static final int TAG_ID_FAVORITES = 1;

    /** TAG for logging. */
    private static final String TAG = SPosition.class.getSimpleName();

    /** DB Dao for accessing database */
    private PositionDbDao dao;

    /** Position name */
    public String name;

    /** Position description (summary for graphic presentation) */
    public String description;

    /** Unique position ID. */
    public int id;

    /** Flag stating if this position has animation frames */
    public boolean animated;

    /** Counter tracking how much user had watched this position */
    public int counter = 0;
    
    /** Array with all tag ids for this position */
    public int[] positionTagsIds;

    public float ratingFemale;
    public float ratingMale;

    public int ratingsFemaleCount;
    public int ratingsMaleCount;

    /**
     * Constructor for position
     * 
     * @param name
     *            Name of position
     * @param description
     *            Description of position
     * @param id
     *            Unique ID of position
     * @param isAnimated
     *            Flag stating if this position has animated presentation
     */
    public SPosition(int id, String name, String description, boolean isAnimated) {
        this.id = id;
        this.name = name;
        this.description = description;
        animated = isAnimated;
    }

    public void addTag(int tagId) {
        // Every DAO-backed method needs setDao to have been called first, otherwise dao is null
        // and the call throws.
        dao.setTag(id, tagId);
    }

    /**
     * Counter tracking how many times this position was watched by user
     */
    public void counterIncrement() {
        // Pre-increment so the stored value is the new count, which matches the in-memory counter
        // after the call.
        dao.setCounter(id, ++counter);
    }

    /**
     * Sets counter to 0
     */
    public void counterReset() {
        // The database is reset before the field, so a throwing DAO call leaves the in-memory
        // counter unchanged.
        dao.counterReset(id);
        counter = 0;
    }

    /**
     * Gives tags which are affiliated with this Position
     * 
     * @return Tag List
     */
    public List<Tag> getTags() {
        return dao.getPositionTags(this.id);
    }

    /**
     * Checks if for given tagId this Position is tagged.
     * 
     * @param tagId
     * @return true if this Position is tagged by given tagId
     */
    public boolean isTagged(int tagId) {
        return dao.isTagged(id, tagId);
    }

    public void removeTag(int tagId) {
        dao.deleteTag(id, tagId);
    }

    /**
     * Sets SQLite DAO
     * 
     * @param dao
     */
    public void setDao(PositionDbDao dao) {
        this.dao = dao;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(id).append(":").append(name).append(":").append(animated).toString();
    }
    
    /**
     * Loads the three animation frames of a position, either from drawable
     * resources or from files, and adds them to the bitmap list and the animation.
     * 
     * @param fileDirPath
     *            Directory holding the frame files
     * @param localImages
     *            true to load frames from drawable resources
     * @param animationBitmaps
     *            The list that holds the loaded frames
     * @param animation
     *            The animation the frames are added to
     * 
     * @return true - if all frames were added, false if a frame was not found
     */
    public static boolean animationDrawable(String fileDirPath, boolean localImages, Context context, int positionId,
            ArrayList<Bitmap> animationBitmaps, AnimationDrawable animation) {

        Bitmap b;
        String fileName;
        // Exactly three frames are expected, numbered 1 to 3; a missing one stops loading with
        // false, but frames already added stay in the list and the animation.
        for (int frameId = 1; frameId <= 3; frameId++) {
            if (localImages) {
                fileName = pathToFrameLocal(positionId, frameId);
                // getIdentifier returns 0 when no drawable has this name, and decoding resource 0
                // gives a null bitmap, which the null check below reports as not found.
                int resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
                Log.d(TAG, "Frame " + frameId + " path:" + fileName + " resId:" + resId);
                b = BitmapFactory.decodeResource(context.getResources(), resId);

            } else {
                fileName = pathToFrame(positionId, frameId, fileDirPath);
                b = BitmapFactory.decodeFile(fileName);
            }

            if (b == null) {
                Log.d(TAG, "Frame " + frameId + " not found path:" + fileName);
                return false;
            } else {
                Log.d(TAG, "Adding animation frame:" + frameId);
                animationBitmaps.add(b);
                try {
                    // Each frame is shown for 100 ms; a failure to add a frame is only logged and
                    // loading goes on.
                    animation.addFrame(new BitmapDrawable(context.getResources(), b), 100);
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.toString());
                }
            }
        }

        return true;
    }
    
    /**
     * Gives path for file with given animation frame of a position.
     * 
     * @param positionId
     *            Id of position
     * @param frameId
     *            Id of animation frame
     * @return Path for file with the given frame of the position
     */
    public static String pathToFrame(final int positionId, final int frameId, String fileDirPath) {
        // fileDirPath is used as given, so it must end with a separator; for example "/data/img/",
        // 5 and 2 give "/data/img/pos_5_2.png".
        return new StringBuilder().append(fileDirPath).append("pos_").append(positionId).append("_").append(frameId)
                .append(".png").toString();
    }

    public static String pathToFrameLocal(int positionId, int frameId) {
        // Resource names carry no directory or extension, for example "pos_5_2" for position 5,
        // frame 2.
        return "pos_" + positionId + "_" + frameId;
    }

    public static String pathToIcon(String fileDirPath, int positionId) {
        return new StringBuilder().append(fileDirPath).append("pos_").append(positionId).append("_icon").append(".png")
                .toString();
    }

    public static String pathToIconLocal(int positionId) {
        return "pos_" + positionId + "_icon";
    }

    public static Bitmap positionIcon(String fileDirPath, boolean localImages, Context context, int positionId) {
        Bitmap b;
        String fileName;
        if (localImages) {
            fileName = pathToIconLocal(positionId);
            Log.d(TAG, "Loading local image " + fileName);
            int resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
            b = BitmapFactory.decodeResource(context.getResources(), resId);

        } else {
            fileName = pathToIcon(fileDirPath, positionId);
            File imageFile = new File(fileName);
            // A missing file gives null rather than an attempt to decode it; callers must handle
            // null.
            b = imageFile.exists() ? BitmapFactory.decodeFile(fileName) : null;
        }
        return b;
    }

    public static int positionIconId(int positionId, Context context) {
        String fileName = pathToIconLocal(positionId);
        return context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());

    }

    public static Bitmap positionImage(String fileDirPath, boolean localImages, Context context, int positionId) {
        Bitmap b;
        String fileName;
        if (localImages) {

            // The still image of a position is its first animation frame.
            fileName = pathToFrameLocal(positionId, 1);
            Log.d(TAG, "Loading local image " + fileName);
            int resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
            b = BitmapFactory.decodeResource(context.getResources(), resId);

        } else {
            fileName = pathToFrame(positionId, 1, fileDirPath);
            File imageFile = new File(fileName);
            b = imageFile.exists() ? BitmapFactory.decodeFile(fileName) : null;
        }
        return b;
        
    }

}
