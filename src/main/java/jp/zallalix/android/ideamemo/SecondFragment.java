/*
 * Shows a drawing canvas for one memo, loaded by id from MyDBAccess, with any stored image of that
 * memo drawn behind the strokes. The whole drawViewLayout (stored image plus strokes) is captured
 * as a bitmap and written back with a quarter-size thumbnail, either on pause or through
 * finalSaveScreenBitmap. The same capture is also written as a PNG into the cache directory and
 * handed to a share chooser through FileProvider. Seven pen colors each map to a button, a pair of
 * button images and a preference key, and pen size is kept in SharedPreferences either per color
 * or shared.
 */
package jp.zallalix.android.ideamemo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zallalix.android.ideamemo.dialog.HintDialogFragment;
import jp.zallalix.android.ideamemo.freedrawview.FreeDrawView;
import jp.zallalix.android.ideamemo.freedrawview.PathRedoUndoCountChangeListener;
import jp.zallalix.android.ideamemo.freedrawview.ResizeBehaviour;

/**
 * Also acts as the listener for the first hint dialog, so that tappedNext can open the next hint.
 */
public class SecondFragment extends Fragment implements HintDialogFragment.HintDialogFragmentListener {

    private static final String ARG_COUNTER = "paramCounter";
    private static final String ARG_MEMOID = "paramMemoId";
    private static final String ARG_ISNEW = "paramIsNew";
    private static final String ARG_MEMODATA = "paramMemo";
    /**
     * Set from the counter argument plus one. Nothing else in this class reads it.
     */
    private int cnt = 0;
    private static final String TAG = "SecondFragment";
    /**
     * Taken from the arguments. When false, the memo's stored image is loaded behind the drawing
     * view.
     */
    private boolean isNew = true;
    /**
     * Set only by finalSaveScreenBitmap. Once true, onPause stops saving again.
     */
    boolean isSaved = false;
    /**
     * Cleared when a capture yields no bitmap, and set back to true in onResume.
     */
    boolean isSavedByPause = true;
    /**
     * Bound to the main looper so that mainThreadSaveScreenBitmap can move a save off a worker
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    MainActivity mainActivity;
    SeekBar seekBar;
    ImageButton shareButton;
    ImageButton newButton;
    ImageButton redoButton;
    ImageButton undoButton;
    /**
     * Holds the most recent capture so onDestroy can recycle it. Each call to loadBitmapFromView
     * replaces it, so onDestroy recycles only the last bitmap.
     */
    Bitmap bitmapSave;

    FreeDrawView mDrawView;
    HorizontalScrollView colorScrollView;
    RelativeLayout drawViewLayout;
    ImageView imageBackView;
    MyDBAccess mydba;
    MyMemoData memodata;
    IconDrawView iconDrawView;
    OnSecontFragmentListener callback;
    /**
     * Written by captureFileName and read by shareImage, so a capture name must be made before
     * sharing.
     */
    private String currentCaptFileName;

    public void setOnSecontFragmentListener(OnSecontFragmentListener listener) {
        this.callback = listener;
    }

    public SecondFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the counter, memo id and new-memo flag into the arguments, which onViewCreated reads
     * back.
     */
    static SecondFragment newInstance(int counter,int memoid, boolean isNew) {
        SecondFragment fragment = new SecondFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COUNTER, counter);
        args.putInt(ARG_MEMOID, memoid);
        args.putBoolean(ARG_ISNEW, isNew);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Raised by the new button with the current memo's parent key. When no listener is set, the
     * fragment saves and pops itself instead.
     */
    public interface OnSecontFragmentListener{
        void onNewMemo(SecondFragment secondFragment, String thisKey);
    }

    /**
     * Returns the last fragment in the parent manager's list. That list must not be empty, or
     * get(count - 1) throws.
     */
    private Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getParentFragmentManager();

