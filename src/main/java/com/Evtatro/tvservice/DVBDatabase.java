/*
 * Wraps an SQLiteOpenHelper around a named database file. Every open creates the event, service
 * and parental-rating tables if missing, and the ATSC rating dimensions are seeded only when the
 * file is new. The constructor caches both handles before the table setup runs, because that setup
 * reaches the database through getWritableDatabase. After close the accessors return null, so
 * callers must drop the object once it is closed.
 */
package com.Evtatro.tvservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

/**
 * This class exposes the methods of the SQLITE database.
 */
public class DVBDatabase{
    
    /* database version */
    public static final int DVB_DB_VERSION = 2;
    
    /* database name*/
    private String db_name;
    
    private static final String TAG = "DVBDatabase";
    
    /* the ptr of native database */
    private int native_handle;

    /* sqliteopenhelper */
    private DatabaseHelper helper;
    
    /**
     * Cached once in the constructor and returned as is; they are usable only until close, after
     * which the getters return null.
     */
    private SQLiteDatabase readableDB;
    private SQLiteDatabase writableDB;

    /* set when the database file was created by this open */
    private boolean created = false;
        

    /**
     * Initialize the database handle. 
     * @param context the context handler.
     */
    public DVBDatabase(Context context, String db) {
        
        // Order matters: helper.getWritableDatabase is what creates a new file and calls
        // DatabaseHelper.onCreate, which sets created, so the created check must come after it.
        // builtinEPGTable is harmless on every construction because each table uses CREATE TABLE
        // IF NOT EXISTS.
        helper = new DatabaseHelper(context, db);
        
        /* get readable/writable sqlitedatabase handler */
        writableDB = helper.getWritableDatabase();
        readableDB = helper.getReadableDatabase();
        
        /* Create Table if not exist */
        builtinEPGTable();
        // True only when this construction created the file, so the rating rows are wiped and
        // reseeded once per new database rather than on each open.
        if (created) {
            builtinAtscDimensions();
        }
    }

    /**
     * Get the pointer of native sqlite3* object.
     */
    public int getNativeHandle() {
        if( helper == null ) {
            return 0;
        }else {
            return native_handle;
        }
    }

    /**
     * Get the readable handle of sqlite database.
     */
    public SQLiteDatabase getReadableDatabase() {
        if( helper == null ) {
            return null;
        }else {
            return readableDB;
        }
    }

    /**
     * Get the writable handle of sqlite database.
     */
    public SQLiteDatabase getWritableDatabase() {
        if( helper == null ) {
            return null;
        }else {
            return writableDB;
        }
    }


    /**
     * Close the database.
     */
    public void close() {
        // Closing the helper also closes the database it opened; nulling helper makes repeated
        // calls no-ops and switches the getters to null.
        if(helper != null) {
            helper.close();
            helper = null;

        }
    }

