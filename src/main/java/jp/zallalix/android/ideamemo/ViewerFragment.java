/*
 * Shows the memos of one parent key as full-width, horizontally swiped pages with a page counter,
 * an edit button and a delete button. newInstance stores the key in the arguments; onCreate reads
 * it back and restores the listener, and onViewCreated opens MyDBAccess with that key, loads its
 * preview list into ViewerRecyclerAdapter and wires the controls. Edit and delete look up the page
 * on screen and pass its memo id to the OnViewerFragmentListener, with deletion going through a
 * confirmation dialog first. The host must be MainActivity, since its date setting and action bar
 * are used here.
 */
package jp.zallalix.android.ideamemo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fragment that shows memo file in viewer.
 */
public class ViewerFragment extends Fragment {

    /**
     * Bundle key for the parent key; arguments survive recreation of the fragment, unlike plain
     * fields.
     */
    private static final String ARG_KEY = "paramKey";
    private String key;

    TextView viewerTextCount;
    MyDBAccess dba;

    private ViewerRecyclerAdapter adapter;

    private RecyclerView mylist;
    LinearLayoutManager layoutManager;

    /**
     * newInstance constructor
     */
    public static ViewerFragment newInstance(String key) {
        ViewerFragment fragment = new ViewerFragment();
        Bundle args = new Bundle();
        // Passing the key through arguments lets the system recreate the fragment with its
        // no-argument constructor and still find the key in onCreate.
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callback/Listener
     */
    public interface OnViewerFragmentListener
    {
        public void EditFromViewer(int memoid);
        public void RemoveFromViewer(int memoid);
    }
    /**
     * Receives edit and remove requests; set directly through setOnViewerFragmentListener or
     * recovered from the target fragment in onCreate.
     */
    OnViewerFragmentListener callback;
    /**
     * Set callback/listener.
     */
    public void setOnViewerFragmentListener(OnViewerFragmentListener fragmentListener)
    {
        // The cast below requires the listener to be a Fragment; any other implementation throws
        // ClassCastException.
        this.callback = fragmentListener;
        // Also kept as the target fragment, which the FragmentManager restores after recreation.
        setTargetFragment((Fragment) fragmentListener, 0);
    }

    /**
     * Fragment#onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // key stays null when the fragment was created without newInstance.
            key = getArguments().getString(ARG_KEY);
        }
        // After recreation the field is empty; the listener comes back as the target fragment.
        if (callback == null) {
            callback = (OnViewerFragmentListener) getTargetFragment();
        }
    }

    /**
     * Fragment#onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewer, container, false);
    }

    /**
     * Fragment#onviewCreated
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Read once before the adapter is built; the adapter keeps the flag for its lifetime, so a
        // changed setting shows only when this view is created again.
        boolean blSettingShowDate = ((MainActivity)getActivity()).blSettingShowDate;

        /* hide ActionBar */
        MainActivity activity = (MainActivity) getActivity();
        // The viewer takes the whole screen; nothing in this fragment shows the action bar again.
        activity.getSupportActionBar().hide();

        /* open database */
        dba = new MyDBAccess(getActivity());
        // The key must be set before createPreviewArray is called below, since the list is built
        // from this access object.
        dba.setMykeyparent(key);

        viewerTextCount = view.findViewById(R.id.textViewerCount);

        mylist = view.findViewById(R.id.viewerView);
        // The list's own size doesn't change with its content, so RecyclerView can skip
        // re-measuring itself on adapter changes.
        mylist.setHasFixedSize(true);

        // layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(layoutManager.HORIZONTAL);
        mylist.setLayoutManager(layoutManager);

        // slip controller
        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        // PagerSnapHelper settles each fling on a single page, so at rest one item fills the view;
        // the buttons below rely on that to find the current memo.
        snapHelper.attachToRecyclerView(mylist);

        // set adapter
        adapter = new ViewerRecyclerAdapter(getActivity(), dba.createPreviewArray(), blSettingShowDate);
        mylist.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // scroll event
        mylist.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                super.onScrolled(recyclerView, dx, dy);

                // findLastVisibleItemPosition is 0-based, so +1 gives a 1-based page number, e.g.
                // the third of five pages shows "3 / 5"; during a swipe the incoming page already
                // counts as visible, so the number can change before the swipe settles.
                final int index = layoutManager.findLastVisibleItemPosition()+1;
                final int count = layoutManager.getItemCount();
                viewerTextCount.setText(String.format("%d / %d",index,count));
            }
        });

        // edit button
        Button btnViewerEdit = view.findViewById(R.id.btnViewerEdit);
        btnViewerEdit.setOnClickListener((clickedView) -> {
            // Once the snap helper has settled, the page on screen is the only fully visible item.
            // While a swipe is still settling no item is, and the tap is ignored.
            final int pos = layoutManager.findLastCompletelyVisibleItemPosition();
            MyMemoData item = adapter.getItem(pos);
            if (item != null) {
                callback.EditFromViewer(item.getId());
            }
        });
        // trash button
        ImageButton btnViewerTrash = view.findViewById(R.id.btnViewerTrash);
        btnViewerTrash.setOnClickListener((clickedView) -> {
            // Same lookup as for edit; getItem returns null for the -1 position reported
            // mid-swipe, so no dialog opens then.
            final int pos = layoutManager.findLastCompletelyVisibleItemPosition();
            if (adapter.getItem(pos) != null) {
                removeDialog(pos);
            }
        });
    }

    /**
     * The method for showing dialog for deleting memo content.
     */
    void removeDialog(int pos) {
        // pos is captured now and resolved to an item again only when OK is tapped; the listener
        // then receives that memo's id.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Message))
                .setMessage(getString(R.string.msgDeleteImage))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback.RemoveFromViewer(adapter.getItem(pos).getId());
                    }
                })
                .setNegativeButton(getString(R.string.Cancel), null)
                .show();

    }
}
