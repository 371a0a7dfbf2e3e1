package com.sf.sp.dao;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copies prebuilt SQLite files from assets into the app's databases folder and attaches the user
 * database to the main one, so tables prefixed with user_data resolve across both files.
 */
public class DbHelper extends SQLiteOpenHelper {
	public static final String DB_NAME_DEVELOPMENT = "positionsDevelopment";
	public static final String DB_NAME_RELEASE = "positions";
	/**
	 * Static, so a new instance built with another name changes the database that init and
	 * onUpgrade work on for every instance.
	 */
	private static String dbname = DB_NAME_RELEASE;

	private static final String DB_USER_NAME_ALIAS = "user_data";
	private static final String DB_USERDB_NAME = "positions-user";

	private final String TAG = getClass().getSimpleName();

	private String mPath;
	private final Context mContext;
	/**
	 * The version that onUpgrade last replaced the files for, or 0; openDataBase then reopens on
	 * the new files.
	 */
	private int mReplacedVersion;

	public static final String TABLE_POSITIONS = "sp_positions";
	/**
	 * These names are valid only on a connection where the user database is attached as user_data.
	 */
	public static final String TABLE_USER_TAGS = DB_USER_NAME_ALIAS + ".sp_tags";
	public static final String TABLE_POSITION_TAGS = DB_USER_NAME_ALIAS
			+ ".sp_position_tags";

	/**
	 * A single string holding the full select list; the idxPL_ indexes below follow its column
	 * order.
	 */
	public static final String[] POSITIONS_QUERY_FIELDS = { "DISTINCT "
			+ TABLE_POSITIONS + "._id, name,"
			+ " posdata.count, ratings.rating_m, ratings.rating_f,"
			+ " ratings.rating_count_m, ratings.rating_count_f, animated" };

	/**
	 * LEFT JOINs keep positions without data, ratings or tags; tag joins may repeat a row, which
	 * the DISTINCT in the field list collapses.
	 */
	public static final String POSITIONS_QUERY_TABLE = TABLE_POSITIONS
			+ " LEFT JOIN " + DB_USER_NAME_ALIAS + ".sp_pos_data posdata"
			+ " ON " + TABLE_POSITIONS + "._id=posdata._id" + " LEFT JOIN "
			+ DB_USER_NAME_ALIAS + ".sp_ratings ratings" + " ON "
			+ TABLE_POSITIONS + "._id=ratings._id" + " LEFT JOIN "
			+ "sp_position_tags tags_default" + " ON " + TABLE_POSITIONS
			+ "._id=tags_default.pos_id" + " LEFT JOIN "
			+ TABLE_POSITION_TAGS + " tags_user" + " ON " + TABLE_POSITIONS
			+ "._id=tags_user.pos_id";

	public static final int idxPL_ID = 0;
	public static final int idxPL_NAME = 1;
	public static final int idxPL_COUNT = 2;
	public static final int idxPL_RATE_M = 3;
	public static final int idxPL_RATE_F = 4;
	public static final int idxPL_RATE_COUNT_M = 5;
	public static final int idxPL_RATE_COUNT_F = 6;
	public static final int idxPL_ANIMATED = 7;

	public static final String FIELD_TAG_ID = "tag_id";
	public static final String FIELD_TAG_VALUE = "tag_value";
	public static final String FIELD_TAG_PRIORITY = "tag_priority";
	public static final String FIELD_TAG_NAME = "tag_name";
	public static final String FIELD_POSITION_ID = "pos_id";
	public static final String FIELD_TAG_SHOW = "show";

	public static final int idxPI_NAME = 0;
	public static final int idxPI_DESCRIPTION = 1;
	public static final int idxPI_ANIMATED = 2;
	public static final int idxPI_COUNT = 3;

	public DbHelper(Context context, String dbname, int dbversion) {
		super(context, dbname, null, dbversion);
		DbHelper.dbname = dbname;
		mContext = context;
		// The context's database folder, where SQLiteOpenHelper and attachUserDb open the files.
		mPath = mContext.getDatabasePath(dbname).getParent() + "/";
	}

	/**
	 * Must be called after construction: copies both databases from assets if absent, then opens
	 * the main one with the user database attached.
	 */
	public DbHelper init() {
		try {
			checkAndCreateDataBase(dbname);
			checkAndCreateDataBase(DB_USERDB_NAME);
		} catch (IOException e) {
			throw new Error("Unable to create database");
		}

		Log.d(TAG, "Openning databases");
		openDataBase(dbname);
		return this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "New database found, old version:" + oldVersion
				+ " new version:" + newVersion);
		Log.d(TAG, "Starting DB replace process");

