/*
 * Creates and opens the app's SQLite database through SQLiteOpenHelper, and offers static checks
 * for whether a table or a column exists. When the database file is first made, Android calls
 * onCreate, which builds seven tables: category, tenorgif, tenorele, tenorgifcache, tenorgiffav,
 * image and searched_keys. The tenorele, cache and favourite tables link to tenorgif by its text
 * tid column, not by its integer id key. The two static checks each open a cursor, close it in a
 * finally block, and return false after logging if the query throws.
 */
package com.rendalin.gifkiller.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GifDbHelper extends SQLiteOpenHelper {

    /** The Constant DB_NAME. */
    private static final String DB_NAME = "gifkiller.db";

    /** The Constant DB_VERSION. */
    private static final int DB_VERSION = 1;


    /**
     * Category rows have their own integer id and no link to the gif tables.
     */
    private static final String CREATE_CATEGORY = "CREATE TABLE category (" +
            "id INTEGER PRIMARY KEY," +
            "searchterm TEXT," +
            "path TEXT," +
            "image TEXT," +
            "name TEXT)" ;

    /**
     * Each GIF has both an integer primary key id and a text tid, and the other tables join on
     * tid.
     */
    private static final String CREATE_TENOR_GIF = "CREATE TABLE tenorgif (" +
            "id INTEGER PRIMARY KEY," +
            "url TEXT," +
            "created FLOAT," +
            "shares INTEGER," +
            "itemurl TEXT," +
            "composite TEXT," +
            "hasaudio BOOLEAN," +
            "title TEXT," +
            "tid TEXT," +
            "tags TEXT)" ;

    /**
     * This table has no primary key, so several rendition rows can share one tid and duplicates
     * are not rejected.
     */
    private static final String CREATE_TENOR_ELE = "CREATE TABLE tenorele (" +
            "tid TEXT," +
            "url TEXT," +
            "dimswidth INTEGER," +
            "dimsheight INTEGER," +
            "size INTEGER," +
            "preview TEXT," +
            "eletype INTEGER," +
            "duration FLOAT," +
            "FOREIGN KEY (tid) REFERENCES tenorgif (tid))" ;


    /**
     * A cache row pairs a tid with an integer cachetime, and nothing here limits it to one row per
     * tid.
     */
    private static final String CREATE_TENOR_GIF_CACHE = "CREATE TABLE tenorgifcache (" +
            "id INTEGER PRIMARY KEY," +
            "tid TEXT," +
            "cachetime INTEGER," +
            "FOREIGN KEY (tid) REFERENCES tenorgif (tid))" ;

    private static final String CREATE_TENOR_GIF_FAV = "CREATE TABLE tenorgiffav (" +
            "id INTEGER PRIMARY KEY," +
            "tid TEXT," +
            "FOREIGN KEY (tid) REFERENCES tenorgif (tid))" ;

    private static final String CREATE_IMAGE = "CREATE TABLE image (" +
            "id INTEGER PRIMARY KEY," +
            "url TEXT," +
            "imageblob BLOB)" ;

    private static final String CREATE_SEARCHED_KEYS = "CREATE TABLE searched_keys (" +
            "id INTEGER PRIMARY KEY," +
            "time INTEGER," +
            "val TEXT)" ;


    public GifDbHelper( Context context) {
        // The null factory selects the default cursor factory; DB_VERSION is stored in the file
        // and compared on each open to decide whether onCreate or onUpgrade runs.
        super( context,DB_NAME,null, DB_VERSION );
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // The statements run in this order, and tenorgif is created before the three tables that
        // declare a reference to it.
        db.execSQL(CREATE_CATEGORY);
        db.execSQL(CREATE_TENOR_GIF);
        db.execSQL(CREATE_TENOR_ELE);
        db.execSQL(CREATE_TENOR_GIF_CACHE);
        db.execSQL(CREATE_TENOR_GIF_FAV);
        db.execSQL(CREATE_IMAGE);
        db.execSQL(CREATE_SEARCHED_KEYS);
    }


    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }


    /**
     * Check table exist or not.
     *
     * @param database the database
     * @param tableName the table name
     * @return true, if successful
     */
    public static boolean tableExists(SQLiteDatabase database, String tableName)
    {
        boolean exists = false;
        Cursor cursor = null;
        try
        {
            // The name is bound as a parameter, and sqlite_master holds indexes, views and
            // triggers as well as tables, so a match on any of those also counts.
            cursor = database.rawQuery("select name from sqlite_master where name = ?", new String[]{tableName});
            if (cursor != null)
            {
                // Any count other than 1, including 0, leaves the result false.
                if (cursor.getCount() == 1)
                {
                    exists = true;
                }
            }
        }
        catch (Exception ex) {
            // Any failure, such as a closed database, is logged and the method returns false
            // rather than throwing.
            Log.e("DBHelper", "checkTableExist..." + ex.getMessage());
        } finally {
            // Closing in finally releases the cursor on both the success and the exception paths.
            if (cursor!=null && !cursor.isClosed())
                cursor.close();
        }
        return exists;
    }


    /**
     * Check column exist or not.
     *
     * @param database the database
     * @param tableName the table name
     * @param columnName the column name
     * @return true, if successful
     */
    public static boolean columnExists(SQLiteDatabase database, String tableName, String columnName)
    {
        boolean exists = false;
        Cursor cursor = null;
        try
        {
            // table names cannot be bound, so quote the identifier instead
            cursor = database.rawQuery("SELECT * FROM \"" + tableName.replace("\"", "\"\"") + "\" LIMIT 0", null);
            // LIMIT 0 returns no rows, but the cursor still carries the column names, so the check
            // reads no data; for example, a name like a"b is sent as "a""b".
            if (cursor != null) {

                // getColumnIndex gives -1 for an absent name, so columnExists(db, "tenorgif",
                // "tags") is true; a missing table makes the query throw, which ends in false.
                exists = (cursor.getColumnIndex(columnName)!=-1);
            }
        }
        catch (Exception ex) {
            Log.e("DBHelper", "checkColumnExists..." + ex.getMessage());
        } finally {
            if (cursor!=null && !cursor.isClosed())
                cursor.close();
        }
        return exists;
    }
}
