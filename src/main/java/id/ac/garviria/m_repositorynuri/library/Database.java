/*
 * Opens the app's SQLite database file through SQLiteOpenHelper at version 2. When the file is
 * first created, it builds the tables by running SQL statements stored as string resources, so the
 * helper needs a Context to read them.
 */
package id.ac.garviria.m_repositorynuri.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import id.ac.garviria.m_repositorynuri.R;

public class Database extends SQLiteOpenHelper {

    private static final int DBVERSION = 2;
    private static final String DBNAME = "REPONUSAMANDIRI.db";
    /**
     * Kept so that initDB, which runs from onCreate, can read the string resources.
     */
    private Context ctx=null;
    public static Database instance;

    public Database(Context ctx) {
        super(ctx, DBNAME, null, DBVERSION);
        Log.d("INFOREPO", "Database construct : "+DBNAME+" , "+DBVERSION);
        this.ctx=ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs the seven statements in order inside one try block. If one throws, the later ones are
     * skipped, and the error is only logged, so onCreate still returns normally.
     */
    private void initDB(SQLiteDatabase db){
        Log.d("INFOREPO", "initDB() start");
        try {
            db.execSQL(ctx.getString(R.string.TB_CAMPUS));
            db.execSQL(ctx.getString(R.string.TB_CATEGORY));
            db.execSQL(ctx.getString(R.string.TB_DIVISION));
            db.execSQL(ctx.getString(R.string.TB_SUBJECT));
            db.execSQL(ctx.getString(R.string.TB_ITEMS));
            db.execSQL(ctx.getString(R.string.TB_SETTINGS));
            db.execSQL(ctx.getString(R.string.TB_KONTRIBUTOR));
            Log.d("INFOREPO", "initDB() success : telah buat db");
        }catch (Exception e){
            Log.d("INFOREPO", "initDB() error : "+e.getMessage()+" : "+e.getCause());
        }
    }
}
