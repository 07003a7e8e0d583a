/*
 * Exposes the DVB SQLite database through a content provider whose URIs map to table names, plus
 * two URIs that run the caller's selection string as raw SQL. A static, reference-counted
 * DVBDatabase is shared by every provider instance. openDatabase builds it on the first call and
 * attaches the database file under the alias filedb. closeDatabase tears it down on the last call,
 * after copying evt_table into filedb. onCreate first copies an asset database into place if
 * missing, then opens the shared database; the CRUD methods return null or 0 while none is open.
 */
package com.Evtatro.tvservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DVBDataProvider extends ContentProvider {
	private static final String TAG = "DVBDataProvider";
	private static final String AUTHORITY = "com.Evtatro.tvservice.DVBDataProvider";
	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	private static final String DB_NAME = "dvb.db";
	private static final int DB_VERSION = 6;
	private static final String DB_VERSION_FIELD = "DATABASEVERSION";

	//CONSTANT
	private static final int
		NET = 1,
		NET_ID = 2,
		TS = 3,
		TS_ID = 4,
		SRV = 5,
		SRV_ID = 6,
		EVT = 7,
		EVT_ID = 8,
		COUNTRY = 9,
		COUNTRY_ID = 10,
		FREQ = 11,
		FREQ_ID = 12,
		REC = 13,
		REC_ID = 14,
		GRP_MAP = 15,
		GRP_MAP_ID = 16,
		SUBTITLE = 17,
		SUBTITLE_ID = 18,
		TELETEXT = 19,
		TELETEXT_ID = 20,
		RAW_SQL = 21,
		DIMENSION = 22,
		DIMENSION_ID = 23,
		SAT_PARA = 24,
		SAT_PARA_ID = 25,
		EXEC_SQL = 26,
		IMPORT_DB = 27,
		EXPORT_DB = 28;
	
	
	/**
	 * Public entry points for raw SQL. A query on RD_URL runs its selection as a read query and
	 * returns the cursor. WR_URL is registered under the same code as exec_sql, so its selection
	 * is executed as a statement and query returns null.
	 */
	public final static Uri RD_URL = Uri.parse("content://" + AUTHORITY + "/rd_db");
	public final static Uri WR_URL = Uri.parse("content://" + AUTHORITY + "/wr_db");

	/**
	 * Number of openDatabase calls not yet matched by closeDatabase; only the call that finds 0
	 * builds mDB, and only the close that finds 1 releases it.
	 */
	private static int openCount = 0;
	//attached filedb
	private static boolean isAttached = false;
	private static String mFileDBPath = null;
	private static DVBDatabase mDB = null;
	private static SharedPreferences mSharedPref = null;
	/**
	 * Any unregistered path gives NO_MATCH, which getTableName turns into null, so the CRUD
	 * methods throw IllegalArgumentException. The /# variants do match, but they also have no
	 * table name, so a URI ending in srv_table/5 ends in the same exception.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	static{
		URI_MATCHER.addURI(AUTHORITY, "srv_table", SRV);
		URI_MATCHER.addURI(AUTHORITY, "srv_table/#", SRV_ID);
		URI_MATCHER.addURI(AUTHORITY, "evt_table", EVT);
		URI_MATCHER.addURI(AUTHORITY, "evt_table/#", EVT_ID);
		URI_MATCHER.addURI(AUTHORITY, "country_table", COUNTRY);
		URI_MATCHER.addURI(AUTHORITY, "country_table/#", COUNTRY_ID);
		URI_MATCHER.addURI(AUTHORITY, "freq_table", FREQ);
		URI_MATCHER.addURI(AUTHORITY, "freq_table/#", FREQ_ID);
		URI_MATCHER.addURI(AUTHORITY, "dimension_table", DIMENSION);


		URI_MATCHER.addURI(AUTHORITY, "exec_sql", EXEC_SQL);
		URI_MATCHER.addURI(AUTHORITY, "import_db", IMPORT_DB);
		URI_MATCHER.addURI(AUTHORITY, "export_db", EXPORT_DB);
		URI_MATCHER.addURI(AUTHORITY, "rd_db", RAW_SQL);
		URI_MATCHER.addURI(AUTHORITY, "wr_db", EXEC_SQL);
	}

    /**
     * Every call must be paired with closeDatabase. Synchronized on the class together with
     * closeDatabase, so openCount, isAttached and mDB change as one step.
     */
    public static synchronized void openDatabase(Context context) {
        if(openCount == 0 ) {
            Log.d(TAG, ">>>>>>>>>>>>>>>> openDatabase >>>>>>>>>>>>>>>>>>>>");
            DVBDatabase tmpDB = new DVBDatabase(context, DB_NAME);
            mFileDBPath = tmpDB.getReadableDatabase().getPath();
            if(!isAttached) {
                isAttached = true;
                Log.d(TAG, "attach database.........." + mFileDBPath);
                tmpDB.getWritableDatabase().execSQL("attach database '" + mFileDBPath + "' as filedb");
                Log.d(TAG, "load data from file to memory..........");
                loadDBFromFile();
            }
            tmpDB.close();
            mDB = new DVBDatabase(context,DB_NAME);
        }
        openCount++;
    }

    /**
     * Example: open twice gives a count of 2. The first close leaves 1 without touching mDB. The
     * second persists evt_table, tears down and leaves 0. A third close would reach -1 and is
     * clamped back to 0.
     */
    public static synchronized void closeDatabase() {
        if(openCount == 1) {

            Cursor cur=mDB.getReadableDatabase().rawQuery("select * from evt_table", null);
            if (cur!= null)
            {
                Log.d(TAG,"###### closeDatabase cur is cur.getCount() "+cur.getCount());
                cur.close();
            }
            else
            {
                Log.d(TAG,"######  cur is null == 0 ");
            }

            Log.d("########","##### closeDatabase#####");
            // Replaces the file copy of the event table wholesale: the old filedb.evt_table is
            // dropped and rebuilt from the current rows. This needs filedb still attached, so it
            // must precede the detach below.
            mDB.getWritableDatabase().execSQL("drop table if exists filedb.evt_table");
            mDB.getWritableDatabase().execSQL("create table filedb.evt_table as select * from evt_table");
            /* detach database by execSQL */
            mDB.getWritableDatabase().execSQL("detach database filedb");
            isAttached = false;
            mDB.close();
            // With mDB null, query, insert, update and delete return null or 0 until openDatabase
            // runs again.
            mDB = null;
        }
        openCount--;
        if(openCount < 0) {
            openCount = 0;
        }
    }

	public static DVBDatabase getDatabase() {

		return mDB;
	}

	public static String getFileDBPath() {
		return mFileDBPath;
		
	}

	/**
	 * Copies the dvb.db asset in 1024-byte chunks, and only when no file exists there yet, so an
	 * existing database is never overwritten. Any failure, including a missing asset, is logged
	 * and swallowed, and onCreate still goes on to openDatabase.
	 */
	private void importDB(Context context) {
		
		try {
			File dir = new File("/data/data/com.Evtatro.tvapp/databases");
			if(!dir.exists())
			{
				dir.mkdir();
			}
			try (InputStream is = context.getResources().getAssets().open("dvb.db")) {
				// copy the asset database on first run
				File dvbFile = new File("/data/data/com.Evtatro.tvapp/databases/dvb.db");
				if(!dvbFile.exists())
				{
					Log.d(TAG, ">>>>>>>>>>>>>>>> importDB from Asset dvb.db");
					try (OutputStream os = new FileOutputStream("/data/data/com.Evtatro.tvapp/databases/dvb.db")) {
						byte[] data = new byte[1024];
						int count;
						while ((count = is.read(data)) > 0) {
							os.write(data, 0, count);
						}
					} catch (IOException e) {
						// a partial copy would count as imported on the next start
						dvbFile.delete();
						throw e;
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "importDB failed: " + e);
		}
	}

	/**
	 * importDB runs first so that a database copied from the assets is the one opened; success is
	 * reported only if the shared mDB exists afterwards.
	 */
	public boolean onCreate() {
		Log.d(TAG, "DVBDataProvider onCreate");
		importDB(getContext());
		openDatabase(getContext());
		return (mDB != null);
	}

	/**
	 * RAW_SQL runs selection as a read query with no bound arguments and returns its cursor.
	 * EXEC_SQL executes selection and returns null. Table codes run an ordinary query; projection,
	 * selectionArgs and sortOrder matter only on that path.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if( null == mDB ) {
			return null;
		}

		int type = URI_MATCHER.match(uri);
		String tableName = getTableName(type);
		// Only the two SQL codes may continue without a table name; every other code lacking one
		// is rejected here.
		if (tableName == null && type != RAW_SQL && type != EXEC_SQL) {
			// check if type != RAW
			throw new IllegalArgumentException("Unkown URI: " + uri);
		}

		Cursor cur = null;
		if (type == RAW_SQL) {
			cur =   mDB.getReadableDatabase().rawQuery(selection, null);
		} else if ( type == EXEC_SQL ) {
			Log.d(TAG, "DVBDataProvider excute raw sql");
			mDB.getWritableDatabase().execSQL(selection);
		} else if ( type == IMPORT_DB ) {
			Log.d(TAG, "Import database from " + selection);
		} else if ( type == EXPORT_DB ) {
			
		} else {
			cur = mDB.getReadableDatabase().query(tableName, projection, selection,
								selectionArgs, null, null, sortOrder);
			if (cur != null)
				cur.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cur;
	}

	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Returns the root URI with the new row id appended, not the table URI. SQLiteDatabase.insert
	 * yields -1 on failure, and that then becomes the last segment.
	 */
	public Uri insert(Uri uri, ContentValues arg1) {
		if( null == mDB ) {
			return null;
		}
		
		String tableName = getTableName(URI_MATCHER.match(uri));
		if (tableName == null) {
			throw new IllegalArgumentException("Unkown URI: " + uri);
		}

		long rowID = mDB.getWritableDatabase().insert(tableName, "", arg1);
		Uri retUri = Uri.withAppendedPath(CONTENT_URI, "" + rowID);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return retUri;
	}

	/**
	 * Returns the number of removed rows and notifies observers on the root URI even when that
	 * number is 0; update follows the same pattern.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if( null == mDB ) {
			return 0;
		}
		
		String tableName = getTableName(URI_MATCHER.match(uri));
		if (tableName == null) {
			throw new IllegalArgumentException("Unkown URI: " + uri);
		}
		int rowNum = mDB.getWritableDatabase().delete(tableName, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return rowNum;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if( null == mDB ) {
			return 0;
		}
		
		String tableName = getTableName(URI_MATCHER.match(uri));
		if (tableName == null) {
			throw new IllegalArgumentException("Unkown URI: " + uri);
		}
		int rowNum = mDB.getWritableDatabase().update(tableName, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return rowNum;	
	}
	
	/**
	 * Only list codes have table names, so every *_ID code, RAW_SQL and NO_MATCH (-1) fall through
	 * to null.
	 */
	private String getTableName(int id)
	{
		String name = null;
		switch(id)
		{
		case SRV:
			name = "srv_table";
			break;
		case NET:
			name = "net_table";
			break;
		case TS:
			name = "ts_table";
			break;
		case EVT:
			name = "evt_table";
			break;
		case COUNTRY:
			name = "country_table";		
			break;
		case FREQ:
			name = "freq_table";
			break;
		case REC:
			name = "rec_table";
			break;
		case GRP_MAP:
			name = "grp_map_table";
			break;
		case SUBTITLE:
			name = "subtitle_table";
			break;
		case TELETEXT:
			name = "teletext_table";
			break;
		case DIMENSION:
			name = "dimension_table";
			break;
		case SAT_PARA:
			name = "sat_para_table";
			break;
		
		case RAW_SQL:		
		default:
			name = null;
		}
		return name;
	}
	//FIXME: Is there a better way to achieve it?
	private static void loadDBFromFile() {
		Log.d(TAG, "Loading database from file " + getFileDBPath() + " to memory...");
		if( null == getDatabase() ) {
			return;
		}
		
		getDatabase().getWritableDatabase().execSQL("delete from evt_table");
		getDatabase().getWritableDatabase().execSQL("insert into evt_table select * from filedb.evt_table");
		Log.d(TAG, "Loading Done!");
	}
}
