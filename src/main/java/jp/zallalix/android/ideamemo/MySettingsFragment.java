/*
 * Shows the settings screen. It loads three on/off switches and a default color index from the
 * app's default shared preferences, shows them on the switches and the seven color buttons, and
 * writes each change straight back through PrefAccessSetting. Picking a color goes through
 * colorSetCurrent, which swaps every button image between its unchecked and checked drawable, sets
 * the paint color of iconDrawView and, on a tap, plays a short fade of that icon through
 * animColor. The fields hold the values and view references looked up in onViewCreated, so
 * colorSetCurrent and animColor work only after that method has run.
 */
package jp.zallalix.android.ideamemo;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

public class MySettingsFragment extends Fragment {

    public static MySettingsFragment newInstance() {
        return new MySettingsFragment();
    }

    private MySettingsViewModel mViewModel;

    //設定項目
    boolean blSettingShowDate = false; //日付表示設定
    boolean blSettingPenSize = false;  //ペンサイズ設定
    boolean blSettingTrash = false;    //ゴミ箱を使う場合
    int iSettingDefCol = 0;            //デフォルトカラー

    /**
     * Index i in colorButtons, colors and colorImageID refers to the same color, so the three
     * arrays must keep the same order and a length of seven.
     */
    ImageButton[] colorButtons = new ImageButton[7]; //カラーボタン
    int[] colors = new int[7]; //カラーのピクセル値
    IconDrawView iconDrawView;

    /**
     * Row j holds the drawable for button j when unselected at [j][0] and when selected at [j][1].
     */
    int[][] colorImageID = {    //カラーボタンのチェック前後のID
            {R.drawable.black0,R.drawable.black1},
            {R.drawable.white0,R.drawable.white1},
            {R.drawable.red0,R.drawable.red1},
            {R.drawable.blue0,R.drawable.blue1},
            {R.drawable.yellow0,R.drawable.yellow1},
            {R.drawable.green0,R.drawable.green1},
            {R.drawable.orange0,R.drawable.orange1},
    };
    /**
     * Set by colorSetCurrent, and it is the index saved as the default color.
     */
    int current_color = 0; //現在選択されているカラーNo

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_my_settings, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //設定項目の読み込み
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // These keys are the same strings PrefAccessSetting uses, and both read the default shared
        // preferences, so a renamed key there must also be renamed here; a missing key gives false
        // or color index 0.
        blSettingPenSize =  preferences.getBoolean("PenSizeSetting",false);
        blSettingShowDate =  preferences.getBoolean("ShowDateSetting",false);
        blSettingTrash =  preferences.getBoolean("TrashSetting",false);
        iSettingDefCol =  preferences.getInt("DefColSetting", 0);


        //スイッチの状態を読み込み

        Switch penSizeSwitch = view.findViewById(R.id.switch1);
        // The saved state is set before the listener is attached, so this setChecked does not
        // write the value back.
        penSizeSwitch.setChecked(blSettingPenSize);
        penSizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                blSettingPenSize = isChecked;
                // Each toggle is saved at once, so no separate save step is needed when leaving
                // the screen.
                PrefAccessSetting.savePenSizeSettingPref(getContext(), isChecked);
            }
        });

        Switch showDateSwitch = view.findViewById(R.id.switch2);
        showDateSwitch.setChecked(blSettingShowDate);
        showDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                blSettingShowDate = isChecked;
                PrefAccessSetting.saveShowDateSettingPref(getContext(), isChecked);
            }
        });

        Switch trashSwitch = view.findViewById(R.id.switch3);
        trashSwitch.setChecked(blSettingTrash);
        trashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                blSettingTrash = isChecked;
                PrefAccessSetting.saveTrashSettingPref(getContext(), isChecked);
            }
        });



        //画像ボタンイベントの設定
        colors[0] = Color.BLACK;
        // Entries 0 and 1 use framework constants and the rest are parsed from hex strings;
        // parseColor throws IllegalArgumentException on a malformed string.
        colors[1] = Color.WHITE;
        colors[2] = Color.parseColor("#ff3036");
        colors[3] = Color.parseColor("#0166ff");
        colors[4] = Color.parseColor("#fed809");
        colors[5] = Color.parseColor("#00D200");
        colors[6] = Color.parseColor("#FF8402");

        //アニメ用
        iconDrawView = view.findViewById(R.id.iconDrawView);

        colorButtons[0] = view.findViewById(R.id.btnBlack);
        colorButtons[1] = view.findViewById(R.id.btnWhite);
        colorButtons[2] = view.findViewById(R.id.btnRed);
        colorButtons[3] = view.findViewById(R.id.btnBlue);
        colorButtons[4] = view.findViewById(R.id.btnYellow);
        colorButtons[5] = view.findViewById(R.id.btnGreen);
        colorButtons[6] = view.findViewById(R.id.btnOrange);

        for(int i=0; i<7; i++) {
            // The index travels in the tag as a string because the loop variable i is not
            // effectively final and cannot be captured by the lambda; the handler parses it back,
            // so tag "3" selects colors[3].
            colorButtons[i].setTag(String.valueOf(i));

            colorButtons[i].setOnClickListener(v -> {
                //タグの取得
                int btnNum = Integer.valueOf((String)v.getTag());

                // A tap animates, while the initial selection passes false, so opening the screen
                // plays no fade.
                colorSetCurrent(btnNum, true);
            });
        }

        //初期カラー選択
        colorSetCurrent(iSettingDefCol, false);

    }

    //画像ボタン・アニメーション。すべて初期化
    void colorSetCurrent(int i, boolean blAnim) {
        // i must be 0 to 6, because a saved index outside that range throws
        // ArrayIndexOutOfBoundsException at colors[i]. Every call saves i as the default color,
        // including the first call from onViewCreated, which writes the loaded value back
        // unchanged.
        current_color = i;

        //IconViewの色設定
        iconDrawView.setPaintColor(colors[i]);

        //ボタン画像の表示処理
        for(int j=0; j<7; j++) {
            // Only the selected index gets the [1] drawable and starts the fade, and all other
            // buttons are reset to [0], so exactly one button looks checked.
            if(j == i) { //選択色のボタンを変更
                colorButtons[j].setImageResource(colorImageID[j][1]);
                //文字色アニメーション処理
                if(blAnim) animColor();
            }else{
                colorButtons[j].setImageResource(colorImageID[j][0]);
            }
        }

        //設定を記憶
        PrefAccessSetting.saveDefColSettingPref(getContext(), current_color);
    }


    //文字色変更アニメーション
    void animColor(){
        //フェード用のアイコンを表示する
        iconDrawView.showColorIcon();

        //フェードアウトのアルファーアニメーション
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8F, 0.0F);
        // Alpha runs from 0.8 to fully transparent over 700 ms, and fillAfter holds it at 0
        // afterwards instead of snapping back to opaque.
        alphaAnimation.setDuration(700);  //0.7秒
        alphaAnimation.setFillAfter(true); // アニメーション後の状態を保つ

        //アニメーションリスナー：フェード終了時のイベントを登録
        Animation.AnimationListener listener  = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { //アニメ開始
                // The icon is visible only while it fades; starting a new animation on the view
                // replaces a fade that is still running.
                iconDrawView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //フェードアウト終了。
                iconDrawView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        //アニメーションリスナーにイベントセット
        alphaAnimation.setAnimationListener(listener);

        //アニメーション開始
        iconDrawView.startAnimation(alphaAnimation);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, the view model survives configuration changes; the class holds
        // no state.
        mViewModel = new ViewModelProvider(this).get(MySettingsViewModel.class);
    }
}
