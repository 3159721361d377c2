/*
 * Holds one memodata row in memory, either a memo (kind 0) or a folder (kind 1). MyDBAccess fills
 * every field from a cursor and writes them back on update. Defaults describe a row not yet
 * loaded: id -1, zero dates, empty strings and null images. clone relies on super.clone, so it is
 * a shallow copy, and a clone shares the thumbnail and image byte arrays with its source.
 */
package jp.zallalix.android.ideamemo;

import java.io.Serializable;

public class MyMemoData implements Cloneable, Serializable {

    /**
     * Stays -1 until set from a loaded row's _ID. updateMemoFolder and removeMemo match rows by
     * this value.
     */
    private int id = -1;                                  //dbのキー
    private int kind = 0;                                 //データ種類 ０メモ、１フォルダ
    private long dateforsort = 0;                         //並び替えに使う日付
    private long datecreate = 0;                          //作成日
    private long dateupdate = 0;                          //更新日
    private String foldertitle = "";                      //フォルダタイトル
    private String mykeyfolder = "";                      //キーフォルダ　キー、データがフォルダの場合のみ有効
    private String mykeyparent = "";                      //キー親フォルダ　親があるなら親のキー　無いなら空文字
    private byte[] thumbnailimage = null;                 //サムネ画像
    private byte[] memoimage = null;                      //オリジナル画像
    private long num = 0;
    private String str = "";

    @Override
    protected MyMemoData clone() throws CloneNotSupportedException {

        MyMemoData cloned = null;

        try {

            // This class implements Cloneable, so super.clone succeeds here. If it ever failed,
            // the error would be printed and null returned.
            cloned = (MyMemoData) super.clone();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return cloned;
    }

    public int getId() {

        return this.id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public int getKind() {

        return this.kind;
    }

    public void setKind(int kind) {

        this.kind = kind;
    }

    public long getDateforsort() {

        return this.dateforsort;
    }

    public void setDateforsort(long dateforsort) {

        this.dateforsort = dateforsort;
    }

    public long getDatecreate() {

        return this.datecreate;
    }

    public void setDatecreate(long datecreate) {

        this.datecreate = datecreate;
    }

    public long getDateupdate() {

        return this.dateupdate;
    }

    public void setDateupdate(long dateupdate) {

        this.dateupdate = dateupdate;
    }

    public String getFoldertitle() {

        // A null title, as read from a NULL column, comes back as an empty string so callers such
        // as setText always get text.
        if(this.foldertitle == null) {

            return "";
        }

        return this.foldertitle;
    }

    public void setFoldertitle(String foldertitle) {

        this.foldertitle = foldertitle;
    }

    public String getMykeyfolder() {

        return this.mykeyfolder;
    }

    public void setMykeyfolder(String mykeyfolder) {

        this.mykeyfolder = mykeyfolder;
    }

    public String getMykeyparent() {

        return this.mykeyparent;
    }

    public void setMykeyparent(String mykeyparent) {

        this.mykeyparent = mykeyparent;
    }

    /**
     * Returns the array itself, not a copy, so changes by the caller show up in this object.
     */
    public byte[] getThumbnailimage() {

        return this.thumbnailimage;
    }

    public void setThumbnailimage(byte[] thumbnailimage) {

        this.thumbnailimage = thumbnailimage;
    }

    public byte[] getMemoimage() {

        return this.memoimage;
    }

    public void setMemoimage(byte[] memoimage) {

        this.memoimage = memoimage;
    }

    public long getNum() {

        return this.num;
    }

    public void setNum(long num) {

        this.num = num;
    }

    public String getStr() {

        return this.str;
    }

    public void setStr(String str) {

        this.str = str;
    }
}
