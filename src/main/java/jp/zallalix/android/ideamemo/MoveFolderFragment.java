/*
 * Lets the user pick a destination folder by stacking one fragment per folder level, each listing
 * through MoveFolderRecyclerAdapter the entries under its key, minus the excluded folder keys it
 * was given. Tapping an entry pushes a new instance for that folder with a higher depth counter
 * and the same listener. The Move button reports this level's key and title to the listener, and
 * back pops one level or, at the first level, cancels. The action bar turns light red and shows
 * the folder title whenever the key is not empty.
 */
package jp.zallalix.android.ideamemo;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MoveFolderFragment extends Fragment implements OnRecyclerListener, OnBackPressedListener {

    private final static String ARG_RETURNID = "paramReturnID";
    private final static String ARG_COUNTER = "paramCounter";
    private final static String ARG_KEY = "paramKey";
    private final static String ARG_TITLE = "paramTitle";
    private final static String ARG_ARRAY = "paramArray";
    /**
     * Folder keys to leave out of the listing, passed unchanged to every deeper level.
     */
    ArrayList<String> exceptFolders;
    //カウントはBackStackを判定するためのもの
    private int cnt = 0;

    //リコールされた際に戻す情報として
    int returnFragmentID = 0;

    MyDBAccess mydba;
    String mytitle;
    /**
     * Key of the folder this level shows; an empty key marks the root level in
     * onFragmentManagerBackstackChanged.
     */
    String mykeyparent;

    private RecyclerView mylist;
    private MoveFolderRecyclerAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;

    //変数をグローバルにする（初期の状態でnullが代入されるので）
    OnMoveFolderFragmentListener callback = null;

    public void setOnMoveFolderFragmentListener(OnMoveFolderFragmentListener listener) {
        this.callback = listener;
        // Also kept as the target fragment, which the FragmentManager restores after recreation.
        setTargetFragment((Fragment) listener, 0);
    }

    /**
     * cnt greater than 1 means a deeper level is on screen, so only one level is popped; at the
     * first level, the listener's cancel runs instead.
     */
    @Override
    public void onBackPressed(){
        //ページを戻すときの動作
        if (cnt > 1) {
            getParentFragmentManager().popBackStack();
        } else {
            if (callback != null) {
                callback.onMoveFolderCancel();
            }
        }
    }

    /**
     * An empty key shows the app name with no up arrow; any other key shows the folder title with
     * the up arrow enabled.
     */
    void onFragmentManagerBackstackChanged(){
        ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.lightred)));
        if (mykeyparent.length() > 0) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(mytitle);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    public MoveFolderFragment() {
        // Required empty public constructor
    }

    /**
     * Everything a level needs is stored in the arguments Bundle, so the fragment can be rebuilt
     * from them.
     */
    public static MoveFolderFragment newInstance(int returnid, int cnt, String key, String title, ArrayList<String> exceptFolders) {
        MoveFolderFragment fragment = new MoveFolderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RETURNID, returnid);
        args.putInt(ARG_COUNTER, cnt);
        args.putString(ARG_KEY, key);
        args.putString(ARG_TITLE, title);
        args.putStringArrayList(ARG_ARRAY, exceptFolders);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the field is empty; the listener comes back as the target fragment.
        if (callback == null) {
            callback = (OnMoveFolderFragmentListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_move_folder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Each level stores one more than it received and passes that on when pushing; a first
            // level created with 0 holds 1 and its child holds 2.
            cnt = args.getInt(ARG_COUNTER);
            cnt++;
            returnFragmentID = args.getInt(ARG_RETURNID);
            mytitle = args.getString(ARG_TITLE);
            mykeyparent = args.getString(ARG_KEY);
            exceptFolders = args.getStringArrayList(ARG_ARRAY);
        }

        //まず最初にデータベースを正しく準備する
        mydba = new MyDBAccess(getActivity());
        // The database access is scoped to this level's key and exclusions before it is given to
        // the adapter that reads from it.
        mydba.setMykeyparent(mykeyparent);
        mydba.setExceptFolders(exceptFolders);

        mylist = view.findViewById(R.id.gridMoveView);
        mylist.setHasFixedSize(true);

        // Four-column vertical grid.
        mLayoutManager = new GridLayoutManager(getActivity(), 4, LinearLayoutManager.VERTICAL, false);
        adapter = new MoveFolderRecyclerAdapter(getActivity(), mydba, this);

        mylist.setLayoutManager(mLayoutManager);
        mylist.setAdapter(adapter);

        //ボタンのクリック時の動作を定義
        Button btnMoveTo = view.findViewById(R.id.btnMoveTo);
        // Ends the picker by reporting this level's key and title, together with the return id
        // from the arguments.
        btnMoveTo.setOnClickListener(v -> {
            //ボタンがクリックしたときの戻り先指定
            callback.onMoveFolder(returnFragmentID, mykeyparent, mytitle);
        });

        onFragmentManagerBackstackChanged();

        // Tied to the view lifecycle at RESUMED, so the handler is active only while this level is
        // resumed and is removed when its view is destroyed; moveCancel triggers the listener's
        // all-cancel.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
            }
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.moveCancel:
                        //移動キャンセルと全キャンセルの区別をどうするか
                        if (callback != null) {
                            callback.onMoveFolderAllCancel();
                        }
                        return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onRecyclerClicked(View view, int position) {
        //フォルダ画面に移動する
        MyMemoData aData = adapter.getItem(position);
        // A tap whose position has no item does nothing.
        if (aData != null) {
            FragmentManager fm = getParentFragmentManager();
            if (fm != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                // Named by depth, so this transaction can be reversed by the popBackStack in
                // onBackPressed.
                fragmentTransaction.addToBackStack("mov" + String.valueOf(cnt));
                fragmentTransaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                        R.anim.slide_from_left, R.anim.slide_to_right);

                MoveFolderFragment fragment = MoveFolderFragment.newInstance(returnFragmentID, cnt, aData.getMykeyfolder(), aData.getFoldertitle(), exceptFolders);
                //これで後ろのやつからコールバックが定義される
                fragment.setOnMoveFolderFragmentListener(callback);
                // Replaces this level in R.id.container, tagging the new one "MOVE".
                fragmentTransaction.replace(R.id.container, fragment, "MOVE");
                fragmentTransaction.commit();
            }
        }

    }

    @Override
    public void onRecyclerLongClicked(View view, int position) {

    }

    //コールバックとして作成
    public interface OnMoveFolderFragmentListener {
        /**
         * Receives the return id with the chosen folder's key and title; the two cancel methods
         * separate leaving one level from abandoning the whole move.
         */
        void onMoveFolder(int fragmentid, String mykeyparent, String mytitle);
        void onMoveFolderCancel();
        void onMoveFolderAllCancel();
    }
}
