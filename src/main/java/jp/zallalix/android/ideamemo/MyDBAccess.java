/*
 * Wraps the memodata table for the rest of the app: it adds, copies, updates and deletes rows, and
 * loads rows into MyMemoData objects. createCurrentMemoArray, createMoveFoldersArray and
 * createPreviewArray each clear and refill the one shared memoArrayList and return that same list.
 * So a list handed out earlier changes when another of them runs. The folder they read is chosen
 * through setMykeyparent beforehand, where null or empty means rows whose parent is the empty
 * string. createMoveFoldersArray also needs setExceptFolders first.
 */
package jp.zallalix.android.ideamemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class MyDBAccess {

    private Context context;
    private SQLiteDatabase db = null;
    /**
     * Key of the folder whose contents are read. Null and empty both select rows whose parent is
     * the empty string.
     */
    String mykeyparent;
    /**
     * Folder keys left out of createMoveFoldersArray, which iterates this list, so it must be set
     * before that call.
     */
    ArrayList<String> exceptFolders;

    /**
     * Shared result list, refilled in place by each create*Array method and searched by memo and
     * isMemoExist.
     */
    public List<MyMemoData> memoArrayList;

    public String getMykeyparent() {

        return mykeyparent;

    }

    public void setMykeyparent(String mykeyparent) {

        this.mykeyparent = mykeyparent;
    }

    public void setExceptFolders(ArrayList<String> folders) {

        this.exceptFolders = folders;
    }

    public MyDBAccess(Context context) {

        this.context = context;
        // If opening throws SQLException, it is only logged and db stays null, so every later call
        // that uses db fails.
        this.db = getDb();
        memoArrayList = new ArrayList<>();

    }

    private SQLiteDatabase getDb() {

        // Opens only once; later calls return the same handle.
        if (db == null) {

            MyDB myDB = MyDB.getInstance(context);
            try {

                db = myDB.getWritableDatabase();
            } catch (SQLException e) {

                Log.e("getWritableDatabase", e.getLocalizedMessage());
            }
        }

        return db;
    }

    public void deleteAll() {

        // A null where clause removes every memo and folder.
        db.delete(MyDB.FeedEntry.TABLE_NAME, null, null);

    }

    //重複しないキー作成
    String uuid() {

        // A random UUID string, 36 characters with dashes, used as a folder key so keys do not
        // clash between inserts.
        UUID uuid = UUID.randomUUID();

        return uuid.toString();
    }

    //フォルダー・メモ登録
    //新規フォルダーの場合は新しいキーを生成し、親フォルダーの設定とフォルダーのタイトルを付ける
    public int addNewMemoFolder(int kind, String mykeyparent, String foldertitle) throws Exception
    {
        // All three dates start as the current time in milliseconds. Returns the new _ID, or -1
        // when the insert fails. Thumbnail and image columns are left NULL.
        Date date = new Date();
        long nowms = date.getTime();
        String mykeyfolder = "";

        //phontoまたはmemoのばあいはfolderは無い
        if(kind != 0) {

            // Any kind other than 0 gets a fresh key, which rows placed inside it store as their
            // mykeyparent.
            mykeyfolder = uuid();

        } else {

            // A memo (kind 0) gets an empty folder key, and its title is cleared whatever the
            // caller passed.
            foldertitle = "";
        }

        ContentValues newRow = new ContentValues();

        newRow.put(MyDB.FeedEntry.COLUMN_NAME_KIND, kind);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT, nowms);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_DATE, nowms);                   //更新されない
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_DATEUPDATE, nowms);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_FOLDERTITLE, foldertitle);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER, mykeyfolder);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT, mykeyparent);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_NUM, 0);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_STRING, "");

        int id = (int)db.insert(MyDB.FeedEntry.TABLE_NAME, "", newRow);

        return id;
    }

    public int addDuplicateMemo(MyMemoData data) throws Exception
    {
        // Inserts a new memo (kind 0) under the same parent as data, reusing its thumbnail and
        // image bytes. It gets fresh timestamps, so the copy sorts first among memos in that
        // folder. Returns the new _ID, or -1 on failure.
        Date date = new Date();
        long nowms = date.getTime();

        ContentValues newRow = new ContentValues();

        newRow.put(MyDB.FeedEntry.COLUMN_NAME_KIND, 0);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT, nowms);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_DATE, nowms);                   //更新されない
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_DATEUPDATE, nowms);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_FOLDERTITLE, "");
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER, "");
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT, data.getMykeyparent());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_THUMBNAIL, data.getThumbnailimage());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_IMAGE, data.getMemoimage());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_NUM, 0);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_STRING, "");

        int id = (int)db.insert(MyDB.FeedEntry.TABLE_NAME, "", newRow);

        return id;
    }

    public boolean updateMemoFolder(MyMemoData data) throws Exception
    {
        // Writes every field of data back to the row whose _ID is data's id. dateupdate is stamped
        // with now, while dateforsort and the creation date are kept as given. num and str are
        // reset to 0 and empty.
        Date date = new Date();

        ContentValues newRow = new ContentValues();

        newRow.put(MyDB.FeedEntry.COLUMN_NAME_KIND, data.getKind());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT, data.getDateforsort());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_DATE, data.getDatecreate());                   //更新されない
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_DATEUPDATE, date.getTime());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_FOLDERTITLE, data.getFoldertitle());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER, data.getMykeyfolder());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT, data.getMykeyparent());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_THUMBNAIL, data.getThumbnailimage());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_IMAGE, data.getMemoimage());
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_NUM, 0);
        newRow.put(MyDB.FeedEntry.COLUMN_NAME_STRING, "");

        int id = data.getId();
        // The id is bound as a parameter, and the number of rows changed is ignored. So the method
        // returns true even when no row has that id.
        db.update(MyDB.FeedEntry.TABLE_NAME, newRow, MyDB.FeedEntry._ID + " = ?",
                new String[] {String.valueOf(id)});

        return true;
    }


    //データの削除
    public boolean removeMemo(int id) throws Exception
    {
        // Deletes only the row with this id; rows whose mykeyparent is a deleted folder's key are
        // not touched here. Returns true even if nothing matched.
        db.delete(MyDB.FeedEntry.TABLE_NAME, MyDB.FeedEntry._ID + " = ?",
                new String[] { String.valueOf(id) });

        return true;
    }

    //メモを一つずつとりだす
    public MyMemoData memo(int id) {

        //arraylistがなければメモリに読み込み
        if(memoArrayList == null) {

            this.createCurrentMemoArray();
        }

        // A linear search of the last list loaded by any create*Array method, not of the database.
        // Returns null when the id is not in that list.
        MyMemoData returnClass =null;

        Iterator<MyMemoData> i = memoArrayList.iterator();
        while(i.hasNext()){

            MyMemoData data = i.next();
            if(data.getId() == id) {

                returnClass = data;
                break;
            }
        }

        return returnClass;
    }

    //今のフォルダにメモがあるかどうか
    public boolean isMemoExist() {

        // True when the last loaded list holds at least one memo (kind 0). A list of only folders,
        // or a null list, gives false.
        boolean exist = false;

        if(memoArrayList != null) {

            Iterator<MyMemoData> i = memoArrayList.iterator();
            while(i.hasNext()){

                MyMemoData data = i.next();
                if(data.getKind() == 0) {

                    exist = true;
                    break;
                }
            }
        }
        return exist;
    }

    //現在のフォルダの中身
    public List<MyMemoData> createCurrentMemoArray() {

        // Clears the shared list first, so any reference handed out earlier empties too.
        memoArrayList.clear();

        String mykeyparent_array[] = null;

        // Null and empty both map to the empty string, the parent value rows at the top level
        // carry.
        if(this.mykeyparent != null && this.mykeyparent.length() > 0) {

            mykeyparent_array = new String[] {

                    mykeyparent
            };

        } else {

            mykeyparent_array = new String[] {

                    ""
            };
        }

        // Folders (kind 1) come before memos (kind 0), and each group is ordered newest
        // dateforsort first.
        String orderBy = String.format("%s desc, %s desc", MyDB.FeedEntry.COLUMN_NAME_KIND,
                MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT);

        Cursor c = db.query(

                MyDB.FeedEntry.TABLE_NAME,     // どのテーブルを検索するか
                new String[]{   // 検索結果として参照したい列名を、結果に含めたい順に指定
                        MyDB.FeedEntry._ID,
                        MyDB.FeedEntry.COLUMN_NAME_KIND,
                        MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT,
                        MyDB.FeedEntry.COLUMN_NAME_DATE,
                        MyDB.FeedEntry.COLUMN_NAME_DATEUPDATE,
                        MyDB.FeedEntry.COLUMN_NAME_FOLDERTITLE,
                        MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER,
                        MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT,
                        MyDB.FeedEntry.COLUMN_NAME_THUMBNAIL,
                        MyDB.FeedEntry.COLUMN_NAME_IMAGE,
                        MyDB.FeedEntry.COLUMN_NAME_NUM,
                        MyDB.FeedEntry.COLUMN_NAME_STRING
                },
                MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT + " = ?",   // 抽出条件 WHERE句
                mykeyparent_array,           // 抽出条件 WHERE句 パラメタ
                null,     // グループ化 GROUP BY句
                null,      // グループ化 HAVING句
                orderBy       // ソート順 ORDER BY句
        );

        // Indexes follow the projection order above, from 0 for _ID to 11 for str0, so changing
        // one means changing the other.
        while(c.moveToNext()){

            Log.d("result", String.valueOf(c.getInt(0)) + " " +
                    c.getString(1) + " " +
                    c.getString(2));

            MyMemoData data = new MyMemoData();

            data.setId(c.getInt(0));
            data.setKind(c.getInt(1));
            data.setDateforsort(c.getLong(2));
            data.setDatecreate(c.getLong(3));
            data.setDateupdate(c.getLong(4));
            data.setFoldertitle(c.getString(5));
            data.setMykeyfolder(c.getString(6));
            data.setMykeyparent(c.getString(7));
            data.setThumbnailimage(c.getBlob(8));
            data.setMemoimage(c.getBlob(9));
            data.setNum(c.getInt(10));
            data.setStr(c.getString(11));

            memoArrayList.add(data);
        }

        // The cursor is closed once all rows are copied into MyMemoData objects, which no longer
        // depend on it.
        c.close();

        return memoArrayList;
    }

    int countTargetItem(int myKind, String mykeyParent) {

        // Counts rows of the given kind directly under mykeyParent. The kind is written into the
        // SQL text, while the parent key is bound as a parameter. For a null parent,
        // String.valueOf gives the text "null", which matches no row stored with an empty parent.
        Cursor cursor = db.rawQuery("select count(*) from " + MyDB.FeedEntry.TABLE_NAME +
                " where kind=" + String.valueOf(myKind) +
                " and " + MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT + "=?",
                new String[] { String.valueOf(mykeyParent) });

        // count(*) always returns exactly one row, so moveToFirst succeeds and the result is 0
        // when nothing matches.
        cursor.moveToFirst();

        int target_count = cursor.getInt(0);
        cursor.close();

        return target_count;
    }

    //移動先フォルダの一覧 除外フォルダを除く
    public List<MyMemoData> createMoveFoldersArray() {

        // Clears the shared list, so the previous contents of the current folder are gone from it.
        memoArrayList.clear();

        List<String> mykeyarray = new ArrayList<String>();

        if (this.mykeyparent != null && this.mykeyparent.length() > 0) {

            mykeyarray.add(this.mykeyparent);

        } else {

            mykeyarray.add("");
        }

        // Only folders (kind 1) directly under the current parent are candidates.
        String select_str = MyDB.FeedEntry.COLUMN_NAME_KIND + " = 1 AND " + MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT + " = ? ";

        // Each excluded key adds one "!=" term and one bound value, so placeholders and values
        // stay in step. For example, parent "" with two exclusions gives three ? and the array
        // ["", k1, k2].
        for(String exceptkey : this.exceptFolders) {

            select_str += "AND " + MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER + " != ? ";

            mykeyarray.add(exceptkey);
        }

        String mykeyparent_array[] = mykeyarray.toArray(new String[mykeyarray.size()]);

        // Every row here has kind 1, so only the dateforsort term orders them, newest first.
        String orderBy = String.format("%s desc, %s desc", MyDB.FeedEntry.COLUMN_NAME_KIND,
                MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT);

                Cursor c = db.query(

                        MyDB.FeedEntry.TABLE_NAME,     // どのテーブルを検索するか
                        new String[]{   // 検索結果として参照したい列名を、結果に含めたい順に指定
                                MyDB.FeedEntry._ID,
                                MyDB.FeedEntry.COLUMN_NAME_KIND,
                                MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT,
                                MyDB.FeedEntry.COLUMN_NAME_DATE,
                                MyDB.FeedEntry.COLUMN_NAME_DATEUPDATE,
                                MyDB.FeedEntry.COLUMN_NAME_FOLDERTITLE,
                                MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER,
                                MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT,
                                MyDB.FeedEntry.COLUMN_NAME_THUMBNAIL,
                                MyDB.FeedEntry.COLUMN_NAME_IMAGE,
                                MyDB.FeedEntry.COLUMN_NAME_NUM,
                                MyDB.FeedEntry.COLUMN_NAME_STRING
                        },
                        select_str,   // 抽出条件 WHERE句
                        mykeyparent_array,           // 抽出条件 WHERE句 パラメタ
                        null,     // グループ化 GROUP BY句
                        null,      // グループ化 HAVING句
                        orderBy       // ソート順 ORDER BY句
                );

        while(c.moveToNext()){

            Log.d("result", String.valueOf(c.getInt(0)) + " " +
                    c.getString(1) + " " +
                    c.getString(2));

            MyMemoData data = new MyMemoData();
            data.setId(c.getInt(0));
            data.setKind(c.getInt(1));
            data.setDateforsort(c.getLong(2));
            data.setDatecreate(c.getLong(3));
            data.setDateupdate(c.getLong(4));
            data.setFoldertitle(c.getString(5));
            data.setMykeyfolder(c.getString(6));
            data.setMykeyparent(c.getString(7));
            data.setThumbnailimage(c.getBlob(8));
            data.setMemoimage(c.getBlob(9));
            data.setNum(c.getInt(10));
            data.setStr(c.getString(11));

            memoArrayList.add(data);
        }

        c.close();

        return memoArrayList;
    }

    //IDを指定して一件取り出す
    public MyMemoData targetItem(int targetId) {

        // Reads the database directly and leaves memoArrayList unchanged.
        String targetid_array[] = null;

        targetid_array = new String[] {

                String.valueOf(targetId)
        };

        // _ID matches at most one row, so this ordering has no effect.
        String orderBy = String.format("%s desc, %s desc", MyDB.FeedEntry.COLUMN_NAME_KIND,
                MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT);

        Cursor c = db.query(

                MyDB.FeedEntry.TABLE_NAME,     // どのテーブルを検索するか
                new String[]{   // 検索結果として参照したい列名を、結果に含めたい順に指定
                        MyDB.FeedEntry._ID,
                        MyDB.FeedEntry.COLUMN_NAME_KIND,
                        MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT,
                        MyDB.FeedEntry.COLUMN_NAME_DATE,
                        MyDB.FeedEntry.COLUMN_NAME_DATEUPDATE,
                        MyDB.FeedEntry.COLUMN_NAME_FOLDERTITLE,
                        MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER,
                        MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT,
                        MyDB.FeedEntry.COLUMN_NAME_THUMBNAIL,
                        MyDB.FeedEntry.COLUMN_NAME_IMAGE,
                        MyDB.FeedEntry.COLUMN_NAME_NUM,
                        MyDB.FeedEntry.COLUMN_NAME_STRING
                },
                MyDB.FeedEntry._ID + " = ?",   // 抽出条件 WHERE句
                targetid_array,           // 抽出条件 WHERE句 パラメタ
                null,     // グループ化 GROUP BY句
                null,      // グループ化 HAVING句
                orderBy       // ソート順 ORDER BY句
        );

        // Stays null when no row has this id.
        MyMemoData data = null;

        if(c.moveToNext()){

            Log.d("result", String.valueOf(c.getInt(0)) + " " +
                    c.getString(1) + " " +
                    c.getString(2));

            data = new MyMemoData();
            data.setId(c.getInt(0));
            data.setKind(c.getInt(1));
            data.setDateforsort(c.getLong(2));
            data.setDatecreate(c.getLong(3));
            data.setDateupdate(c.getLong(4));
            data.setFoldertitle(c.getString(5));
            data.setMykeyfolder(c.getString(6));
            data.setMykeyparent(c.getString(7));
            data.setThumbnailimage(c.getBlob(8));
            data.setMemoimage(c.getBlob(9));
            data.setNum(c.getInt(10));
            data.setStr(c.getString(11));
        }

        c.close();

        return data;
    }

    //現在のフォルダのメモ一覧 プレビュー画像用
    public List<MyMemoData> createPreviewArray() {

        // Clears and refills the shared list, replacing whatever folder listing it held.
        memoArrayList.clear();

        List<String> mykeyarray = new ArrayList<String>();

        if (this.mykeyparent != null && this.mykeyparent.length() > 0) {

            mykeyarray.add(this.mykeyparent);

        } else {

            mykeyarray.add("");
        }

        // Only memos (kind 0) directly under the current folder. The kind term of the ordering is
        // therefore constant, leaving newest dateforsort first.
        String select_str = MyDB.FeedEntry.COLUMN_NAME_KIND + " = 0 AND " + MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT + " = ? ";

        String mykeyparent_array[] = mykeyarray.toArray(new String[mykeyarray.size()]);

        String orderBy = String.format("%s desc, %s desc", MyDB.FeedEntry.COLUMN_NAME_KIND,
                MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT);

        Cursor c = db.query(

                MyDB.FeedEntry.TABLE_NAME,     // どのテーブルを検索するか
                new String[]{   // 検索結果として参照したい列名を、結果に含めたい順に指定
                        MyDB.FeedEntry._ID,
                        MyDB.FeedEntry.COLUMN_NAME_KIND,
                        MyDB.FeedEntry.COLUMN_NAME_DATEFORSORT,
                        MyDB.FeedEntry.COLUMN_NAME_DATE,
                        MyDB.FeedEntry.COLUMN_NAME_DATEUPDATE,
                        MyDB.FeedEntry.COLUMN_NAME_FOLDERTITLE,
                        MyDB.FeedEntry.COLUMN_NAME_MYKEYFOLDER,
                        MyDB.FeedEntry.COLUMN_NAME_MYKEYPARENT,
                        MyDB.FeedEntry.COLUMN_NAME_THUMBNAIL,
                        MyDB.FeedEntry.COLUMN_NAME_IMAGE,
                        MyDB.FeedEntry.COLUMN_NAME_NUM,
                        MyDB.FeedEntry.COLUMN_NAME_STRING
                },
                select_str,   // 抽出条件 WHERE句
                mykeyparent_array,           // 抽出条件 WHERE句 パラメタ
                null,     // グループ化 GROUP BY句
                null,      // グループ化 HAVING句
                orderBy       // ソート順 ORDER BY句
        );

        while(c.moveToNext()){

            Log.d("result", String.valueOf(c.getInt(0)) + " " +
                    c.getString(1) + " " +
                    c.getString(2));

            MyMemoData data = new MyMemoData();

            data.setId(c.getInt(0));
            data.setKind(c.getInt(1));
            data.setDateforsort(c.getLong(2));
            data.setDatecreate(c.getLong(3));
            data.setDateupdate(c.getLong(4));
            data.setFoldertitle(c.getString(5));
            data.setMykeyfolder(c.getString(6));
            data.setMykeyparent(c.getString(7));
            data.setThumbnailimage(c.getBlob(8));
            data.setMemoimage(c.getBlob(9));
            data.setNum(c.getInt(10));
            data.setStr(c.getString(11));

            memoArrayList.add(data);
        }

        c.close();

        return memoArrayList;
    }
}
