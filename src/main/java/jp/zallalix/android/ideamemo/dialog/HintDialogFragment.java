package jp.zallalix.android.ideamemo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.zallalix.android.ideamemo.R;

/**
 * Shows one of two hint pages; page 0 offers a button that reports back through the listener, any
 * other number just closes.
 */
public class HintDialogFragment extends DialogFragment {

    public interface HintDialogFragmentListener {
        /**
         * Receives the page number that was showing, which is always 0.
         */
        void tappedNext(int number);
    }

    private HintDialogFragmentListener mCallback;

    // explicitly set the OnHintDialogFragmentListener
    public void setOnHintDialogFragmentListener(HintDialogFragmentListener listener) {
        this.mCallback = listener;
        // A fragment listener is also kept as the target fragment, which the FragmentManager
        // restores after recreation; an activity listener is the host activity again.
        if (listener instanceof Fragment) {
            setTargetFragment((Fragment) listener, 0);
        }
    }

    int mNumber = 0;
    public static HintDialogFragment newInstance(int num) {
        HintDialogFragment f = new HintDialogFragment();
        // Selects which hint page is shown (0 = scroll hint, otherwise back hint). It is kept in
        // the arguments, so the same page shows after recreation.
        Bundle args = new Bundle();
        args.putInt("number", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mNumber = requireArguments().getInt("number");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_hint, null, false);
        TextView tvTitle = view.findViewById(R.id.titleHint);
        ImageView ivImage = view.findViewById(R.id.imageHint);
        TextView tvMessage = view.findViewById(R.id.textHint);

        // The non-zero page keeps "OK"; page 0 replaces it with the "next" label.
        String keyName = "OK";
        if (mNumber != 0) {
            tvTitle.setText(R.string.hint_title_2);

            ivImage.setImageResource(R.drawable.hintback);
            // Heights are given in dp and scaled to pixels, e.g. density 2.0 gives 220 * 2 = 440
            // px.
            ivImage.getLayoutParams().height = (int) (getResources().getDisplayMetrics().density * 220);

            tvMessage.setText(R.string.hint_back);
            tvMessage.getLayoutParams().height = (int) (getResources().getDisplayMetrics().density * 60);
        } else {
            tvTitle.setText(R.string.hint_title_1);

            ivImage.setImageResource(R.drawable.hintscroll);
            ivImage.getLayoutParams().height = (int) (getResources().getDisplayMetrics().density * 140);

            tvMessage.setText(R.string.hint_scroll);
            tvMessage.getLayoutParams().height = (int) (getResources().getDisplayMetrics().density * 120);

            keyName = getResources().getString(R.string.hint_str_next);
        }

        // Set the layout for the dialog
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(keyName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mNumber == 0) {
                            // Only page 0 invokes the listener. Both callers set one, which after
                            // recreation is the target fragment or else the host activity.
                            if (mCallback == null) {
                                mCallback = (HintDialogFragmentListener) (getTargetFragment() != null
                                        ? getTargetFragment() : requireActivity());
                            }
                            mCallback.tappedNext(mNumber);
                        }
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }
}
