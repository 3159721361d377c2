/*
 * Callback contract with one method for reacting to a back press.
 */
package jp.zallalix.android.ideamemo;

public interface OnBackPressedListener {
    void onBackPressed();
}