		try {
			// The bundled main database always replaces the installed one on any upgrade.
			replaceDatabase(mPath, dbname);
		} catch (IOException e) {
			throw new Error("Error copying database " + dbname);
		}

		// Process user database
		if (oldVersion < 200) {
			try {
				replaceDatabase(mPath, DB_USERDB_NAME);
			} catch (IOException e) {
				throw new Error("Error copying database " + dbname);
			}
		}

		mReplacedVersion = newVersion;
		Log.d(TAG, "DB UPGRADE COMPLETED");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// do nothing, no downgrade needed so far
	}

	private void replaceDatabase(String path, String name) throws IOException {
		Log.d(TAG, "Deleting old db file:" + path + name);
		File oldDBFile = new File(path + name);
		if (oldDBFile != null) {
			if (oldDBFile.delete()) {
				Log.d(TAG, "Old DB file delete success");
			} else {
				Log.d(TAG, "Old DB file delete failed");
			}
		}
		// Asset file name and installed file name are the same.
		copyDataBase(name, name);
	}

	private SQLiteDatabase openDataBase(String databaseName)
	        throws SQLException {
		Log.d(TAG, "Opening database " + mPath + databaseName);
		// getWritableDatabase may trigger onUpgrade, which replaces the files before the attach
		// runs.
		SQLiteDatabase db = this.getWritableDatabase();
		if (mReplacedVersion > 0) {
			// That connection still reads the deleted file: close it, stamp the new file with the
			// version and open again on it.
			close();
			SQLiteDatabase replaced = SQLiteDatabase.openDatabase(mPath + databaseName, null,
			        SQLiteDatabase.OPEN_READWRITE);
			replaced.setVersion(mReplacedVersion);
			replaced.close();
			mReplacedVersion = 0;
			db = this.getWritableDatabase();
		}
		attachUserDb(db);
		return db;
	}

	private void attachUserDb(SQLiteDatabase database) {

		File userDbFile = mContext.getDatabasePath(DB_USERDB_NAME);
		Log.d(TAG, "Attaching user database " + userDbFile.getPath());
		// Without the file the attach is skipped, and every query using user_data tables will
		// fail.
		if (userDbFile != null && userDbFile.exists()) {
			database.execSQL("attach database ? as " + DB_USER_NAME_ALIAS,
			        new String[] { userDbFile.getPath() });
			logAttachedDbs(database);
		} else {
			Log.e(TAG, "Could not find path for user database");
		}
	}

	/**
	 * True only when the file exists and opens read-only; a corrupt file counts as missing.
	 */
	private boolean checkDataBase(String dbname) {
		boolean result = false;
		String path = mPath + dbname;
		File file = new File(path);

		if (file.exists()) {
			try {
				SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(path,
				        null, SQLiteDatabase.OPEN_READONLY);
				checkDB.close();
				result = true;

			} catch (SQLiteException e) {
			}

		}
		return result;
	}

	/**
	 * Copies database from assets folder to internal memory
	 * 
	 * @param asset_name
	 *            Database name in assets folder
	 * @param db_name
	 *            Db name in this app
	 * @throws IOException
	 */
	private void copyDataBase(String asset_name, String db_name)
	        throws IOException {
		Log.d(TAG, "Copying database:" + mPath + db_name);
		// Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(asset_name);

		// Path to the just created empty db
		String outFileName = mPath + db_name;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;

		// read returns -1 at end of stream; a 0 return would also end the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Checks if data base with given name exists, if not it copies it to the
	 * path specified by mPath
	 * 
	 * @param databaseName
	 * @throws IOException
	 */
	private void checkAndCreateDataBase(String databaseName) throws IOException {
		// find the database in datafolder
		boolean databaseExists = checkDataBase(databaseName);

		if (databaseExists) {
			Log.d(TAG, "Database: " + mPath + databaseName + " already exists");
		} else {
			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			this.getReadableDatabase();

			Log.d(TAG, "Database not found, creating database: " + mPath
			        + databaseName);
			try {
				// Closes the helper's connection before the file is overwritten beneath it.
				close();
				copyDataBase(databaseName, databaseName);
			} catch (IOException e) {
				throw new Error("Error copying database: " + e.getMessage());
			}
			// The result is ignored; a failed copy is not reported here.
			checkDataBase(databaseName);
		}

	}

	@TargetApi(11)
	private void logAttachedDbs(SQLiteDatabase database) {
		// getAttachedDbs exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.d(TAG, "Currently attached db's:");
			List<Pair<String, String>> dbs = database.getAttachedDbs();
			for (Pair<String, String> pair : dbs) {
				Log.d(TAG, pair.first + " ->> " + pair.second);
			}
		}
	}
}