        int count = fragmentManager.getFragments().size();
        Fragment fragment = fragmentManager.getFragments().get(count - 1);
        return fragment;

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false);
    }
    
    /**
     * Uses the laid-out size and falls back to the measured size when a dimension is still 0, as
     * before layout. If both are 0, Bitmap.createBitmap throws IllegalArgumentException.
     */
    Bitmap loadBitmapFromView(View v) {
        int w;
        w = v.getWidth();
        if (w == 0) {
            w = v.getMeasuredWidth();
        }
        int h;
        h = v.getHeight();
        if (h == 0) {
            h = v.getMeasuredHeight();
        }
        bitmapSave = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (bitmapSave != null) {
            Canvas c = new Canvas(bitmapSave);
            v.draw(c);
        }
        return bitmapSave;
    }


    /**
     * Drawing a view to a canvas has to run on the UI thread, so calls from other threads are
     * posted to mHandler and run later.
     */
    public void mainThreadSaveScreenBitmap() {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // メインスレッドで実行されている場合
            saveScreenBitmap();
        } else {
            // メインスレッドで実行されていない場合
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveScreenBitmap();

                }
            });

        }
    }

    /**
     * Captures the drawing layout, stores the full image and a thumbnail on memodata, then writes
     * the memo through MyDBAccess.
     */
    void saveScreenBitmap() {

        Bitmap loadedBitmap = null;
        // A null drawViewLayout surfaces here as a NullPointerException from getWidth. It is
        // logged and handled like a missing bitmap.
        try {
            loadedBitmap = loadBitmapFromView(drawViewLayout);
        } catch (NullPointerException e) {
            Log.e("loadBitmapFromView", e.getLocalizedMessage());
        }
        if(loadedBitmap == null){

            isSavedByPause = false;
            return;
        }
        // Quarter scale with truncation: a 1080 x 1920 capture gives a 270 x 480 thumbnail.
        Bitmap thumbnailBitmap =
                Bitmap.createScaledBitmap(
                        loadedBitmap, //渡されたビットマップをthumbnailBitmapとする
                        (int)(loadedBitmap.getWidth() * 0.25), //サムネイルの幅
                        (int)(loadedBitmap.getHeight() * 0.25),//サムネイルの高さ
                        false  //リサイズ後のフィルタリングの有効化(trueは有効)
                );
        memodata.setMemoimage(DbBitmapUtility.getBytes(loadedBitmap));
        memodata.setThumbnailimage(DbBitmapUtility.getBytes(thumbnailBitmap));
        // Database errors are only logged, so a failed save leaves the in-memory memodata updated
        // but not the stored row.
        try {
            mydba.updateMemoFolder(memodata);
        } catch (Exception e) {
            Log.e("updateMemoFolder", e.getLocalizedMessage());
        }

    }

    /**
     * Marks the memo as saved before saving, so the onPause that follows does not save a second
     * time.
     */
    public void finalSaveScreenBitmap() {

        isSaved = true;
        mainThreadSaveScreenBitmap();
    }


    /**
     * Builds cache/share_cache/<timestamp to the second>.png and creates the folder and empty file
     * if needed. Two shares in the same second get the same name, and saveCapture then overwrites
     * that file.
     */
    private String captureFileName(){

        Locale locale = Locale.getDefault();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss", locale);
        // The share_cache folder under getCacheDir must be covered by the FileProvider paths
        // configuration, or shareImage cannot turn this file into a URI.
        File captureFile = new File(getContext().getCacheDir(), "share_cache" + "/" + dateFormat.format(new Date()) + ".png");
        currentCaptFileName = captureFile.toString();
        if (!captureFile.exists()) {
            try {
                captureFile.getParentFile().mkdirs();
                captureFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return currentCaptFileName;
    }

    /**
     * Writes the current drawing layout to the given file as PNG, replacing any earlier content
     * because append is false.
     */
    public void saveCapture(File captureFile) {

        Bitmap capture = loadBitmapFromView(drawViewLayout);

        FileOutputStream outStream = null;

        try {

            outStream = new FileOutputStream(captureFile, false);
            // PNG is lossless, so the quality value 100 is ignored by compress.
            capture.compress(Bitmap.CompressFormat.PNG, 100, outStream);

            outStream.flush();
        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            // A failure while closing is swallowed, since the PNG has already been flushed by
            // then.
            if (outStream != null) {

                try {

                    outStream.close();
                } catch (IOException e) {

                }
            }
        }
    }


    /**
     * Shares the file named by the last captureFileName call through the system chooser.
     */
    void shareImage() {
        File captureFile = new File(currentCaptFileName);

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
        // The authority string must match the provider declared in the manifest. getUriForFile
        // throws IllegalArgumentException for a path outside the configured roots.
        Uri streamUri = FileProvider.getUriForFile(getContext(), "jp.zallalix.android.ideamemo.fileprovider", captureFile);
        builder.setChooserTitle("Choose App");
        // 添付ファイルがない場合は拡張子を 'text/plain'にする
        if (streamUri != null) {
            // With a URI the share carries the PNG; the else branch only sets a plain-text type
            // with nothing attached.
            builder.setType("image/png");
            builder.addStream(streamUri);
        } else {
            builder.setType("text/plain");
        }
        builder.startChooser();
    }


    /**
     * Order matters here: the memo must load before the background image is set, and setupButtons
     * must run before any undo or redo count callback touches undoButton or redoButton.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDrawView = view.findViewById(R.id.drawView);
        drawViewLayout = view.findViewById(R.id.drawViewLayout);
        colorScrollView = view.findViewById(R.id.colorScrollView);
        Bundle args = getArguments();

        // Without arguments, cnt and isNew keep their defaults of 0 and true.
        if (args != null) {

            cnt = args.getInt(ARG_COUNTER);
            cnt++;
            isNew = args.getBoolean(ARG_ISNEW);
        }

        mydba = new MyDBAccess(getActivity());
        int memoid = args.getInt(ARG_MEMOID);
        // targetItem loads the memo row whose image, parent key and later updates this fragment
        // works on.
        memodata = mydba.targetItem(memoid);

        mainActivity = (MainActivity)getActivity();
        mainActivity.getSupportActionBar().hide();

        imageBackView = view.findViewById(R.id.drawBackImage);
        // The stored full image is shown behind the strokes, so the next capture of drawViewLayout
        // contains both the old image and the new strokes.
        if (!isNew) {
            byte[] blob = memodata.getMemoimage();
            if (blob != null) {
                Bitmap imageBmp = DbBitmapUtility.getImage(blob);
                if (imageBmp != null) {
                    imageBackView.setImageBitmap(imageBmp);
                }
            }
        }
        iconDrawView = view.findViewById(R.id.iconDrawView);

        // Starting pen settings. colorSetCurrent, called at the end of setupButtons, replaces the
        // color and width from preferences.
        mDrawView.setPaintColor(Color.BLACK);
        mDrawView.setPaintWidthPx(12);
        mDrawView.setPaintWidthDp(6);
        mDrawView.setPaintAlpha(255);
        mDrawView.setResizeBehaviour(ResizeBehaviour.CROP);
        // Undo and redo buttons show at full opacity (255) while there is something to undo or
        // redo, and dimmed (128) when the count is 0.
        mDrawView.setPathRedoUndoCountChangeListener(new PathRedoUndoCountChangeListener() {
            @Override
            public void onUndoCountChanged(int undoCount) {

                Log.d("onUndoCountChanged", String.valueOf(undoCount));
                if (undoCount > 0) {
                    undoButton.setImageAlpha(255);
                } else {
                    undoButton.setImageAlpha(128);
                }
            }

            @Override
            public void onRedoCountChanged(int redoCount) {

                Log.d("onRedoCountChanged", String.valueOf(redoCount));
                if (redoCount > 0) {
                    redoButton.setImageAlpha(255);
                } else {
                    redoButton.setImageAlpha(128);
                }
            }

        });

        // After 200 ms the palette scrolls to its right end, and ColorScrollTop brings it back to
        // the left 500 ms later.
        colorScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                colorScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                ColorScrollTop();
            }
        }, 200);

        setupButtons(view);

        showHint();

        // Sends the memo id under "scroll" to the parent manager. The new button clears this
        // result before it starts another memo.
        Bundle result = new Bundle();
        result.putInt("myid", memoid);
        getParentFragmentManager().setFragmentResult("scroll", result);

    }

    /**
     * Scrolls the palette back to its start 500 ms after being called.
     */
    void ColorScrollTop() {
        colorScrollView.postDelayed(new Runnable() {
        @Override
        public void run() {
            colorScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
        }
    }, 500);
    }

    /**
     * Indexed by color id 0 to 6: black, white, red, blue, yellow, green, orange. Filled in
     * setupButtons.
     */
    int[] colors = new int[7]; //ペンカラー各色を保持
    /**
     * For each color id, element [0] is the unselected button image and [1] the selected one.
     */
    int[][] colorImageID = {
            {R.drawable.black0, R.drawable.black1},
            {R.drawable.white0, R.drawable.white1},
            {R.drawable.red0, R.drawable.red1},
            {R.drawable.blue0, R.drawable.blue1},
            {R.drawable.yellow0, R.drawable.yellow1},
            {R.drawable.green0, R.drawable.green1},
            {R.drawable.orange0, R.drawable.orange1}
    };
    /**
     * Same color-id order as colors. Each button's tag holds its index as a string.
     */
    ImageButton[] colorButtons = new ImageButton[7];
    /**
     * Preference key per color id, used when sizes are kept per color, and always for white (id
     * 1).
     */
    String[] prefPenSize = new String[7];
    /**
     * Copied from MainActivity.blSettingPenSize. When false, every color except white shares one
     * size key.
     */
    boolean isPensize_use_each_color = false;
    ImageButton sizedownButton;
    ImageButton sizeupButton;
    TextView sizeTextView;

    /**
     * Index into colors of the selected pen, used when a new size is saved.
     */
    int current_color = 0;//現在のカラー

    /**
     * setupButtons replaces these defaults with the pensize dimension resources.
     * getDimensionPixelSize rounds to whole pixels for the px pair. The dp pair holds the same
     * sizes in dp, since setPaintWidthDp scales them by the density again.
     */
    int pensize_min_px = 3; //ペンサイズの最小値px
    int pensize_max_px = 100;//ペンサイズの最大値px
    float pensize_min_dp = 3;
    float pensize_max_dp = 100; //ペンサイズの最大値dp

    /**
     * Ignores step and always opens hint 1. No listener is set on that dialog, so the sequence
     * stops there.
     */
    @Override
    public void tappedNext(int step) {

        HintDialogFragment m = HintDialogFragment.newInstance(1);
        m.setCancelable(false);
        m.show(getParentFragmentManager(), "hintdialog");
    }

    /**
     * Shows hint 0 only while the hint preference is false.
     */
    void showHint(){
        if(!PrefAccessCommon.loadHintScrollPref(getContext())){

            // The flag is stored before the dialog is shown, so the hint appears once even if the
            // dialog is never closed.
            PrefAccessCommon.saveHintScrollPref(getContext(), true);
            HintDialogFragment m = HintDialogFragment.newInstance(0);
            m.setCancelable(false); //タップで閉じないようにする
            m.setOnHintDialogFragmentListener(this);
            m.show(getParentFragmentManager(), "hintdialog");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Saves the drawing every time the fragment pauses, until finalSaveScreenBitmap has set
     * isSaved.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!isSaved) mainThreadSaveScreenBitmap();
    }

    /**
     * Only resets the flag cleared by a failed capture.
     */
    @Override
    public void onResume(){
        super.onResume();
        if(!isSavedByPause){
            isSavedByPause = true;
        }
    }

    /**
     * Recycles the last capture and drops view, listener and database references.
     */
    @Override
    public void onDestroy() {

        if (bitmapSave != null) bitmapSave.recycle();
        bitmapSave = null;

        callback = null;
        mDrawView = null;
        imageBackView = null;

        memodata = null;
        mydba = null;

        super.onDestroy();
    }


    /**
     * Must run after mainActivity is assigned, because it reads the pen-size and trash settings
     * from it.
     */
    void setupButtons(View view) {

        //色やペンサイズなどを設定

        isPensize_use_each_color = mainActivity.blSettingPenSize; //各色に設定する（プリファレンスより）
        colors[0] = Color.BLACK;
        colors[1] = Color.WHITE;
        colors[2] = Color.parseColor("#ff3036");
        colors[3] = Color.parseColor("#0166ff");
        colors[4] = Color.parseColor("#fed809");
        colors[5] = Color.parseColor("#00d200");
        colors[6] = Color.parseColor("#ff8402");

        colorButtons[0] = view.findViewById(R.id.btnBlack);
        colorButtons[1] = view.findViewById(R.id.btnWhite);
        colorButtons[2] = view.findViewById(R.id.btnRed);
        colorButtons[3] = view.findViewById(R.id.btnBlue);
        colorButtons[4] = view.findViewById(R.id.btnYellow);
        colorButtons[5] = view.findViewById(R.id.btnGreen);
        colorButtons[6] = view.findViewById(R.id.btnOrange);

        // The tag gives each shared lambda its own color id, which colorSetCurrent selects with
        // animation.
        for (int i = 0; i < 7; i++) {  //色をセットするボタン
            colorButtons[i].setTag(String.valueOf(i));

            colorButtons[i].setOnClickListener((View v) -> {
                int color_id = Integer.valueOf((String) v.getTag());
                colorSetCurrent(color_id, true);
            });
        }

        ImageButton trashButton = view.findViewById(R.id.btnTrash);
        ImageButton oneTrashButton = view.findViewById(R.id.btnOneTrash);
        // With the setting on, one button clears at once. Otherwise a confirmation dialog comes
        // first. Either way, clearing also turns the background white.
        if(mainActivity.blSettingTrash){
            trashButton.setVisibility(View.GONE);
            oneTrashButton.setVisibility(View.VISIBLE);
            oneTrashButton.setOnClickListener((View v) -> {
                mDrawView.clearDraw(); //全部消す
                imageBackView.setImageResource(R.color.white);
            });
        } else{
            trashButton.setVisibility(View.VISIBLE);
            oneTrashButton.setVisibility(View.GONE);
            trashButton.setOnClickListener((View v) -> {
                showTrashDialog();
            });
        }

        // Order matches colors: index 4 is yellow and 5 is green, not the order of the key
        // constants.
        prefPenSize[0] = KEY_PS_BLACK;
        prefPenSize[1] = KEY_PS_WHITE;
        prefPenSize[2] = KEY_PS_RED;
        prefPenSize[3] = KEY_PS_BLUE;
        prefPenSize[4] = KEY_PS_YELLOW;
        prefPenSize[5] = KEY_PS_GREEN;
        prefPenSize[6] = KEY_PS_ORANGE;

        // Replaces the field defaults with the dimension resources, as the note on those fields
        // describes.
        pensize_min_px = getResources().getDimensionPixelSize(R.dimen.pensize_min);
        pensize_max_px = getResources().getDimensionPixelSize(R.dimen.pensize_max);
        pensize_min_dp = getResources().getDimension(R.dimen.pensize_min) / getResources().getDisplayMetrics().density;
        pensize_max_dp = getResources().getDimension(R.dimen.pensize_max) / getResources().getDisplayMetrics().density;

        //ペンサイズ選択
        sizedownButton = view.findViewById(R.id.buttonSizeMinus);
        sizeupButton = view.findViewById(R.id.buttonSizePlus);
        sizeTextView = view.findViewById(R.id.textViewSize);

        sizedownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int pensize = seekBar.getProgress();
                pensize--;
                // Clamped to 0, the seek bar's lower bound. seekBar is assigned further down,
                // before any click can happen.
                if (pensize < 0) pensize = 0;
                pensizeSaveCurrent(current_color, pensize);//保存

                seekBar.setProgress(pensize);
                changePensize(pensize);
            }
        });

        sizeupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int pensize = seekBar.getProgress();
                pensize++;
                // Clamped to 100, matching seekBar.setMax(100).
                if (pensize > 100) pensize = 100;
                pensizeSaveCurrent(current_color, pensize);//保存

                seekBar.setProgress(pensize);
                changePensize(pensize);
            }
        });

        seekBar = view.findViewById(R.id.seekSizeBar);
        seekBar.setProgress(0);
        seekBar.setMax(100);

        // The size is applied and saved only when the thumb is released, so dragging does not
        // change the pen until then.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //シークバーの「つまみ」をドラッグしたときに呼ばれる
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //シークバーの「つまみ」に触れたときに呼ばれる
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //シークバーの「つまみ」を離したときに呼ばれる
                Log.d("onStopTrackingTouch", String.format("%d %%" , seekBar.getProgress()));

                int pensize = seekBar.getProgress();
                pensizeSaveCurrent(current_color, pensize);
                changePensize(pensize);
            }
        });

        //COMMAND

        undoButton = view.findViewById(R.id.buttonUndo);
        redoButton = view.findViewById(R.id.buttonRedo);
        shareButton = view.findViewById(R.id.buttonShare);
        newButton = view.findViewById(R.id.buttonNew);

        undoButton.setOnClickListener((View v) -> {
            mDrawView.undoLast();
        });
        redoButton.setOnClickListener((View v) -> {
            mDrawView.redoLast();
        });
        shareButton.setOnClickListener((View v) -> {

            // Shows the share icon with the fade before capturing.
            iconDrawView.setTypeShown(2);
            animColor();

            // captureFileName must run before saveCapture and shareImage, since it sets
            // currentCaptFileName.
            File captureFile = new File(captureFileName());
            saveCapture(captureFile);
            shareImage();
        });

        newButton.setOnClickListener((View v) -> {

            iconDrawView.setTypeShown(1);
            animColor();

            // Clears the "scroll" result that onViewCreated set for this memo.
            getParentFragmentManager().clearFragmentResult("scroll");
            // Without a listener the call throws NullPointerException. The catch then saves the
            // drawing and leaves this screen.
            try{
                callback.onNewMemo(this,memodata.getMykeyparent());
            } catch (NullPointerException e){
                e.printStackTrace();
                mainThreadSaveScreenBitmap();
                getParentFragmentManager().popBackStack();

            }

        });

        // Both buttons start dimmed, since there is nothing to undo or redo yet.
        undoButton.setImageAlpha(128);
        redoButton.setImageAlpha(128);

        // Selects the default color from settings without the fade. This must come after seekBar
        // is found, because colorSetCurrent sets its progress.
        colorSetCurrent(PrefAccessSetting.loadDefColSettingPref(getContext()), false);

    }

    /**
     * Asks before clearing. OK clears the strokes and the background image, and Cancel closes the
     * dialog.
     */
    void showTrashDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(getString(R.string.clearAllMessage));
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mDrawView.clearDraw(); //全部消す
                imageBackView.setImageResource(R.color.white);
            }
        });

        ad.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        ad.show();
    }

    /**
     * Sets the pen and icon color, swaps button images and then applies the size stored for that
     * color. color_id must be 0 to 6.
     */
    void colorSetCurrent(int color_id, boolean doAnim) { //色設定とペンサイズの設定

        current_color = color_id;
        mDrawView.setPaintColor(colors[color_id]);
        iconDrawView.setPaintColor(colors[color_id]);

        // The fade runs once, for the button being selected.
        for (int i = 0; i < 7; i++) {   //色選択ボタン設定
            if (i == color_id) {
                colorButtons[i].setImageResource(colorImageID[i][1]);
                if (doAnim)animColor();
            } else {
                colorButtons[i].setImageResource(colorImageID[i][0]);
            }
        }

        // Reads the size from the key rules in pensizeLoadCurrent, so switching color can also
        // change the width.
        int pensize = pensizeLoadCurrent(color_id);
        seekBar.setProgress(pensize);
        changePensize(pensize);

    }

    /**
     * Maps a slider value from 0 to 100 linearly onto the px and dp ranges. With the defaults 3
     * and 100, a value of 50 gives mulp 0.5 and 3 + 97 × 0.5 = 51.5.
     */
    void changePensize(int pensize) { //ペンサイズを変更して表示

        float mulp = pensize / 100f;
        float draw_width_px = pensize_min_px + (pensize_max_px - pensize_min_px)* mulp ;
        float draw_width_dp = pensize_min_dp + (pensize_max_dp - pensize_min_dp)* mulp ;

        Log.d("onStopTrackingTouch", String.format("%f %%,%f, %f", mulp , draw_width_px, draw_width_dp));

        mDrawView.setPaintWidthPx(draw_width_px);
        mDrawView.setPaintWidthDp(draw_width_dp);
        sizeTextView.setText(String.valueOf(pensize));

    }

    //PREFACCESS
    private static final String PREF_FILE_NAME = "jp.zallalix.android.ideamemo.prefs";
    /**
     * Keys for per-color sizes. KEY_PS_BASE is the single shared size.
     */
    private static final String KEY_PS_BLACK = "pensize_black";
    private static final String KEY_PS_WHITE = "pensize_white";
    private static final String KEY_PS_RED = "pensize_red";
    private static final String KEY_PS_BLUE = "pensize_blue";
    private static final String KEY_PS_GREEN = "pensize_green";
    private static final String KEY_PS_YELLOW = "pensize_yellow";
    private static final String KEY_PS_ORANGE = "pensize_orange";
    private static final String KEY_PS_BASE = "pensize";

    /**
     * Returns 10 when nothing is stored yet.
     */
    int pensizeLoadCurrent(int color_id) {

        SharedPreferences pref = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // White (id 1) always has its own key, even when the other colors share KEY_PS_BASE.
        if (isPensize_use_each_color || color_id == 1) {
            return pref.getInt(prefPenSize[color_id], 10);
        } else {
            int pensize = pref.getInt(KEY_PS_BASE, 10);
            return pensize;
        }
    }

    /**
     * Writes under the same key rule that pensizeLoadCurrent reads, so a saved size is read back
     * for that color.
     */
    void pensizeSaveCurrent(int color_id, int pensize) {

        SharedPreferences pref = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        if (isPensize_use_each_color || color_id == 1) {
            editor.putInt(prefPenSize[color_id], pensize);
        } else {
            editor.putInt(KEY_PS_BASE, pensize);
        }
        // apply writes in the background. An immediate pensizeLoadCurrent still sees the new value
        // through the same SharedPreferences instance.
        editor.apply();
    }


    /**
     * Shows the current icon and fades it out over 700 ms.
     */
    void animColor() {
        //■■■■■■■■■■■■■■アニメーション■■■■■■■■■■■■■■
        iconDrawView.showColorIcon();
        // From 0.8 opacity down to fully transparent.
        AlphaAnimation anim = new AlphaAnimation(0.8f, 0.0f);
        anim.setDuration(700);
        // Keeps the end state after the animation, and onAnimationEnd also sets the view
        // invisible.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                iconDrawView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                iconDrawView.setVisibility(View.INVISIBLE);

            }
        });

        iconDrawView.startAnimation(anim);
        //■■■■■■■■■■■■■■アニメーション■■■■■■■■■■■■■■■
    }
}
