/*
 * Binds a list of MyMemoData to full-page viewer items, each showing the memo's stored image and,
 * when enabled, its creation time. The list and the show-date flag are fixed at construction;
 * getItemCount and getItem treat a null list as empty, and getItem also returns null for
 * out-of-range positions such as -1, which the viewer uses to ignore taps between pages.
 * onBindViewHolder delegates to MyImageHolder, which decodes the image bytes through
 * DbBitmapUtility and formats the date with DateUtils.
 */
package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapater class for showing in viewer.
 */
public class ViewerRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private LayoutInflater mInflater;
    private Context mContext;
    private boolean mblShowDate = false;
    /**
     * Held by reference; no separate count is kept, so getItemCount reflects the list's current
     * size.
     */
    private List<MyMemoData> myMemoList = null;

    // constructor
    public ViewerRecyclerAdapter(Context context, List<MyMemoData> memolist, boolean blShowDate)
    {
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.myMemoList = memolist;
        mblShowDate = blShowDate;
    }

    /**
     * getItem method
     */
    public MyMemoData getItem(int position) {
        // The bounds check lets callers pass any int: e.g. with 4 items, positions 0 to 3 return
        // memos while -1 or 4 return null.
        if(myMemoList != null && position >= 0 && myMemoList.size() > position){
            return this.myMemoList.get(position);
        }else{
            return null;
        }
    }

    /**
     * onCreateViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // Every item uses the same layout, so viewType is not consulted.
        MyImageHolder holder = new MyImageHolder(mInflater.inflate(R.layout.item_viewer, parent, false));
        return holder;
    }

    /**
     * onBindViewHolder
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MyImageHolder) holder).onBindItemViewHolder(position);
    }

    /**
     * getItemCount
     */
    @Override
    public int getItemCount() {
        if(myMemoList != null) {
            return myMemoList.size();
        }else{
            return 0;
        }
    }

    // Item Holder class
    public class MyImageHolder extends RecyclerView.ViewHolder {

        ImageView itemImage;            // viewer image
        TextView textCreateTime;        // created time

        public MyImageHolder(View itemView){
            super(itemView);

            // get viewer view
            itemImage = itemView.findViewById(R.id.viewerImage);
            // get text view for created time
            textCreateTime = itemView.findViewById(R.id.textCreateTime);
        }
        public void onBindItemViewHolder(int position) {

            if(myMemoList != null && myMemoList.size() >= position)
            {
                final MyMemoData mydata = myMemoList.get(position);

                // image bytes -> bitmap
                final byte[] image = mydata.getMemoimage();
                // Recycled holders keep their previous image; setting white in both branches means
                // a memo without image bytes shows blank instead of another memo's picture.
                if(image != null) {
                    final Bitmap bmp = DbBitmapUtility.getImage(image);
                    itemImage.setImageResource(R.color.white);
                    itemImage.setImageBitmap(bmp);
                }else{
                    itemImage.setImageResource(R.color.white);
                }

                // created time
                if(mblShowDate == true) {
                    // formatDateTime takes milliseconds since the epoch and, with these flags,
                    // gives an abbreviated weekday, date with year and time in the device locale,
                    // shown after the viewerCreateHeader text.
                    String timestr = DateUtils.formatDateTime(mContext,
                            mydata.getDatecreate(),
                            DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_WEEKDAY
                                    | DateUtils.FORMAT_SHOW_YEAR
                                    | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    // text -> view
                    textCreateTime.setText(mContext.getString(R.string.viewerCreateHeader) + timestr);

                }else{
                    // Because mblShowDate is fixed for the adapter, every holder takes the same
                    // branch, so a date view hidden here is never needed again and stays GONE.
                    if(textCreateTime != null) {
                        textCreateTime.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
