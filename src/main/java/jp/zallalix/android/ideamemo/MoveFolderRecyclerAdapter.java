/*
 * Feeds a RecyclerView with the folders a memo can be moved into. The constructor asks MyDBAccess
 * for that list once. Each row inflates moveview_folder and shows a folder icon and the folder
 * title, and a tap is passed to the OnRecyclerListener with the row position. The list is the same
 * object MyDBAccess refills on its other queries, so later queries on that instance change what
 * this adapter shows.
 */
package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MoveFolderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<MyMemoData> myMemoList;
    private MyDBAccess dba;
    private OnRecyclerListener mListener;

    public MoveFolderRecyclerAdapter(Context context, MyDBAccess dba, OnRecyclerListener listener) {
        super();
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mListener = listener;
        // createMoveFoldersArray reads dba's mykeyparent and except-folder list, so both must be
        // set before this adapter is built. The list returned is dba's own memoArrayList.
        myMemoList = dba.createMoveFoldersArray();
        this.dba = dba;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = mInflater.inflate(R.layout.moveview_folder, parent, false);
        return new MoveFolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((MoveFolderViewHolder)holder).onBindItemViewHolder(position);

    }

    @Override
    public long getItemId(int position) {

        return myMemoList.get(position).getId();

    }

    @Override
    public int getItemViewType(int position) {

        // Every row comes from a kind = 1 query, so one view type is in use, and
        // onCreateViewHolder ignores viewType anyway.
        return myMemoList.get(position).getKind();

    }

    @Override
    public int getItemCount() {

        // Zero when the list is null, so the RecyclerView draws no rows instead of failing.
        int count = 0;

        if(myMemoList != null) {

            count = myMemoList.size();
        }

        return count;
    }

    public MyMemoData getItem(int position) {

        MyMemoData data = null;

        // Returns null when the list is missing or position is at or past its end, rather than
        // throwing.
        if(myMemoList != null && myMemoList.size() > position) {

            data = myMemoList.get(position);
        }

        return data;

    }

    /**
     * Inner, not static, so each holder reads the adapter's myMemoList and mListener.
     */
    public class MoveFolderViewHolder extends RecyclerView.ViewHolder {
        TextView folderTitleView;
        ImageView itemImage;

        //コンストラクタ
        public MoveFolderViewHolder(View itemView) {
            super(itemView);

            itemImage = itemView.findViewById(R.id.folderImage);
            folderTitleView = itemView.findViewById(R.id.folderTitleView);
        }

        //リストからデータを取り出してセットする
        public void onBindItemViewHolder(final int position) {

            MyMemoData data = null;

            if(myMemoList == null || myMemoList.size() < position) {

                return;
            }

            data = myMemoList.get(position);

            itemImage.setImageResource(R.drawable.cellfolder);
            folderTitleView.setText(data.getFoldertitle());

            // The listener is replaced on every bind and captures this bind's position, so a click
            // reports the position the row had when it was last bound.
            this.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mListener.onRecyclerClicked(v, position);
                }
            });
        }
    }
}
