/*
 * Callbacks for a tap and a long press on an item position.
 */
package jp.zallalix.android.ideamemo;

import android.view.View;

public interface OnRecyclerListener {
    void onRecyclerClicked(View v, int pos);
    void onRecyclerLongClicked(View v, int pos);
}