    /**
     * onCreate makes no tables itself; it only flags the new file for the outer constructor.
     * onUpgrade does nothing, so a version change leaves existing tables and rows as they are.
     */
    class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String db) {
            super(context, db, null, DVB_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            created = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }
    
    /**
     * Builds one row as literal SQL with 16 abbrev/text/lock slots, matching columns to values by
     * position. The graduated_scale column gets 0, values_defined gets locks.length, index_j gets
     * the graduated_scale argument and version gets 0. Example: the child dimension has 3 locks,
     * so values_defined is 3, slots 0 to 2 take its entries, and slots 3 to 15 get '', '' and -1.
     */
    private void insertNewDimension(int rating_region, String rating_region_name,
                        String name, int graduated_scale, int[] locks,
                        String[] abbrevs,String[] texts)
    {
        String sql = "insert into dimension_table(rating_region,rating_region_name,name,graduated_scale,";
        sql +="values_defined,index_j,version,";
        sql +="abbrev0,text0,lock0,abbrev1,text1,lock1,abbrev2,text2,lock2,";
        sql +="abbrev3,text3,lock3,abbrev4,text4,lock4,abbrev5,text5,lock5,abbrev6,text6,lock6,";
        sql +="abbrev7,text7,lock7,abbrev8,text8,lock8,abbrev9,text9,lock9,";
        sql +="abbrev10,text10,lock10,abbrev11,text11,lock11,";
        sql +="abbrev12,text12,lock12,abbrev13,text13,lock13,abbrev14,text14,lock14,abbrev15,text15,lock15) ";
        sql += "values("+rating_region+",'"+rating_region_name+"','"+name+"',0,"+locks.length+","+graduated_scale+",0";
        // abbrevs and texts must be at least as long as locks, or indexing throws. Locks beyond 16
        // are dropped while values_defined still counts them. Strings are spliced between single
        // quotes without escaping, so they must contain no quote character.
        for(int i=0;i<16;++i)
        {
            if(i<locks.length)
            {   
                sql += ",'"+abbrevs[i]+"'";
                sql += ",'"+texts[i]+"'";
                // The lock is written as a quoted string; the integer column affinity lets SQLite
                // store it as a number.
                sql += (",'"+locks[i]+"'");
            }
            else
            {
                sql+=",''";
                sql+=",''";
                sql+=(",-1");
            }
        }
        sql +=")";
        getWritableDatabase().execSQL(sql);
    }
    
    /**
     * All three CREATE statements share one try, so an exception in one skips the tables after it.
     * The exception is only printed, and the constructor carries on.
     */
    public void builtinEPGTable() {
        try {
            /* create the evt_table */
            String sql = "";
            sql += "CREATE TABLE IF NOT EXISTS evt_table ";
            sql += "(db_id integer primary key autoincrement, ";
            sql += "db_ts_id integer,";
            sql += "network_id integer, ";
            sql += "db_srv_id integer, ";
            sql += "event_id integer,";

            sql += "name text, ";
            sql += "start integer, ";
            sql += "end integer, ";
            sql += "descr text, ";
            sql += "items text, ";
            sql += "ext_descr text, ";

            sql += "rrt_ratings text)";
            
            Log.d(TAG, "builtinEPGTable is CREATE TABLE evt_table");
            getWritableDatabase().execSQL(sql);

            /* srv_table */
            sql = "CREATE TABLE IF NOT EXISTS srv_table ";
            sql += "(db_id integer primary key autoincrement, ";

            sql += "db_ts_id integer,";
            sql += "network_id integer, ";
            sql += "db_srv_id integer, ";
            sql += "name text,";
            sql += "freq integer,";
            sql += "bandwidth integer, ";

            sql += "pmt_pid integer,";

            sql += "video_pid integer, ";
            sql += "video_fmt integer, ";
            sql += "aud_pid integer, ";

            sql +="aud_pids text, ";
            sql +="aud_fmts text, ";

            sql += "LCN integer,";
            sql += "free_ca integer,";
            sql += "encode_format integer, ";
            sql += "favorite integer, ";
            sql += "majorChannel integer,";
            sql += "minorChannel integer)";

            
            Log.d(TAG, "builtinEPGTable is CREATE TABLE srv_table");
            getWritableDatabase().execSQL(sql);
   
            /* dimension_table. Used for parental block */
            sql = "CREATE TABLE IF NOT EXISTS dimension_table ";
            sql += "(db_id integer primary key autoincrement, ";
            sql += "rating_region integer,";
            sql += "rating_region_name text, ";
			sql += "name text, ";

            sql += "index_j integer,";
            sql += "graduated_scale integer,";
            sql += "version integer, ";

            sql += "values_defined integer,";
            sql += "abbrev0 text, text0 text, lock0 integer, ";
            sql += "abbrev1 text, text1 text, lock1 integer,";
            sql += "abbrev2 text, text2 text, lock2 integer,";

            sql += "abbrev3 text, text3 text, lock3 integer,";
            sql += "abbrev4 text, text4 text, lock4 integer,  ";
            sql += "abbrev5 text, text5 text, lock5 integer, ";

            sql += "abbrev6 text, text6 text, lock6 integer, ";
            sql += "abbrev7 text, text7 text, lock7 integer,";
            sql += "abbrev8 text, text8 text, lock8 integer, ";

            sql += "abbrev9 text, text9 text, lock9 integer, ";
            sql += "abbrev10 text, text10 text, lock10 integer, ";
            sql += "abbrev11 text, text11 text, lock11 integer, ";


            sql += "abbrev12 text, text12 text, lock12 integer,";
            sql += "abbrev13 text, text13 text, lock13 integer, ";
            sql += "abbrev14 text, text14 text, lock14 integer,";

            
            sql += "abbrev15 text, text15 text, lock15 integer)";
            
            Log.d(TAG, "builtinEPGTable is CREATE TABLE dimension_table");
            getWritableDatabase().execSQL(sql);

        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

	/**
	 * Insert builtin ATSC dimension information.Before this method is called,
	 * the database handler must be opened.
	 */
	public void builtinAtscDimensions() {
	    //clear old data. 
	    getWritableDatabase().execSQL("delete from dimension_table");
	    
	    /* all dimenssion */
	    String[] all_abbrev = {"TV-Y", "TV-Y7","TV-G", "TV-PG", "TV-14", "TV-MA"};
	    // The delete above removes every dimension row, so each call leaves exactly the nine rows
	    // inserted below. Each locks entry pairs with the abbrev and text at the same index; -1 is
	    // also the value insertNewDimension writes into unused slots.
	    String[] all_text = {"TV-Y", "TV-Y7","TV-G","TV-PG","TV-14","TV-MA"};
	    int[] all_text_locks = {0, 0,0,0,0,0};

	    /* entire_audience dimension */
	    String[] en_abbrevs = {"", "None","TV-G", "TV-PG", "TV-14", "TV-MA"};
	    String[] en_texts = {"", "None","TV-G", "TV-PG", "TV-14", "TV-MA"};
	    // Example: en_locks[2] belongs to TV-G, while the first two slots, empty and None, carry
	    // -1.
	    int[] en_locks = {-1,-1,0, 0, 0, 0};

	    /* child dimension */
	    String[] child_abbrevs = {"", "TV-Y", "TV-Y7"};
	    String[] child_texts = {"", "TV-Y","TV-Y7"};
	    int[] child_locks = {-1,0,0};
	    
	    /* dialogue dimension */
	    String[] dialog_abbrevs = {"", "D", "TV-G", "TV-PG", "TV-14", "TV-MA"};
	    String[] dialog_texts = {"", "D", "TV-G", "TV-PG", "TV-14", "TV-MA"};
	    int[] dialog_locks = {-1, -1, -1, 0, 0, -1};
	    
	    /* language dimension */
	    String[] language_abbrevs = {"", "L", "TV-G", "TV-PG", "TV-14", "TV-MA"};
	    String[] language_texts = {"", "L", "TV-G", "TV-PG", "TV-14", "TV-MA"};
	    int[] language_locks = {-1, -1, -1, 0, 0, 0};

	    /* sex dimension */
	    String[] sex_abbrevs = {"", "S", "TV-G", "TV-PG", "TV-14", "TV-MA"};
	    String[] sex_texts = {"","S","TV-G", "TV-PG", "TV-14", "TV-MA"};
	    int[] sex_locks = {-1, -1, -1, 0, 0, 0};
	    
	    /* violence dimension */
	    String[] violence_abbrevs = {"", "V", "TV-G", "TV-PG", "TV-14", "TV-MA"};
	    String[] violence_texts = {"", "V", "TV-G", "TV-PG", "TV-14", "TV-MA"};
	    int[] violence_locks = {-1, -1,-1,0, 0, 0};
	    
	    /* fantasy violence dimension */
	    String[] fantasy_abbrevs = {"", "FV", "TV-Y7"};
	    String[] fantasy_texts = {"", "FV","TV-Y7"};
	    int[] fantasy_locks = {-1,-1,0};

	    /* MPAA dimension */
	    String[] mpaa_abbrevs = {"", "N/A", "G", "PG", "PG-13", "R", "NC-17", "X", "NR"};
	    String[] mpaa_texts = {"", "MPAA Rating Not Applicable",
	            "Suitable for AllAges", "Parental GuidanceSuggested",
	            "Parents Strongly Cautioned",
	            "Restricted, under 17 must be accompanied by adult",
	            "No One 17 and Under Admitted", "No One 17 and Under Admitted",
	            "\u201cNot Rated by MPAA"};
	    // Nine entries, so the MPAA row fills slots 0 to 8 and leaves 9 to 15 empty.
	    int[] mpaa_locks = {-1,-1, 0, 0, 0, 0, 0, 0,0};

	    /* insert Dimension_table */
	    insertNewDimension(1, "US (50 states + possessions)", "Entire Audience", 0, en_locks, en_abbrevs, en_texts);
        insertNewDimension(1, "US (50 states + possessions)", "Dialogue", 1, dialog_locks, dialog_abbrevs, dialog_texts);
        insertNewDimension(1, "US (50 states + possessions)", "Language", 2, language_locks, language_abbrevs, language_texts);
        
        insertNewDimension(1, "US (50 states + possessions)", "Sex", 3, sex_locks, sex_abbrevs, sex_texts);
        insertNewDimension(1, "US (50 states + possessions)", "Violence", 4, violence_locks, violence_abbrevs,violence_texts);
        
        insertNewDimension(1, "US (50 states + possessions)", "Children", 5, child_locks, child_abbrevs, child_texts);
        insertNewDimension(1, "US (50 states + possessions)", "Fantasy violence", 6, fantasy_locks, fantasy_abbrevs, fantasy_texts);
        insertNewDimension(1, "US (50 states + possessions)", "MPAA", 7, mpaa_locks, mpaa_abbrevs, mpaa_texts);
        insertNewDimension(1, "US (50 states + possessions)", "All", -1, all_text_locks, all_abbrev, all_text);
        //for canadian rating, there's english and french language.
        /* english "en" */
        String[] en_marktext = {"E", "C", "C8+", "G", "PG", "14+", "18+"};
        String[] en_hovertext = {"Exempt", "Children", "8+", "General", "PG", "14+", "18+"};
        
        /* french "fr"  */
        String[] fr_marktext = {"E", "G", "8 ans+", "13 ans+", "16 ans+", "18 ans+"};
        String[] fr_hovertext = {"Exempt\u00e9es", "Pour tous", "8+", "13+", "16+", "18+"};
	}

	/**
	 * Reads and logs the platform API level; the initial 0 is returned only if reading SDK_INT
	 * throws NumberFormatException.
	 */
	private int getAndroidSDKVersion() {
      int version = 0;
      try {
           version = Build.VERSION.SDK_INT;
      } catch (NumberFormatException e) {
      }
      Log.d(TAG,"getAndroidSDKVersion is "+version);
      return version;
	}

}
