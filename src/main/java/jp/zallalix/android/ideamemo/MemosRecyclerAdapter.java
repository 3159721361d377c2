/*
 * Shows a draggable grid of memos and folders and carries out bulk actions on the ones the user
 * selects. The rows come from a list loaded from MyDBAccess: kind 0 rows are memos that show a
 * thumbnail, and kind 1 rows are folders that show a title and child counts. The host supplies the
 * list through updateMemoList and switches editmode. While editmode is on, taps toggle row
 * positions in selectedIndexArray, and delete, move and backup then walk that array. Dragging
 * reorders rows by rotating their dateforsort values, saving each changed row and reloading the
 * list. Backup copies the selected images, going into folders recursively, into a temp folder,
 * zips it and writes the zip to a Uri.
 */
package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.zallalix.android.ideamemo.backup.BackupUtils;

public class MemosRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DraggableItemAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = "MemosRecyclerAdapter";
    public boolean updateflug = false;
    /**
     * When true, taps toggle selection and long presses go to the listener; when false, taps go to
     * the listener and onCheckCanStartDrag allows dragging.
     */
    public boolean editmode = false;
    /**
     * Holds positions in myMemoList, not database ids, so entries only mean something against the
     * list order they were recorded for.
     */
    public List<Integer> selectedIndexArray;
    private LayoutInflater mInflater;
    private List<MyMemoData> myMemoList;
    private Context mContext;
    private OnRecyclerListener mListener;
    private int mItemMoveMode = 0;
    private MyDBAccess dba;
    /**
     * Result codes returned by createImageFile, createFolderImages and backupStart; on a failure,
     * errMessage holds the exception's localized message.
     */
    final int intSuccess = 1;
    final int intErrorFile = 2;
    final int intErrorZip = 3;
    public String errMessage = "";
    /**
     * Created in backupStart, so createImageFile and createFolderImages depend on backupStart
     * having run first.
     */
    BackupUtils backupUtils;

    public MemosRecyclerAdapter(Context context, MyDBAccess db, OnRecyclerListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mListener = listener;
        this.myMemoList = null;
        this.dba = db;

        this.selectedIndexArray = new ArrayList<Integer>();
        // Stable ids come from getItemId, which returns each row's database id, so rows keep their
        // identity across notifyDataSetChanged and reloads.
        setHasStableIds(true);
    }

    public void updateMemoList(List<MyMemoData> aMemoList) {
        myMemoList = aMemoList;
    }

    public void resetSelectedArray(){
        if (selectedIndexArray != null) {
            selectedIndexArray.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Selects memos only and leaves folders unselected; for example, kinds [1, 0, 0] give the
     * selection [1, 2].
     */
    public void checkAllMemos() {
        if (myMemoList == null) return;
        selectedIndexArray.clear();
        for (int i = 0; i < myMemoList.size(); i++) {
            if (myMemoList.get(i).getKind() == 0) {
                selectedIndexArray.add(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Deletes each selected row from the database, emptying a folder's contents before its own row
     * is removed; myMemoList and the view stay as they were, so the list has to be reloaded
     * through updateMemoList afterward.
     */
    public void removeSelectedItems() {
        if (myMemoList == null) return;
        for (int index : selectedIndexArray) {
            MyMemoData aData = myMemoList.get(index);
            if (aData.getKind() == 1) {
                //下にファイルを含むケース
                deleteFolder(aData.getMykeyfolder());
            }
            // Each row's failure is caught and logged, so one failed delete does not stop the
            // remaining ones.
            try {
                dba.removeMemo(aData.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectedIndexArray.clear();
    }

    /**
     * Uses its own MyDBAccess scoped to the folder key, which leaves the adapter's dba and its
     * parent setting unchanged; it works depth first, so a subfolder's children are removed before
     * the subfolder row.
     */
    void deleteFolder(String key) {
        MyDBAccess aDba = new MyDBAccess(mContext);
        aDba.setMykeyparent(key);
        List<MyMemoData> aList = aDba.createCurrentMemoArray();
        for (MyMemoData aData : aList) {
            if (aData.getKind() == 1) {
                deleteFolder(aData.getMykeyfolder());
            }
            try {
                aDba.removeMemo(aData.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // viewType is the row's kind from getItemViewType: 0 inflates the memo cell and anything
        // else the folder cell.
        if (viewType != 0) {
            View view = mInflater.inflate(R.layout.listview_folder, parent, false);
            vh = new FolderViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.listview_memo, parent, false);
            vh = new MyViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != 1) {
            //MEMOデータの処理
            ((MyViewHolder) holder).onBindItemViewHolder(position);
        } else {
            //FOLDERデータの処理
            ((FolderViewHolder) holder).onBindItemViewHolder(position);
        }
    }

    public void setItemMoveMode(int itemMoveMode) {
        mItemMoveMode = itemMoveMode;
    }


    @Override
    public long getItemId(int position) {
        // The database id doubles as the stable id that setHasStableIds(true) needs.
        return myMemoList.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        //0:MEMO 1:FOLDER
        return myMemoList.get(position).getKind();
    }

    @Override
    public int getItemCount() {
        if (myMemoList != null) {
            return myMemoList.size();
        } else {
            return 0;
        }
    }

    /**
     * Searches linearly, considers only memo rows, and returns -1 when there is no list or no memo
     * has this id.
     */
    public int getItemPosition(int aId) {
        if (myMemoList != null) {
            for (int i=0; i<myMemoList.size(); i++) {
                MyMemoData aData = myMemoList.get(i);
                if (aData.getKind() == 0) {
                    if (aData.getId() == aId) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns null rather than throwing when the list is absent or the position is out of range.
     */
    public MyMemoData getItem(int position) {
        if (myMemoList != null) {
            if (position >= 0 && myMemoList.size() > position) {
                return myMemoList.get(position);
            }
        }
        return null;
    }

    /**
     * Folder cell showing the folder icon, the title, memo and subfolder count badges, and a check
     * mark when the row is selected.
     */
    public class FolderViewHolder extends AbstractDraggableItemViewHolder {
        ImageView itemImage;
        TextView folderTitleView;
        TextView textMemoCount;
        TextView textFolderCount;
        ImageView checkImage;

        public FolderViewHolder(View fv) {
            super(fv);
            itemImage = fv.findViewById(R.id.folderImage);
            folderTitleView = fv.findViewById(R.id.folderTitleView);
            textMemoCount = fv.findViewById(R.id.textMemoCount);
            textFolderCount = fv.findViewById(R.id.textFolderCount);
            checkImage = fv.findViewById(R.id.checkImage);
        }

        public void onBindItemViewHolder(int position) {
            if (myMemoList != null && myMemoList.size() >= position) {
                MyMemoData aItem = myMemoList.get(position);
                itemImage.setImageResource(R.drawable.cellfolder);
                folderTitleView.setText(aItem.getFoldertitle());
                // Runs two database counts on every bind, one for memos (kind 0) and one for
                // subfolders (kind 1) under this folder key; a zero count makes the badge
                // INVISIBLE, so it keeps its space in the layout.
                int memocnt = dba.countTargetItem(0, aItem.getMykeyfolder());
                int foldercnt = dba.countTargetItem(1, aItem.getMykeyfolder());
                if (memocnt > 0) {
                    textMemoCount.setVisibility(View.VISIBLE);
                    textMemoCount.setText(String.valueOf(memocnt));
                } else {
                    textMemoCount.setVisibility(View.INVISIBLE);
                }
                if (foldercnt > 0) {
                    textFolderCount.setVisibility(View.VISIBLE);
                    textFolderCount.setText(String.valueOf(foldercnt));
                } else {
                    textFolderCount.setVisibility(View.INVISIBLE);
                }
                // The check mark follows whether this position is in selectedIndexArray, so every
                // rebind redraws the selection state.
                if(selectedIndexArray.contains(position)){
                    checkImage.setVisibility(View.VISIBLE);
                }else{
                    checkImage.setVisibility(View.INVISIBLE);
                }

                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (editmode){
                            if(selectedIndexArray.contains(position)){
                                // Integer.valueOf makes remove work by value; remove(int) would
                                // instead drop whatever element sits at that index.
                                selectedIndexArray.remove(Integer.valueOf(position));
                            }else{
                                selectedIndexArray.add(position);
                            }
                            // Rebinding only this row is enough to show or hide its check mark.
                            notifyItemChanged(position);
                        }else{
                            mListener.onRecyclerClicked(view, position);
                        }
                    }
                });
                this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (editmode) {
                            mListener.onRecyclerLongClicked(view, position);
                            return true;
                        } else {
                            //編集モードのときだけ処理したいので
                            return false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Memo cell showing only the thumbnail and the selection check mark.
     */
    public class MyViewHolder extends AbstractDraggableItemViewHolder {
        ImageView itemImage;
        ImageView checkImage;

        public MyViewHolder(View fv) {
            super(fv);
            itemImage = fv.findViewById(R.id.itemImage);
            checkImage = fv.findViewById(R.id.checkImage);
        }

        public void onBindItemViewHolder(int position) {
            if (myMemoList != null && myMemoList.size() >= position) {
                MyMemoData aItem = myMemoList.get(position);
                byte[] bytetmp = aItem.getThumbnailimage();
                // Thumbnail bytes are decoded through DbBitmapUtility; with no bytes the cell is
                // set to plain white, so a recycled view never keeps the previous row's image.
                if (bytetmp != null) {
                    Bitmap bitmaptmp = DbBitmapUtility.getImage(bytetmp);
                    itemImage.setImageResource(R.color.white);
                    itemImage.setImageBitmap(bitmaptmp);
                } else {
                    itemImage.setImageResource(R.color.white);
                }
                if(selectedIndexArray.contains(position)){
                    checkImage.setVisibility(View.VISIBLE);
                }else{
                    checkImage.setVisibility(View.INVISIBLE);
                }

                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (editmode){
                            if(selectedIndexArray.contains(position)){
                                selectedIndexArray.remove(Integer.valueOf(position));
                            }else{
                                selectedIndexArray.add(position);
                            }
                            notifyItemChanged(position);
                        }else{
                            mListener.onRecyclerClicked(view, position);
                        }
                    }
                });
                this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (editmode) {
                            mListener.onRecyclerLongClicked(view, position);
                            return true;
                        } else {
                            //編集モードのときだけ処理したいので
                            return false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Drag may start only outside edit mode, so dragging and selection taps never happen together.
     */
    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left

        // check if the position is draggable
        if (editmode) {
            // アイテム固定宣言
            return false;
        } else {
            return true;
        }
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // no drag-sortable range specified
        return null;
    }

    /**
     * Moves a row by rotating dateforsort values along the span rather than moving list entries.
     * For example, fromPosition 1 and toPosition 3 with values [a, b, c, d]: d is saved, row 3
     * takes c, row 2 takes b, and row 1 takes d, giving [a, d, b, c]. Each changed row is saved
     * with updateMemoFolder, and a failure is logged without stopping the loop.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d(TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        if (fromPosition == toPosition) {
            return;
        }
        long dateforsort;
        if (fromPosition < toPosition) {
            //これでtoPositionはdateforsortの最小値になるはず
            dateforsort = myMemoList.get(toPosition).getDateforsort();
            // Walks from toPosition back toward fromPosition, so every row in between takes its
            // upper neighbour's value before that neighbour is overwritten.
            for (int i = 0; i < (toPosition - fromPosition); i++) {
                myMemoList.get(toPosition - i).setDateforsort(myMemoList.get(toPosition - (i + 1)).getDateforsort());
                try {
                    dba.updateMemoFolder(myMemoList.get(toPosition - i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            myMemoList.get(fromPosition).setDateforsort(dateforsort);
            try {
                dba.updateMemoFolder(myMemoList.get(fromPosition));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //これでtoPositionはdateforsortの最大値になるはず
            dateforsort = myMemoList.get(toPosition).getDateforsort();
            // Mirror case: walks from toPosition forward, so each row takes its lower neighbour's
            // value.
            for (int i = 0; i < (fromPosition - toPosition); i++) {
                myMemoList.get(toPosition + i).setDateforsort(myMemoList.get(toPosition + (i + 1)).getDateforsort());
                try {
                    dba.updateMemoFolder(myMemoList.get(toPosition + i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //移動したやつに新しく与えられたIDをセットする
            myMemoList.get(fromPosition).setDateforsort(dateforsort);
            try {
                dba.updateMemoFolder(myMemoList.get(fromPosition));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Rebuilds the order from the database, so after a drag, positions in myMemoList and
        // selectedIndexArray refer to the new order.
        myMemoList = dba.createCurrentMemoArray();
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        Log.d(TAG,
                String.format(
                        "draggingPosition:%d dropPosition:%d",
                        draggingPosition, dropPosition
                ));
        // A drop is allowed only between rows of the same kind, so a memo and a folder never trade
        // places.
        return myMemoList.get(draggingPosition).getKind() == myMemoList.get(dropPosition).getKind();
    }

    @Override
    public void onItemDragStarted(int position) {
        // Full refresh at drag start and at drag end.
        this.notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

    /**
     * Returns the mykeyfolder of each selected folder row in selection order, skips memos, and is
     * empty when no folder is selected.
     */
    public ArrayList<String> exceptFolders() {
        //複数でフォルダを選択しているかチェック
        //フォルダを入れていたら自分自身/子孫は選択不可
        //とりあえず、選択したフォルダのkeyだけを保存しておく
        ArrayList<String> aArray = new ArrayList<String>();
        for (Integer index : selectedIndexArray) {
            MyMemoData aData = getItem(index);
            if (aData.getKind() == 1) {
                String key = aData.getMykeyfolder();
                aArray.add(key);
            }
        }
        return aArray;
    }

    /**
     * Moves every selected row under the folder with key aKey. The first failing update ends the
     * loop by throwing.
     */
    public void moveSelectedMemoFolder(String aKey) throws Exception {
        for (Integer index : selectedIndexArray) {
            MyMemoData aData = getItem(index);
            aData.setMykeyparent(aKey);
            // Rows handled before a failing update keep their new parent, because each update is
            // written separately.
            dba.updateMemoFolder(aData);
        }
    }

    /**
     * Stops at the first selected memo (kind 0), so a selection of only folders returns false.
     */
    public boolean isImageSelected() {
        boolean existimage = false;
        for (Integer index : selectedIndexArray) {
            MyMemoData aData = getItem(index);
            if (aData.getKind() == 0) {
                existimage = true;
                break;
            }
        }
        return existimage;
    }
    /**
     * Builds the name from the prefix, a zero-padded counter and the tail; for example, prefix ""
     * and cnt 7 give TEMP_FOLDER/007 plus DEF_FILE_IMAGE_TAIL. %03d only pads, so counts of 1000
     * or more get four digits.
     */
    int createImageFile(MyMemoData aData, String prefix, int cnt){
        String tmpName = BackupUtils.TEMP_FOLDER + "/" + prefix + String.format("%03d", cnt) + BackupUtils.DEF_FILE_IMAGE_TAIL;
        try{
            backupUtils.data2file(aData.getMemoimage(), tmpName);
            return intSuccess;
        }catch (Exception ex){
            ex.printStackTrace();
            errMessage = ex.getLocalizedMessage();
            return intErrorFile;
        }
    }

    /**
     * Walks one folder's children through its own MyDBAccess, numbering memos from 1 within each
     * folder. A subfolder gets a temp directory, and the string returned by force_temp_mkdir
     * becomes the prefix for its children. A null or blank title falls back to "Folder". The first
     * result other than success ends this level and is passed up to the caller.
     */
    int createFolderImages(Context context, String key, String prefix){
        MyDBAccess aDba = new MyDBAccess(context);
        aDba.setMykeyparent(key);
        // The return value is not used; the rows are read afterward from aDba.memoArrayList.
        aDba.createCurrentMemoArray();
        int cnt = 1;
        int result = intSuccess;
        for (MyMemoData aData : aDba.memoArrayList) {
            if(aData.getKind() == 1){
                //フォルダなので再帰処理
                String title = aData.getFoldertitle();
                String foldername;
                if (title == null){
                    foldername = prefix + "Folder";
                }else{
                    if (title.trim().length() == 0){
                        foldername = prefix + "Folder";
                    }else{
                        foldername = prefix + title.trim();
                    }
                }
                String aPrefix = backupUtils.force_temp_mkdir(foldername, foldername, 0);
                result = createFolderImages(context, aData.getMykeyfolder(), aPrefix);
            }else{
                result = createImageFile(aData, prefix, cnt);
                cnt++;
            }
            if (result != intSuccess){
                //エラー発生ケース
                break;
            }
        }
        return result;
    }

    /**
     * The temp folder is created and emptied first, so files from an earlier run are not zipped
     * along with the new ones.
     */
    public int backupStart(Context context, Uri aUri) {
        //tempフォルダを作成
        backupUtils = new BackupUtils(context);
        backupUtils.mkdir(BackupUtils.TEMP_FOLDER);
        backupUtils.deleteTempFiles(BackupUtils.TEMP_FOLDER);

        int result;

        // Top-level memos share one counter across the whole selection, while each folder restarts
        // its own numbering in createFolderImages.
        int cnt = 1;
        result = intSuccess;
        for (int index : selectedIndexArray) {
            MyMemoData aData = myMemoList.get(index);
            if (aData.getKind() == 1) {
                //下にファイルを含むケース
                String title = aData.getFoldertitle();
                String foldername;
                if (title == null){
                    foldername = "Folder";
                }else{
                    if (title.trim().length() == 0){
                        foldername = "Folder";
                    }else{
                        foldername = title.trim();
                    }
                }
                String prefix = backupUtils.force_temp_mkdir(foldername, foldername, 0);
                result = createFolderImages(context, aData.getMykeyfolder(), prefix);
            }else{
                result = createImageFile(aData, "", cnt);
                cnt ++;
            }
            if (result != intSuccess){
                //エラー発生ケース
                break;
            }
        }

        // Any failure while collecting images returns intErrorFile before a zip is built.
        if (result != intSuccess){
            return intErrorFile;
        }

        // The zip folder is emptied before compressing, and the zip of the temp folder is written
        // to the path from getZipFileName.
        backupUtils.mkdir(BackupUtils.DEF_ZIPFOLDER);
        backupUtils.deleteTempFiles(BackupUtils.DEF_ZIPFOLDER);
        String aFile = backupUtils.getZipFileName();
        backupUtils.compressFiles(backupUtils.getTempFolder(), aFile);

        //ZIPファイルをopenしてバイナリ書き込みを行う
        try (InputStream is = new FileInputStream(aFile);
             OutputStream os = context.getContentResolver().openOutputStream(aUri)) {
            byte[] buf = new byte[4096];
            int len;
            while (-1 != (len = is.read(buf))) {
                os.write(buf, 0, len);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            errMessage = ex.getLocalizedMessage();
            return intErrorZip;
        }

        return result;
    }
}
