/*
 * Shows the memos and folders of one folder level as a four-column drag-and-drop grid, and from it
 * opens the memo editor, the viewer, the folder mover and child folders, and runs zip backup and
 * gallery export. Each instance is built by newInstance with a depth counter, folder key and
 * title; onViewCreated reads them, loads the rows through MyDBAccess into MemosRecyclerAdapter and
 * installs the bottom toolbar. Every screen opened from here is pushed on the parent back stack
 * under the name of cnt, so callbacks from those screens can pop back to this level by that name.
 * The STATE_MOVING flag keeps the view, adapter and selection alive while the move screen covers
 * this one, and onCreateView, onViewCreated and onDestroyView all check it.
 */
package jp.zallalix.android.ideamemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens to taps on the grid and to results from the editor, viewer and move screens; each of
 * those screens reports back through the interface methods below.
 */
public class FirstFragment extends Fragment implements OnRecyclerListener,
        SecondFragment.OnSecontFragmentListener, ViewerFragment.OnViewerFragmentListener,
        MoveFolderFragment.OnMoveFolderFragmentListener {

    /**
     * Set just before the move screen replaces this fragment. While true, onDestroyView keeps the
     * adapter, drag manager and list, onCreateView hands back the old view, and onViewCreated
     * clears the flag and skips the whole setup. onMoveFolder, onMoveFolderCancel and
     * onMoveFolderAllCancel also clear it.
     */
    boolean STATE_MOVING = false;

    /**
     * Argument keys written by newInstance and read back in onCreate and onViewCreated.
     */
    private static final String ARG_COUNTER = "paramCounter";
    private static final String ARG_KEY = "paramKey";
    private static final String ARG_TITLE = "paramTitle";

    private LinearLayout layoutBottomToolbar;
    /**
     * Root view inflated in onCreateView; kept across a move so the returning view is the same
     * object, and used to find the toolbar buttons.
     */
    private View view;

    /**
     * Raw adapter holding the rows and the selection; the list itself shows mWrappedAdapter, the
     * drag manager's wrapper around it, and onDestroyView releases both.
     */
    private MemosRecyclerAdapter adapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Kept for showReview, which calls the activity's review dialog on each resume.
     */
    MainActivity mainActivity;

    /**
     * Database access for the folder in mykeyparent, created in onViewCreated and dropped in
     * onDestroyView unless a move is in progress; the dialogs and menu handlers reload the grid
     * through it.
     */
    private MyDBAccess dba;
    private Context context;

    private RecyclerView mylist;
    /**
     * Depth of this level: the counter argument plus one. Used as the back stack name for every
     * screen opened from here and passed on to child folders, so a level built with count 0 names
     * its entries "1" and its child folder names them "2".
     */
    private int cnt = 0;
    /**
     * Key of the folder being shown; onFragmentManagerBackstackChanged treats an empty key as the
     * top level.
     */
    private String mykeyparent = "";
    private String title = "";
    /**
     * Main-thread handler made by backupStart before the worker starts, so notifyResult can post
     * the backup result back to the UI thread.
     */
    Handler mainThreadHandler;

    public FirstFragment() {
    }

    /**
     * Packs the depth counter, folder key and title into the arguments, which survive recreation;
     * onRecyclerClicked passes its own cnt, so the child ends up one level deeper.
     */
    static FirstFragment newInstance(int count, String folderkey, String title) {
        FirstFragment fragment = new FirstFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COUNTER, count);
        args.putString(ARG_KEY, folderkey);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    // SecondFragment
    @Override
    public void onNewMemo(SecondFragment fragment, String key) {
        // The editor saves its screen bitmap while it is still on the stack; only then is it
        // popped and a new memo created and opened under the given folder key.
        fragment.finalSaveScreenBitmap();
        getParentFragmentManager().popBackStack();
        openNewMemo(key);
    }
    /**
     * Restyles the action bar for this level: the primary color every time, then the folder title
     * and an up arrow inside a folder, or the app name without an up arrow at the top level where
     * mykeyparent is empty. Called at the end of onViewCreated.
     */
    void onFragmentManagerBackstackChanged(){
        ((MainActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Utils.getColorPrimary(getContext())));
        if(mykeyparent.length() > 0){
            ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }else{
            ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Makes the action bar visible each time this level starts.
     */
    @Override
    public void onStart(){
        super.onStart();
        ((MainActivity)getActivity()).getSupportActionBar().show();
    }

    /**
     * Inflates a new layout only when no move is in progress; after a move the view kept in the
     * field is returned, so the list, adapter and selection bound to it carry over.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(!STATE_MOVING) {
            view = inflater.inflate(R.layout.fragment_first, container, false);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An enabled callback with an empty body consumes system back presses while this fragment
        // is started, so back does nothing on the list. It is tied to this fragment's lifecycle,
        // so it is inactive once another screen replaces this one.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);

        // The move screen and the viewer pop by cnt. After recreation they can call back before
        // onViewCreated has read it again, so it is read here too.
        if (getArguments() != null) {
            // With count 0 in the arguments, cnt becomes 1.
            cnt = getArguments().getInt(ARG_COUNTER) + 1;
        }
    }

    /**
     * Creates the memo row first, then opens the editor on its id, pushing the transaction under
     * cnt with slide-from-right animations; the editor gets this fragment as its listener so
     * onNewMemo can chain another new memo.
     */
    void openNewMemo(String key) {

        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {

            // メモを追加
            MyDBAccess dba = new MyDBAccess(getActivity());
            int newindex = createNewMemo(dba, key);
            // No row was added, so there is no memo to open.
            if (newindex == -1) {
                return;
            }

            // フラグメントのバックスタックに登録する
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The entry name is cnt, the same name openPreview, openMemo, openMoveView and folder
            // taps use, so a pop by that name returns here from any of them.
            transaction.addToBackStack(String.valueOf(cnt));
            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
            // Passes true here where openMemo passes false; otherwise the two editor launches are
            // built the same way.
            SecondFragment fragment = SecondFragment.newInstance(cnt, newindex, true);
            fragment.setOnSecontFragmentListener(this);
            transaction.replace(R.id.container, fragment, "MEMO");
            transaction.commit();
        }
    }
    /**
     * Opens the viewer for the current folder key, sliding from the bottom and pushed under cnt;
     * the viewer reports back through EditFromViewer and RemoveFromViewer.
     */
    void openPreview() {

        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {

            // フラグメントのバックスタックに登録する
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack(String.valueOf(cnt));
            transaction.setCustomAnimations(R.anim.slide_from_bottom, R.anim.slide_to_top, R.anim.slide_from_top, R.anim.slide_to_bottom);

            ViewerFragment fragment = ViewerFragment.newInstance(mykeyparent);
            fragment.setOnViewerFragmentListener(this);
            transaction.replace(R.id.container, fragment, "VIEWER");
            transaction.commit();
        }
    }

    /**
     * Either resumes after a move, keeping every object built earlier, or builds the whole screen:
     * reads the arguments, sets up the drag grid and toolbars, registers the zip launcher and
     * loads the rows on a later pass. The action bar restyle, shortcut check and menu setup run in
     * both cases.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(STATE_MOVING){
            STATE_MOVING = false;
        }else {
            Bundle args = getArguments();
            // Arguments are read again here; cnt gets the same value onCreate already gave it.
            if (args != null) {
                cnt = args.getInt(ARG_COUNTER);
                cnt++;

                mykeyparent = args.getString(ARG_KEY);
                title = args.getString(ARG_TITLE);
            }

            // One-element array so the anonymous listener can store a value that the later posted
            // block reads; -1 means no result has arrived.
            int[] editingID = {-1};
            // Results under the key "scroll" carry the id of a memo to bring into view; the
            // listener is tied to this fragment and results are delivered while it is started.
            getParentFragmentManager().setFragmentResultListener("scroll", this, new FragmentResultListener()
            {
                @Override
                public void onFragmentResult(String requestKey, Bundle result)
                {
                    editingID[0] = result.getInt("myid");
                    String idstr = Integer.valueOf(editingID[0]).toString();
                    Log.i("log", "myid:" + idstr);
                }
            });

            // A fresh database object for this view; during a move it is kept along with
            // everything else built below.
            dba = new MyDBAccess(getActivity());

            // メモ一覧
            mylist = view.findViewById(R.id.gridView);
            mylist.setHasFixedSize(true);
            // Four columns, scrolling vertically.
            mLayoutManager = new GridLayoutManager(getActivity(), 4,
                    RecyclerView.VERTICAL, false);

            // The drag manager lifts an item after a 600 ms long press, never on a plain move, and
            // draws it at 80 percent alpha, 1.3 times its size and tilted 5 degrees over the
            // shadow drawable.
            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(requireContext(),R.drawable.material_shadow_z3);
            // ドラッグ中に表示するシャドウの指定
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(drawable);
            mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);
            mRecyclerViewDragDropManager.setLongPressTimeout(600);
            mRecyclerViewDragDropManager.setDragStartItemAnimationDuration(200);
            mRecyclerViewDragDropManager.setDraggingItemAlpha(0.8f);
            mRecyclerViewDragDropManager.setDraggingItemScale(1.3f);
            mRecyclerViewDragDropManager.setDraggingItemRotation(5.0f);
            // With drop checking on, the manager asks the adapter whether each target position may
            // receive the dragged item.
            mRecyclerViewDragDropManager.setCheckCanDropEnabled(true);

            // Kept for showReview, which runs in onResume.
            context = getActivity();

            // アクティビティのインスタンス取得
            mainActivity = (MainActivity) getActivity();

            // アダプタの設定
            dba.setMykeyparent(mykeyparent);
            adapter = new MemosRecyclerAdapter(getActivity(), dba,this);
            // The list must show the wrapped adapter, not adapter itself, for the drag manager to
            // handle moves; attachRecyclerView comes after setAdapter below.
            mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(adapter);

            final DraggableItemAnimator animator = new DraggableItemAnimator();
            // UI 設定
            mylist.setLayoutManager(mLayoutManager);
            // RecyclerViewにAdapterをセットし、データを画面に表示
            mylist.setAdapter(mWrappedAdapter);
            mylist.setItemAnimator(animator);
            // ドラッグアンドドロップの開始
            mRecyclerViewDragDropManager.attachRecyclerView(mylist);

            // アイテムの移動モードの設定
            mRecyclerViewDragDropManager.setItemMoveMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT);
            adapter.setItemMoveMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT);

            // ボトムのツールバー
            layoutBottomToolbar = view.findViewById(R.id.gridToolbar);
            // Starts in normal mode; the menu's edit item switches between this toolbar and
            // createBottomToolbarEditing.
            createBottomToolbarNormal();

            // ZipCreate用のコールバックの受け取り
            createZipResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only an accepted pick that returns data starts the backup; a cancelled save
                    // dialog does nothing. The launcher is registered here, before the fragment
                    // starts, and survives a move because onDestroyView only clears it outside a
                    // move.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if(result.getData() != null){
                            Uri uri = result.getData().getData();
                            backupStart(uri);
                        }
                    }
                }
            });

            // Runs on a later pass of the main looper, not inside onViewCreated. It reads
            // editingID only then, so a scroll result delivered before this block runs decides
            // where the list lands.
            mylist.post(() -> {
                // 子ウィジェットをすべて描画する処理

                Log.d("tag", "log");

                // DBからメモのリストを取得する
                List<MyMemoData> memoArray;
                memoArray = dba.createCurrentMemoArray();
                // アダプタのリストを更新する
                adapter.updateMemoList(memoArray);
                // データの更新を通知
                adapter.notifyDataSetChanged();
                // Previewボタンの更新
                updatePreviewButton();
                // Scrolls only for a positive id found at a position above 0; position 0 is
                // already the top of a freshly loaded list. Example: id 12 found at position 9
                // scrolls to 9.
                int myid = editingID[0];
                if(myid > 0){
                    int idx = adapter.getItemPosition(myid);
                    if(idx > 0){
                        mylist.scrollToPosition(idx);
                    }
                }
            });
        }
        // Runs whether or not a move was in progress, so the action bar is restyled each time the
        // view comes back.
        onFragmentManagerBackstackChanged();

        // ショートカットから起動された場合は新規メモを開く
        if(((MainActivity)getActivity()).mShortcut_kind == 1) {
            ((MainActivity)getActivity()).mShortcut_kind = 0;
            // The shortcut flag was reset just before, so the new memo opens once even though
            // onViewCreated runs again when the editor is popped.
            openNewMemo(mykeyparent);
        }

        // The provider is bound to the view's lifecycle at RESUMED, so it goes away with this view
        // and the next onViewCreated adds a new one.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_list, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.editMemos) {

                    // Leaving edit mode clears the selection and restores the normal toolbar;
                    // entering it shows the editing toolbar. The item title flips between the edit
                    // and done strings.
                    if (adapter.editmode) {
                        adapter.editmode = false;
                        adapter.resetSelectedArray();
                        menuItem.setTitle(getResources().getString(R.string.editMemos));
                        createBottomToolbarNormal();
                    } else {
                        adapter.editmode = true;
                        menuItem.setTitle(getResources().getString(R.string.editDone));
                        createBottomToolbarEditing();
                    }
                }
                // Returns true for every item, including ones it does not handle.
                return true;
            }

        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Both toolbar methods empty the container before inflating their button layout, so the two
     * sets never stack; buttons are found through the root view because the container sits inside
     * it. The gray list background marks normal mode, light red marks edit mode.
     */
    void createBottomToolbarNormal(){

        mylist.setBackgroundResource(R.color.lightgray);

        layoutBottomToolbar.removeAllViews();

        getLayoutInflater().inflate(R.layout.buttons_top_normal, layoutBottomToolbar);

        // ？ボタン
        view.findViewById(R.id.buttonHatena)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.Help))
                                .setMessage(getString(R.string.HelpMessage))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();
                    }
                });
        // プラスボタン
        view.findViewById(R.id.buttonNew)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNewMemo(mykeyparent);
                    }
                });
        // フォルダ作成ボタン
        view.findViewById(R.id.buttonFolder)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showNewFolderDialog();
                    }
                });

        updatePreviewButton();
    }
    /**
     * Enables preview only when the database reports a memo; otherwise the button is dimmed to
     * alpha 100 of 255 and disabled, so it ignores clicks even if an earlier call set a listener.
     */
    void updatePreviewButton(){
        // プレビューボタン
        ImageButton previewButton = view.findViewById(R.id.buttonPreview);
        if(dba.isMemoExist()){
            previewButton.setEnabled(true);
            previewButton.setImageAlpha(255);
            previewButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    openPreview();
                }
            });
        }else{
            previewButton.setImageAlpha(100);
            previewButton.setEnabled(false);
        }
    }

    // 編集用のボトムメニュー
    void createBottomToolbarEditing(){

        mylist.setBackgroundResource(R.color.lightred);

        layoutBottomToolbar.removeAllViews();

        getLayoutInflater().inflate(R.layout.buttons_top_editing, layoutBottomToolbar);

        // 移動ボタン
        view.findViewById(R.id.buttonTopShare)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // The share button opens a popup offering either a folder move or a zip
                        // backup of the selection; each path checks for an empty selection itself.
                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.popup_move, popup.getMenu());
                        popup.show();
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                int itemId = item.getItemId();
                                if (itemId == R.id.btnMoveData) {
                                    openMoveView();
                                } else if (itemId == R.id.btnCreateZip) {
                                    backupMessage();
                                }
                                return true;
                            }
                        });
                    }
                });

        // 写真保存ボタン
        view.findViewById(R.id.buttonToCamera)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Asks for confirmation only when the selection includes an image;
                        // otherwise it just tells the user none is selected.
                        if(adapter.isImageSelected()){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.Message))
                                    .setMessage(getString(R.string.saveToGallary))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            saveSelectedImageToGallary();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.Cancel), null)
                                    .show();
                        }else{
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.Message))
                                    .setMessage(getString(R.string.msgNotSelectedImage))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                    }
                });

        // Trashボタン
        view.findViewById(R.id.buttonTopTrash)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        removeSelected();
                    }
                });
        // All Select ボタン
        view.findViewById(R.id.buttonAllSelect)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        adapter.checkAllMemos();
                    }
                });
    }

    /**
     * Android 10 (API 29) and later write through MediaStore here; older versions hand the adapter
     * to MainActivity to save.
     */
    public void saveSelectedImageToGallary() {

        if (Build.VERSION.SDK_INT >= 29) { // Android 10以上のとき
            saveToMediaStore();
        } else { // Android 10より前のとき
            MainActivity myActivity = (MainActivity) getActivity();
            myActivity.saveSelectedImages(adapter);
        }
    }
    /**
     * Walks the selected positions and writes each kind-0 item; fileIndex counts only written
     * items, so names end in _0, _1 and so on with no gaps. The &= runs every save even after a
     * failure and leaves saved true only if all succeed; with no image selected it stays true.
     * Example: a folder and two images selected give files _0 and _1 and one toast.
     */
    void saveToMediaStore() {
        int fileIndex = 0;
        boolean saved = true;
        for (int idx : adapter.selectedIndexArray) {
            MyMemoData item = adapter.getItem(idx);
            // 画像メモのみ保存する
            if(item.getKind() == 0){
                Bitmap bitmap = DbBitmapUtility.getImage(item.getMemoimage());
                saved &= saveImageToMedia(fileIndex, bitmap);
                fileIndex++;
            }
        }
        Toast.makeText(getActivity(), getString(saved ? R.string.imagesaved : R.string.imagesavefailed), Toast.LENGTH_LONG).show();
    }
    // Returns false when the image could not be written.
    boolean saveImageToMedia(int i, Bitmap bitmap) {
        // 現在時刻の取得
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Names the file "IM", the time as yyyyMMdd_HHmmss, an underscore and the index; the index
        // keeps several files saved within the same second apart.
        long currentTimeMillis = System.currentTimeMillis();
        String filename = "IM" + sdf.format(currentTimeMillis) + "_" + i + ".png";

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // IS_PENDING 1 keeps the new entry hidden from other apps until the update below sets it
        // to 0 after the bytes are written.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = getActivity().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);

        boolean saved = true;
        try (OutputStream stream = resolver.openOutputStream(uri)) {
            // PNG is lossless, so the quality value 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        contentValues.clear();
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);

        // Runs after both success and failure, so the pending flag is cleared either way; the
        // return value still reports whether the write failed.
        resolver.update(uri, contentValues, null, null);
        return saved;
    }

    // 外部ストレージの書き込み可否のチェック
    public boolean isExternalStorageWritable() {
        // True only for a mounted, writable state; read-only media reports a different state and
        // gives false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Zipの作成

    private void notifyResult(Integer result,CreateZipCallback callback) {
        // Hands the worker's result to the main thread, where dialogs may be shown.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }
    void backupStart(Uri uri){

        // The progress dialog cannot be cancelled, so it stays until the callback dismisses it.
        ProgressDialog mDialog = new ProgressDialog(getContext());
        mDialog.setMessage(getString(R.string.runningCreateZip));
        mDialog.setCancelable(false);
        mDialog.show();

        //-----------------------------------------
        // 作成後の処理
        //-----------------------------------------
        //    1 成功
        //    2 失敗（ファイルの作成に失敗）
        //    3 失敗（Zipファイル作成失敗）
        //-----------------------------------------

        mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
        // Result 1 shows the success message, 3 the zip error and any other value the file error.
        CreateZipCallback callback = new CreateZipCallback() {
            @Override
            public void onComplete(Integer result) {
                mDialog.dismiss();
                // The activity may have been recreated while the zip was written, and this
                // fragment detached, so the result is shown on the current activity.
                MainActivity activity = MainActivity.getActivity();

                if(result == 1){
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.Message))
                            .setMessage(activity.getString(R.string.doneCreateZip))
                            .setPositiveButton("OK", null)
                            .show();
                }else{
                    String message;
                    if(result == 3){
                        message = activity.getString(R.string.errCreateZip);
                    }else{
                        message = activity.getString(R.string.errCreateFile);
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.Message))
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                }

            }
        };

        // A single background thread runs the adapter's backup so the main thread is not blocked;
        // its result comes back through notifyResult.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable(){
            @Override
            public void run() {
                Integer result = adapter.backupStart(getActivity(),uri);
                notifyResult(result,callback);
            }
        });
        // The submitted backup still runs; the worker thread ends after it.
        executor.shutdown();

    }

    /**
     * Registered in onViewCreated and launched by backupMessage with a create-document intent; its
     * result starts backupStart.
     */
    ActivityResultLauncher<Intent> createZipResultLauncher;

    /**
     * Needs a selection; after confirmation it asks the system to create a zip document named
     * after the app, and the picked location comes back through createZipResultLauncher.
     */
    void backupMessage(){
        if(adapter.selectedIndexArray.size() == 0){
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.msgNotSelectedBoth))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            return;
        }

        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.Message))
                .setMessage(getString(R.string.msgCreateZip))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String fileName = getString(R.string.app_name) + ".zip";

                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.setType("application/zip");
                        intent.putExtra(Intent.EXTRA_TITLE,fileName);
                        // On API 26 and later the picker opens in the Documents directory of
                        // primary external storage.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                                    "com.android.externalstorage.documents", "primary:Documents"));
                        }
                        createZipResultLauncher.launch(intent);
                    }
                }).setNegativeButton(getString(R.string.Cancel), null).show();

    }

    /**
     * Needs a selection; after confirmation it removes the selected items and reloads the folder
     * from the database so the grid reflects the deletion.
     */
    void removeSelected() {
        // 未選択の場合はここでストップ
        if(adapter.selectedIndexArray.size() == 0){
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.msgNotSelectedBoth))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.deleteSelectedMessage))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The rows are reloaded from the database rather than edited in place.
                        adapter.removeSelectedItems();
                        List<MyMemoData> memoArray;
                        memoArray = dba.createCurrentMemoArray();
                        adapter.updateMemoList(memoArray);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getString(R.string.Cancel), null)
                .show();
    }

    /**
     * Needs a selection, then sets STATE_MOVING before replacing this fragment, so onDestroyView
     * keeps the adapter and its selection for onMoveFolder to act on.
     */
    void openMoveView() {
        if(adapter.selectedIndexArray.size() == 0){
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.msgNotSelectedBoth))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            return;
        }

        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {

            STATE_MOVING = true;

            // フラグメントのバックスタックに登録する
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack(String.valueOf(cnt));
            transaction.setCustomAnimations(R.anim.slide_from_bottom, R.anim.slide_to_top, R.anim.slide_from_top, R.anim.slide_to_bottom);

            MoveFolderFragment fragment = MoveFolderFragment.newInstance(getId(),0, "","", adapter.exceptFolders());
            fragment.setOnMoveFolderFragmentListener(this);
            transaction.replace(R.id.container, fragment, "MOVE");
            transaction.commit();
        }
    }
    /**
     * Called when a target folder is chosen. The pop by cnt removes the move screen and anything
     * pushed above it, which brings back this level's kept view; the move itself waits for the
     * user to confirm.
     */
    @Override
    public void onMoveFolder(int id,String key,String folderTitle){

        // MoveFolderFragmentをはずす
        getParentFragmentManager().popBackStack(String.valueOf(cnt),FragmentManager.POP_BACK_STACK_INCLUSIVE);

        String folder;
        // A null or empty key stands for the top level and is shown with the topFolder string; any
        // other key shows the given folder title.
        if(key == null || key.length() == 0){
            folder = getString(R.string.topFolder);
        }else{
            folder = folderTitle;
        }
        String message = String.format(getString(R.string.dlgMessageMove),folder);

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Message))
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // A failed move is only logged; leaving edit mode, clearing the
                            // selection and the reload still run.
                            adapter.moveSelectedMemoFolder(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        adapter.editmode = false;
                        adapter.resetSelectedArray();
                        // 移動モードの解除
                        STATE_MOVING = false;

                        // 現在のフォルダを再表示する
                        List<MyMemoData> memoArray;
                        memoArray = dba.createCurrentMemoArray();
                        adapter.updateMemoList(memoArray);
                        adapter.notifyDataSetChanged();

                        createBottomToolbarNormal();

                    }
                })
                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling also leaves edit mode and drops the selection, but moves
                        // nothing.
                        adapter.editmode = false;
                        adapter.resetSelectedArray();
                        createBottomToolbarNormal();
                        // 移動モードの解除
                        STATE_MOVING = false;
                    }
                })
                .show();
    }

    @Override
    public void onMoveFolderCancel(){
        // 移動モードの解除
        STATE_MOVING = false;
        // Pops only the top entry, unlike onMoveFolderAllCancel.
        getParentFragmentManager().popBackStack();
    }
    @Override
    public void onMoveFolderAllCancel(){
        // 移動モードの解除
        STATE_MOVING = false;

        // Pops by cnt inclusive, removing the move screen and every entry pushed above it.
        getParentFragmentManager().popBackStack(String.valueOf(cnt),FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /*
     * RecyclerViewがクリックされたとき
     */
    @Override
    public void onRecyclerClicked(View v, int pos)
    {
        // メモの編集画面に遷移
        MyMemoData item = adapter.getItem(pos);
        // Kind 0 opens the memo editor; any other kind opens as a folder, a new FirstFragment for
        // its key and title built with this cnt. Example: from cnt 1 the child gets counter 1, so
        // its cnt is 2 and it names its entries "2".
        if(item != null){
            if(item.getKind() == 0) {
                int itemid = item.getId();
                openMemo(itemid);
            }else{
                FragmentManager fragmentManager = getParentFragmentManager();
                if (fragmentManager != null) {
                    // フラグメントのバックスタックに登録し、次のフラグメントを呼び出す
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.addToBackStack(String.valueOf(cnt));
                    transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
                    transaction.replace(R.id.container, newInstance(cnt, item.getMykeyfolder(), item.getFoldertitle()), "FOLDER");
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Opens an existing memo in the editor, pushed under cnt like every other screen from here.
     */
    void openMemo(int memoid){

        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(String.valueOf(cnt));
        transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
        SecondFragment fragment = SecondFragment.newInstance(cnt, memoid, false);
        fragment.setOnSecontFragmentListener(this);
        transaction.replace(R.id.container, fragment, "MEMO");
        transaction.commit();
    }
    @Override
    public void EditFromViewer(int memoid){
        // The viewer is popped before the editor is pushed, so the editor takes the viewer's place
        // on the stack.
        getParentFragmentManager().popBackStack();
        openMemo(memoid);
    }
    @Override
    public void RemoveFromViewer(int memoid){
        // Deletes through a fresh database object and pops the viewer; popping rebuilds this view,
        // and onViewCreated reloads the rows, so the deleted memo drops out.
        MyDBAccess dba = new MyDBAccess(getActivity());
        try {
            dba.removeMemo(memoid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getParentFragmentManager().popBackStack();
    }

    /*
     * RecyclerViewが長押しされたとき
     */
    @Override
    public void onRecyclerLongClicked(View v, final int pos)
    {
        // On a memo a popup offers a copy; on any other kind a rename dialog opens, prefilled with
        // the folder title.
        MyMemoData item = adapter.getItem(pos);
        if(item == null){
           return;
        }
        if(item.getKind() == 0){
            // メモのコピー
            PopupMenu popup = new PopupMenu(getActivity(), v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_memo_editing, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    if (menuItem.getItemId() == R.id.itemMemoCopy) {
                        try {
                            // A failed copy is only logged and the grid is reloaded anyway.
                            dba.addDuplicateMemo(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        List<MyMemoData> memoArray;
                        memoArray = dba.createCurrentMemoArray();
                        adapter.updateMemoList(memoArray);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });
        }else{
            // フォルダ名の変更
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.titleRenameFolder));
            final EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(item.getFoldertitle());
            builder.setView(input);
            builder.setPositiveButton(getString(R.string.btnRename), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The typed text is used as is, empty included, and set on the item before it
                    // is written back.
                    String name = input.getText().toString();
                    item.setFoldertitle(name);
                    try {
                        dba.updateMemoFolder(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // データの再構築
                    List<MyMemoData> memoArray;
                    memoArray = dba.createCurrentMemoArray();
                    adapter.updateMemoList(memoArray);
                    adapter.notifyDataSetChanged();

                }
            });
            builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Asks for a name and passes the text, empty included, to createNewFolder.
     */
    void showNewFolderDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.titleNewFolder));
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.Create), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                createNewFolder(name);
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    // UUIDを生成
    String uuid(){
        // Random version 4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    /**
     * Adds a row under the current folder key with 1 as the first argument, where createNewMemo
     * passes 0, then reloads the grid even if the add failed.
     */
    void createNewFolder(String name){
        // フォルダを追加
        try {
            dba.addNewMemoFolder(1, mykeyparent, name);
        } catch (Exception e) {
            Log.e("addNewMemo", "addNewMemoFolder failed", e);
        }

        List<MyMemoData> memoArray;
        memoArray = dba.createCurrentMemoArray();
        adapter.updateMemoList(memoArray);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the id that addNewMemoFolder gives for the new memo, or -1 when it throws;
     * openNewMemo stops on -1.
     */
    int createNewMemo(MyDBAccess dba, String folderkey) {

        // メモを追加
        try {
            int uniqid = dba.addNewMemoFolder(0, folderkey, "");
            return uniqid;
        } catch (Exception e) {
            Log.e("addNewMemo", "addNewMemoFolder failed", e);
        }
        return -1;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    /**
     * Outside a move, tears down in this order: release the drag manager, detach animator and
     * adapter from the list, release the wrapped adapter chain, then drop the remaining
     * references. During a move everything is kept for the returning view.
     */
    @Override
    public void onDestroyView() {

        if(!STATE_MOVING) {
            // Edit mode is switched off first, while adapter is still set.
            this.adapter.editmode = false;

            if (mRecyclerViewDragDropManager != null) {
                mRecyclerViewDragDropManager.release();
                mRecyclerViewDragDropManager = null;
            }

            if (mylist != null) {
                mylist.setItemAnimator(null);
                mylist.setAdapter(null);
                mylist = null;
            }

            if (mWrappedAdapter != null) {
                WrapperAdapterUtils.releaseAll(mWrappedAdapter);
                mWrappedAdapter = null;
            }
            createZipResultLauncher = null;

            mLayoutManager = null;
            adapter = null;
            dba = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Cancels any drag in progress so no item stays lifted while the fragment is paused.
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The review prompt check runs on every resume.
        showReview();
    }
    void showReview(){
        // context is the field set in onViewCreated.
        if(Utils.isShowReviewDialog(context)){
            mainActivity.showReviewDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gets the backup result code on the main thread, posted there by notifyResult.
     */
    interface CreateZipCallback{
        public void onComplete(Integer result);
    }

}
