/*
 * A single SQLiteOpenHelper owns the one memodata table, where memos and folders are stored side
 * by side and told apart by kind. getInstance keeps one helper per process, built from the
 * application context. onCreate makes the table. Any version change, up or down, drops the table
 * and makes it again empty, so all rows are lost.
 */
package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class MyDB extends SQLiteOpenHelper {

    private static MyDB mInstance = null;
    private Context mCxt = null;

    public static MyDB getInstance(Context context) {

        if (mInstance == null) {
            // The application context is used so the long-lived singleton does not hold on to the
            // caller's Activity or other short-lived context.
            mInstance = new MyDB(context.getApplicationContext());
        }

        return mInstance;
    }

    private MyDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mCxt = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            // A failure is only logged. The open still completes, and later queries on the table
            // will fail.
            db.execSQL(SQL_CREATE_ENTRIES);
        } catch (SQLException e) {
            Log.e("execSQL", e.getLocalizedMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drops the whole table before recreating it, with no migration of rows.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Without this override the library throws on a downgrade. Here a downgrade takes the same
        // drop-and-recreate path and loses every row too.
        onUpgrade(db, oldVersion, newVersion);
    }

    //DBバージョン
    public static final int DATABASE_VERSION = 1;

    //DBファイル名
    public static final String DATABASE_NAME = "birthdays.db";

    //テーブル設計
    public static class FeedEntry implements BaseColumns {

        public static final String TABLE_NAME = "memodata";
        public static final String COLUMN_NAME_KIND = "kind";                     //データ種類 ０メモ、１フォルダ
        public static final String COLUMN_NAME_DATEFORSORT = "dateforsort";       //並び替えに使う日付
        public static final String COLUMN_NAME_DATE = "createdate";               //作成日
        public static final String COLUMN_NAME_DATEUPDATE = "dateupdate";         //最終更新日
        public static final String COLUMN_NAME_FOLDERTITLE = "foldertitle";       //フォルダタイトル
        public static final String COLUMN_NAME_MYKEYFOLDER = "mykeyfolder";       //キーフォルダ　キー、データがフォルダの場合のみ有効
        public static final String COLUMN_NAME_MYKEYPARENT = "mykeyparent";       //キー親フォルダ　親があるなら親のキー　無いなら空文字
        public static final String COLUMN_NAME_THUMBNAIL = "thumbnailimage";      //サムネ画像
        public static final String COLUMN_NAME_IMAGE = "memoimage";               //オリジナル画像
        public static final String COLUMN_NAME_NUM = "num0";
        public static final String COLUMN_NAME_STRING = "str0";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String BLOB_TYPE = " BLOB";
    private static final String NUMBER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    /**
     * _ID is INTEGER PRIMARY KEY, so it aliases the SQLite rowid, and the value db.insert returns
     * is this id. MyDBAccess reads columns by position in its own projection, so the order here
     * does not affect reads.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + FeedEntry.TABLE_NAME + " (" +
                    FeedEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_KIND + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DATEFORSORT + NUMBER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DATE + NUMBER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DATEUPDATE + NUMBER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_FOLDERTITLE + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_MYKEYFOLDER + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_MYKEYPARENT + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_THUMBNAIL + BLOB_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_IMAGE + BLOB_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_NUM + NUMBER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_STRING + TEXT_TYPE +
                    " )";

    /**
     * Run only from onUpgrade, which onDowngrade also calls.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME;
}
