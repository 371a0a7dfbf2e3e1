/*
 * Stores and reads sex positions, their tags, usage counters and ratings in SQLite through a
 * DbHelper, which only init creates, so init must run before any other method. Built-in data comes
 * from unprefixed tables such as sp_positions and sp_tags. User data lives in tables under the
 * user_data schema. Counter and rating writes try an update first and insert a row only when no
 * row matched. Removing a tag from a position can also delete that user tag once nothing uses it.
 */
package com.sf.sp.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sf.sp.R;
import com.sf.sp.entities.QueryOptions;
import com.sf.sp.entities.Rating;
import com.sf.sp.entities.SPosition;
import com.sf.sp.entities.Tag;
import com.sf.sp.utils.Webservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PositionDbDao {
	
	public static final int LIST_MODE_TRIED = 1;
	public static final int LIST_MODE_UNTRIED = 2;
	
	/**
	 * Tag id that deleteTag never deletes automatically, even when no position carries it anymore.
	 */
	private static final int TAG_FAVORITES = 1;
	
	private DbHelper mDbHelper;
	private Context mContext;
	
	private Webservice webservice;
	
	private static final String TAG = PositionDbDao.class.getSimpleName();
	
	/**
	 * Set once the DbHelper exists, so repeated init calls keep the same helper.
	 */
	private boolean inited = false;
	
	/**
	 * Lets components that hold a dao hand it to others, so they share one instance and its open
	 * database.
	 */
	public interface DaoProvider{
		public PositionDbDao getDao();
	}

	/**
	 * Closes the database helper
	 */
	public void close(){
		Log.d(TAG, "Closing database halper");
		mDbHelper.close();
	}
	
	/**
	 * Resets couter for a position
	 */
	public void counterReset(int positionId){
		Log.d(TAG, "Reseting counter for position: "+positionId);
		
		ContentValues cv = new ContentValues();
		cv.put("count", 0);
		
		// update returns the number of rows changed; 0 means the position has no user row yet, so
		// one is inserted with only _id and count takes the column default.
		if(mDbHelper.getWritableDatabase().update("user_data.sp_pos_data", cv, "_id="+positionId,null)<1){
			mDbHelper.getWritableDatabase().execSQL("INSERT INTO user_data.sp_pos_data (_id) VALUES ("+positionId+");");
		}
	}
	
	/**
	 * Creates new user tag
	 * @param title
	 * @return id of the new tag
	 */
	public int createTag(String title){
		Log.d(TAG, "Create new tag: "+title);
		
		int returnInt=0;
		
		ContentValues cv = new ContentValues();
		cv.put("tag_name", title);							
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, here narrowed to int.
		returnInt = (int)mDbHelper.getWritableDatabase().insert("user_data.sp_tags", null, cv);
		
		return returnInt;
		
	}
	
	/**
	 * Delete a certain tag from position
	 * @param positionId
	 * @param tagId
	 */
	public void deleteTag(int positionId,int tagId){
		Log.d(TAG, "Removing tag: "+tagId+" from position: "+positionId);
		// The link is looked up first, so a missing link is silently ignored rather than logged as
		// an error.
		if(isTagged(positionId, tagId)){
			if(mDbHelper.getWritableDatabase().delete(
					"user_data.sp_position_tags", 
					"pos_id=? AND tag_id=?", 
					new String[]{String.valueOf(positionId),String.valueOf(tagId)}
					)>0){
				
					// Cleans up user tags left unused, for example tag 5 on a single position:
					// after removal getTaggedCount(5) is 0, so the tag row is deleted too, unless
					// it is tag 1.
					if(getTaggedCount(tagId)<1 && tagId!=TAG_FAVORITES){
						Log.d(TAG, "Deleting tag:"+tagId+" since no positions are tagged with it");
						deleteUserTag(tagId);
					}
				
			}else
				Log.e(TAG, "Could not remove tag: "+tagId+" from position: "+positionId);
		}
	}
	
	/**
	 * Return current db version in use by this app
	 */
	public int getDatabaseVersion(){
		return mDbHelper.getWritableDatabase().getVersion();
	}
	
	/**
	 * Gets default tags from database
	 * @return List with default tags
	 */
	public List<Tag> getDefaultTags(){
		ArrayList<Tag> tags = new ArrayList<Tag>();
		
		// Reads the built-in tag table, keeping only rows with show = 1 and ordering by
		// tag_priority; unlike getUserTags, the last Tag argument is false.
		Cursor cursor = mDbHelper.getWritableDatabase().query(
				"sp_tags", new String[]{"tag_id", "tag_name", "tag_priority", "show"}, 
			    "show == 1", null, null, null, "tag_priority", null
			    );
		
		for(int i=0;i < cursor.getCount();i++){
			cursor.moveToPosition(i);
			tags.add(new Tag(cursor.getInt(0), cursor.getString(1),false,false));
		}
		cursor.close();
		
		return tags;
	}
	
	/**
	 * Returns SPosition object
	 * @param id
	 * @return SPoisition object
	 */
	public SPosition getPosition(int id){
		SPosition position = null;
		
		Cursor cursor;
		try{
			// The tag joins can yield several rows per position, hence DISTINCT; only the first
			// row is read below. The LEFT JOINs keep a position that has no counter or rating
			// rows.
			cursor = mDbHelper.getWritableDatabase().query(
				"sp_positions"+
				" LEFT JOIN user_data.sp_pos_data posdata ON sp_positions._id=posdata._id"+
				" LEFT JOIN user_data.sp_ratings ratings ON sp_positions._id=ratings._id"+
				" LEFT JOIN sp_position_tags tags_default ON sp_positions._id=tags_default.pos_id"+
				" LEFT JOIN user_data.sp_position_tags tags_user ON sp_positions._id=tags_user.pos_id",
				new String[]{"DISTINCT sp_positions._id, name, description, posdata.count, ratings.rating_m, ratings.rating_f, ratings.rating_count_m, ratings.rating_count_f, animated"}, 
			    "sp_positions._id='"+id+"'", 
			    null, null, null, null, null
			);
			
		}catch(Exception e){
			// Any query error makes the method return null, the same result as an unknown id.
			Log.d(TAG, "SQLite exception:"+e.toString());
			return position;
		}
		
		if(cursor.moveToFirst()){
			// Column 8 (animated) becomes true only when it equals 1.
			position = new SPosition(cursor.getInt(0), cursor.getString(1),cursor.getString(2),(cursor.getInt(8)==1 ? true : false));
			position.counter = cursor.getInt(3);
			position.ratingMale= cursor.getFloat(4);
		    position.ratingFemale = cursor.getFloat(5);
		    position.ratingsMaleCount= cursor.getInt(6);
		    position.ratingsFemaleCount= cursor.getInt(7);
		}else{
			Log.e(TAG, "Position not found id:"+id);
		}
		
		cursor.close();
	
		return position;
	}
	
	/**
	 * Count positions in db
	 */
	public int getPositionCount(){
		// Counts by fetching every row of sp_positions and taking the cursor size.
		Cursor cursor = mDbHelper.getWritableDatabase().query(
				"sp_positions",null,null,null,
				null,null,null,null
		);

		int count=0;
		if(cursor!=null){
			count = cursor.getCount();
		}
		
		cursor.close();
		return count;
		
	}
	
	/**
	 * Returns Cursor with positions from db
	 * 
	 * @return Cursor with positions
	 **/
	public Cursor getPositionsCursor(QueryOptions options){
		Log.d(TAG, "getPositionCursor tags:"+options.tags);
		
		// Each selected tag becomes one condition, matched against the user link table for custom
		// tags and the built-in one otherwise.
		List<String> tagsArray=new ArrayList<String>();

		if(options.tags!=null)
		for(Tag tag : options.tags){
			if(tag.selected){
				if(tag.isCustom){
					tagsArray.add("tags_user.tag_id = '"+tag.id+"'");
				}else{
					tagsArray.add("tags_default.tag_id = '"+tag.id+"'");
				}
			}
		}	
		
		List<String> clauseWhereArray=new ArrayList<String>();
		// A position counts as untried when it has no counter row or its count is below 1.
		if(options.showOnlyUntried){
			clauseWhereArray.add("(posdata.count is NULL OR posdata.count < 1)");
		}
		
		String orderbyClause;
		
		// A null sorting, or any value not listed, sorts by name ascending.
		if(options.sorting != null){
			switch(options.sorting){
			case USAGE:
				orderbyClause="posdata.count DESC";
				break;
			case RATINGS_MALE:
				orderbyClause="ratings.rating_m DESC";
				break;	
			case RATINGS_FEMALE:
				orderbyClause="ratings.rating_f DESC";
				break;
			default:
				orderbyClause="sp_positions.name ASC";
			}
		}else{
			orderbyClause="sp_positions.name ASC";
		}
		
		// Tag conditions are ORed, then ANDed with the untried filter; with untried set, built-in
		// tag 3 and custom tag 7 give "(posdata.count is NULL OR posdata.count < 1) AND
		// (tags_default.tag_id = '3' OR tags_user.tag_id = '7')". With no conditions the clause is
		// an empty string and query adds no WHERE.
		if(!tagsArray.isEmpty()){
			clauseWhereArray.add("("+implode(tagsArray.toArray(new String[tagsArray.size()]), " OR ")+")");
		}
		String clauseWhere = implode(clauseWhereArray.toArray(new String[clauseWhereArray.size()]), " AND ");
		
		Cursor cursor = mDbHelper.getWritableDatabase().query(
				"sp_positions"+
				" LEFT JOIN user_data.sp_pos_data posdata ON sp_positions._id=posdata._id"+
				" LEFT JOIN user_data.sp_ratings ratings ON sp_positions._id=ratings._id"+
				" LEFT JOIN sp_position_tags tags_default ON sp_positions._id=tags_default.pos_id"+
				" LEFT JOIN user_data.sp_position_tags tags_user ON sp_positions._id=tags_user.pos_id"
				,DbHelper.POSITIONS_QUERY_FIELDS, clauseWhere, null, null, null, orderbyClause, null
		);
		
		
		Log.d(TAG, "Where: "+clauseWhere+" order:"+orderbyClause+" found:"+cursor.getCount());
		
		// The cursor is returned open; the caller must close it.
		return cursor;
        
	}

	/**
	 * Returns user tags tagged to given position
	 * @param id position id
	 */
	public List<Tag> getPositionTags(int id){
		List<Tag> tags = new ArrayList<Tag>();

		// NATURAL JOIN pairs each link with its tag on the columns the two user tables share,
		// giving names sorted alphabetically.
		Cursor cursor = mDbHelper.getWritableDatabase().query(
				"user_data.sp_position_tags NATURAL JOIN user_data.sp_tags", 
				new String[]{"tag_id", "tag_name"}, 
			    "pos_id="+id, 
			    null, null, null, "tag_name ASC", null);
		
		for(int i=0;i < cursor.getCount();i++){
			cursor.moveToPosition(i);
			tags.add(new Tag(cursor.getInt(0), cursor.getString(1), false,true));
		}
		cursor.close();
		
		return tags;
	}

	public int getTaggedCount(int tagId){
		Log.d(TAG, "Calculating items tagged with tag:"+tagId);
		
		int count = 0;
		// The WHERE on tags_user drops positions without a matching link, so the row count equals
		// the number of positions linked to the tag.
		Cursor cursor = mDbHelper.getWritableDatabase().query(
				"sp_positions"+
				" LEFT JOIN user_data.sp_position_tags tags_user ON sp_positions._id=tags_user.pos_id",
				null, 
				"tags_user.tag_id = '"+tagId+"'", 
			    null, null, null, null, null
		);

		if(cursor!=null){
			count=cursor.getCount();
			cursor.close();
		}
		
		Log.d(TAG, "Calculated "+count+" items tagged with tagId:"+tagId);
		return count;
		
	}
	
	/**
	 * Returns tags created by an user
	 * @return list with custom tags
	 */
	public List<Tag> getUserTags(){
		Log.d(TAG, "getUserTags()");
		
		ArrayList<Tag> tags = new ArrayList<Tag>();
		
		// Returns every user tag, whatever its show value, ordered by tag_priority.
		Cursor cursor = mDbHelper.getWritableDatabase().query(
				"user_data.sp_tags", 
				new String[]{"tag_id", "tag_name", "tag_priority", "show"}, 
				null, null, null, null, "tag_priority", null
			    );
		
		for(int i=0;i < cursor.getCount();i++){
			cursor.moveToPosition(i);
			tags.add(new Tag(cursor.getInt(0) ,cursor.getString(1), false,true));
		}
		
		cursor.close();
		
		return tags;
	}

	public Webservice getWebservice(){
		// Created on first call with the context stored by init, then reused.
		if(webservice==null)
			webservice=new Webservice(mContext);
		return webservice;
	}
	
	
	/**
	 * Initialize dao
	 * @param c Context
	 * @param dbversion version of db schema
	 */
	public void init(Context c, int dbversion){
		
		// The context is replaced on every call, even when init returns early below.
		mContext = c;
		Log.d(TAG, "Initing PositionDbDao");
		
		if(inited){
			Log.d(TAG, "Dao was already inited");
			return;
		}
		
		// The development resource flag selects a separate database file, keeping test data apart
		// from normal data.
		if(!mContext.getResources().getBoolean(R.bool.development)){
			mDbHelper = new DbHelper(c,"positions",dbversion).init();
		}else{
			mDbHelper = new DbHelper(c,"positionsDevelopment",dbversion).init();
		}
			
		inited = true;
	}

	/**
	 * Checks if position has been tagged with given tag
	 * @param positionId
	 * @param tagId
	 * @return true if tagged
	 */
	public boolean isTagged(int positionId,int tagId){
		
		Cursor cursor = mDbHelper.getWritableDatabase().query("user_data.sp_position_tags tags_user",new String[]{"pos_id"},"pos_id=? AND tag_id=?",
				new String[]{String.valueOf(positionId),String.valueOf(tagId)},null, null, null, null);
		
		boolean returnVar=false;
		// Any matching row means tagged; the row contents are not read.
		if(cursor.moveToFirst()){
			returnVar = true;
		}
		
		cursor.close();
		return returnVar;
	}
	
	/**
	 * Set counter for a position
	 */
	public void setCounter(int positionId, int value){
		ContentValues cv = new ContentValues();
		cv.put("count", value);
		
		// Same update-then-insert pattern as counterReset, but the inserted row carries the given
		// value.
		if(mDbHelper.getWritableDatabase().update("user_data.sp_pos_data", cv, "_id="+positionId,null)<1){
			Log.d(TAG, "Update counter failed, tryng to insert");
			mDbHelper.getWritableDatabase().execSQL("INSERT INTO user_data.sp_pos_data (_id,count) VALUES ("+positionId+","+value+");");
		}
	}
	
	/**
	 * Sets new (user defined) tag
	 * @param positionId
	 * @param newTagId
	 */
	public void setTag(int positionId,int newTagId){
		
		//check if already has this tag
		if(isTagged(positionId, newTagId))
			return;
		
		ContentValues cv = new ContentValues();
		cv.put("pos_id", positionId);
		cv.put("tag_id", newTagId);
		
		
		// insert returns -1 on failure, which this check logs.
		long result=mDbHelper.getWritableDatabase().insert("user_data.sp_position_tags",null,cv);
    	if(result<1){
    		Log.e(TAG,"Error while tagging position:"+positionId+" with tag:"+newTagId);
    	}
		
	}

	/**
	 * Updates ratings for a position
	 * @param id Position id
	 * @param ratings	all ratings
	 */
	public void updateRatings(int id,Rating ratings){
		ContentValues cv = new ContentValues();
		// Ratings are divided by 10 before storing, so 45 becomes 4.5; the Map overload below
		// stores values unchanged.
		cv.put("rating_m", ratings.ratingMale/10.0f);
		cv.put("rating_f", ratings.ratingFemale/10.0f);
		cv.put("rating_count_m", ratings.ratingMaleCount);
		cv.put("rating_count_f", ratings.ratingFemaleCount);
		
		if(mDbHelper.getWritableDatabase().update("user_data.sp_ratings", cv, "_id="+id,null)<1){							
			Log.w(TAG, "Error while updating position: "+id+" with "+ratings);
			// _id is added only for the insert, because the update locates its row through the
			// where clause.
			cv.put("_id", id);
			if(mDbHelper.getWritableDatabase().insert("user_data.sp_ratings", null, cv)>0){
				Log.d(TAG, "Position "+id+" has been updated with:"+ratings);
			}
		}
	}
	
	/**
	 * Update ratings in db
	 * @param ratings
	 */
	public void updateRatings(Map<Integer,Rating> ratings){
		if(ratings==null){
			Log.e(TAG, "updateRatings got NULL as an argument");
			return;
		}
		
		Log.d(TAG, "Preparing to update "+ratings.size()+" records");
		
		// One ContentValues is reused for all entries; clearing it after each one stops an _id
		// added for an insert from reaching the next update.
		ContentValues cv = new ContentValues();
		
		for(Map.Entry<Integer, Rating> entry : ratings.entrySet()){
			
			Integer position_id = entry.getKey();
			Rating rating= entry.getValue();
			
			cv.put("rating_m", rating.ratingMale);
			cv.put("rating_f", rating.ratingFemale);
			cv.put("rating_count_m", rating.ratingMaleCount);
			cv.put("rating_count_f", rating.ratingFemaleCount);
			
			
			// A missing rating row for a position is created with the same values plus its _id.
			if(mDbHelper.getWritableDatabase().update("user_data.sp_ratings", cv, "_id="+position_id,null)<1){				
				Log.d(TAG, "Error while updating db rating_id:"+position_id+" trying to insert");
				cv.put("_id", position_id);
				mDbHelper.getWritableDatabase().insert("user_data.sp_ratings", null, cv);
			}
			cv.clear();
		}
		
	}
	
	/**
	 * deletes user tag
	 * @param tagId
	 */
	private void deleteUserTag(int tagId){
		Log.d(TAG, "Deleting tag: "+tagId);
		// Removes only the tag row; deleteTag calls this after the last position link for the tag
		// is gone.
		mDbHelper.getWritableDatabase().execSQL("DELETE FROM user_data.sp_tags WHERE tag_id='"+tagId+"'");
	}
	
	/**
	 * Joins the entries with delim between them; a null entry adds nothing but still gets its
	 * delimiter. ["a","b"] with " OR " gives "a OR b", and an empty array gives an empty string.
	 */
	private String implode(String[] ary, String delim) {
	    String out = "";
	    for(int i=0; i<ary.length; i++) {
	        if(i!=0) { out += delim; }
	        if(ary[i]!=null) {
	        		out += ary[i];
	        }
	    }
	    return out;
	}	 
	
}
