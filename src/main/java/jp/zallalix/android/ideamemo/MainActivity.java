/*
 * Hosts the memo app's activity shell. On create it loads three display settings and an
 * ads-removed flag from shared preferences, sizes the banner slot, and either starts ads or first
 * runs the GDPR consent flow; it then places the folder fragment and records an install state that
 * onStart turns into a first-run dialog or an update screen. Menu items open the settings,
 * support, add-on and review flows, and the settings and add-on results re-read preferences.
 * Billing callbacks and the add-on result can both set blRemoveAds, collapse the banner slot to
 * zero height and rebuild the menu. The back key is routed by which tagged fragment exists and is
 * visible, and selected memos can be exported as PNG files after a storage permission check.
 */
package jp.zallalix.android.ideamemo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import jp.zallalix.android.ideamemo.iap.IAPHelper;

/**
 * Acts as the listener for two helpers: IAPHelper reports billing setup, product and purchase
 * results here, and MyGdprMessage calls gdprDone when its consent flow ends.
 */
public class MainActivity extends AppCompatActivity implements IAPHelper.IAPHelperListener, MyGdprMessage.OnMyGdprMessageListener {

    /**
     * Banner ad unit given to each new AdView created in loadAds.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Controls the banner height and whether the add-on and privacy menu items show; set from the
     * add-on preference in onCreate and after the add-on screen returns, and set to true by
     * updatePurchase.
     */
    boolean blRemoveAds = false;

    /**
     * Opened with ACTION_VIEW by openAppSite after the user agrees in the review dialog.
     */
    public static final String app_url = "http://play.google.com/store/apps/details?id=jp.zallalix.android.ideamemo";

    private AdView adView;
    private FrameLayout adContainerView;

    /**
     * Public settings flags loaded from the keys ShowDateSetting, PenSizeSetting and TrashSetting,
     * each defaulting to false; they are read again whenever the settings screen returns.
     */
    public boolean blSettingShowDate = false;
    public boolean blSettingPenSize = false;
    public boolean blSettingTrash = false;

    /**
     * Set to the instance in onCreate and returned by getActivity, so it points at the most
     * recently created MainActivity.
     */
    static MainActivity activity;

    /**
     * Holds the CheckInstall result: 0 nothing to show, 1 first install, 2 update. onStart changes
     * 1 or 2 to 9 so the dialog or update screen opens only once per instance.
     */
    int installFlug = 0;

    IAPHelper iapHelper;
    /**
     * Replaced by reference, not merged, on each onProductListResponse call.
     */
    HashMap<String,ProductDetails> productDetailsHashMap = new HashMap<>();

    /**
     * Bound to the main looper so posted Runnables that resize the banner and rebuild the menu run
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Taken from the "shortcut" intent extra in onCreate; it is 0 when the extra is absent.
     */
    public int mShortcut_kind = 0;

    /**
     * Guard that lets gdprDone do its work once; showConsentRequest(true) clears it so a consent
     * flow started from the menu can finish again.
     */
    boolean isGdprDone = false;

    /**
     * Runs whatever result the settings screen returns and reloads the three flags from default
     * preferences, so changes apply as soon as the user comes back.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.getActivity());
                    blSettingShowDate = sharedPref.getBoolean("ShowDateSetting", false);
                    blSettingPenSize = sharedPref.getBoolean("PenSizeSetting", false);
                    blSettingTrash = sharedPref.getBoolean("TrashSetting", false);
                }
            });

    /**
     * The support screen's result is not used; the launcher only opens it.
     */
    ActivityResultLauncher<Intent> supportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                }
            });

    /**
     * When the add-on screen returns, the flag is reloaded from the add-on preference. Only a true
     * value triggers the UI update, so returning without buying leaves the banner as it was.
     */
    ActivityResultLauncher<Intent> addonResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // アドオンからの返り広告削除フラグをチェック
                    blRemoveAds = PrefAccessAddon.loadRemoveAdsPref(getActivity());

                    if (blRemoveAds)
                    {
                        // メインスレッドで広告枠とメニューを更新
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Height 0 hides the banner slot, and invalidateOptionsMenu makes
                                // onCreateMenu run again so the add-on and privacy items are
                                // hidden.
                                changeAdViewHeight(0);
                                invalidateOptionsMenu();
                            }
                        });
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        activity = this;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        blSettingShowDate = sharedPref.getBoolean("ShowDateSetting", false);
        blSettingPenSize = sharedPref.getBoolean("PenSizeSetting", false);
        blSettingTrash = sharedPref.getBoolean("TrashSetting", false);

        // アドオンから、広告削除フラグをチェック
        if (PrefAccessAddon.loadRemoveAdsPref(this))
            blRemoveAds = true;

        getWindow().setStatusBarColor(getColor(R.color.darkdarkgray));

        // バナー広告の高さ
        int size = 60;

        // Banner height is 60 dp on phones and 80 dp on tablets, converted to pixels by density.
        // For example, at density 2.0 a phone gets 120 px and a tablet 160 px; if ads are removed,
        // 0 is multiplied and the slot gets 0 px.
        if (getResources().getBoolean(R.bool.is_tablet))
            size = 80;

        // DPIを取得
        float scale = getResources().getDisplayMetrics().density;

        // バナー広告のサイズのDPI補正、広告削除済みの場合は０
        size = (int) ((blRemoveAds ? 0 : size) * scale);
        changeAdViewHeight(size);

        // 最初の起動時にGDPRチェック
        if (!blRemoveAds) {
            // チェック済みの場合のみ、広告読み込みをしてバナー広告表示
            if (PrefAccessCommon.loadCheckedGdprPref(this)) {
                // Consent was already recorded on an earlier run, so ads load straight away;
                // otherwise adsInitialize waits for gdprDone.
                adsInitialize();
            }
            // 未チェックの場合、同意のダイアログ表示
            else {
                // False keeps isGdprDone as it is; after the user answers, gdprDone saves the
                // state and starts ads.
                showConsentRequest(false);
            }
        }

        // スタートの基本はFirstFragment
        // ショートカットの種類を取得
        mShortcut_kind = getIntent().getIntExtra("shortcut", 0);

        // Runs only on a fresh start; on recreation the FragmentManager restores its own
        // fragments, and replacing them here would discard the restored screen.
        if (savedInstanceState == null) {
            FirstFragment fragment = FirstFragment.newInstance(0, "", getString(R.string.app_name));
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The "FOLDER" tag is what onBackPressed uses to find this fragment.
            transaction.replace(R.id.container, fragment, "FOLDER");
            transaction.commit();
        }

        // CheckInstall also saves the current version name, so it returns a non-zero value on at
        // most one launch per version change.
        installFlug = CheckInstall(sharedPref);

        this.addMenuProvider(new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

                // The listener returns true for every id except moveCancel and editMemos, so only
                // those two reach the fragments' own handlers.
                switch (menuItem.getItemId())
                {
                    case R.id.moveCancel:
                    case R.id.editMemos:
                        // それぞれのフラグメントのメソッドが呼ばれる
                        return false;

                    case R.id.action_review:
                        showReviewDialog();
                        return true;

                    case R.id.action_privacy:
                        showConsentRequest(true);
                        return true;

                    case R.id.action_settings:
                        openSettings();
                        return true;

                    case R.id.action_info:
                        openInfo();
                        return true;

                    case R.id.action_addon:
                        openAddon();
                        return true;

                    // The toolbar's home arrow uses the same fragment-aware back logic as the back
                    // key.
                    case android.R.id.home:
                        onBackPressed();
                        return true;

                }

                return true;
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

                // A visible "MOVE" fragment gets its own menu in place of the main one; this
                // method runs again after each invalidateOptionsMenu call.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("MOVE");
                if (fragment != null && fragment.isVisible()) {
                    menuInflater.inflate(R.menu.menu_move, menu);
                }
                else {
                    menuInflater.inflate(R.menu.menu_main, menu);

                    // 広告削除済みの場合はアドオンメニュー非表示
                    if (blRemoveAds) {
                        // Once ads are removed, both the add-on purchase item and the consent item
                        // are hidden.
                        menu.findItem(R.id.action_addon).setVisible(false);
                        menu.findItem(R.id.action_privacy).setVisible(false);
                    }
                    else {
                        // 対象国の場合のみプライバシー同意ボタンを表示
                        if (PrefAccessCommon.loadStateIsEUPref(getActivity()))
                            menu.findItem(R.id.action_privacy).setVisible(true);
                        else
                            menu.findItem(R.id.action_privacy).setVisible(false);
                    }
                }
            }
        });

        // 課金機能初期化
        iapHelper = new IAPHelper(this, this, null);
    }

    /**
     * Called with false on first launch and with true from the privacy menu item. A new
     * MyGdprMessage is made on each call, with this activity as its listener.
     */
    void showConsentRequest(boolean isReset) {

        // 再GDPRは完了状態を戻す
        if (isReset)
            isGdprDone = false;

        MyGdprMessage myGdprMessage = new MyGdprMessage(this, getApplicationContext());
        myGdprMessage.setOnMyGdprMessageListener(this);

        myGdprMessage.consentRequest(isReset);
    }

    /**
     * Marks consent as checked whatever the region, but saves the EU state only when isEU is true,
     * so this method never clears it. It then rebuilds the menu so the privacy item reflects that
     * state, and starts ads.
     */
    @Override
    public void gdprDone(boolean isEU) {

        // すでに呼ばれている場合は、ここで一度のみにしとく
        if (!isGdprDone) {
            isGdprDone = true;

            if (isEU)
                PrefAccessCommon.saveStateIsEUPref(this, true);

            // どちらにしてもGDPRチェックは済んでるのでtrueにしておく
            PrefAccessCommon.saveCheckedGdprPref(this, true);

            invalidateOptionsMenu();

            adsInitialize();
        }
    }

    /**
     * loadAds runs only in the SDK's initialization-complete callback, so the banner is requested
     * after the SDK is ready.
     */
    void adsInitialize() {

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                loadAds();
            }
        });
    }

    /**
     * Can run more than once, for example after consent is given again from the menu. Each call
     * destroys the previous AdView and clears the container before adding a new one.
     */
    void loadAds() {
        adContainerView = findViewById(R.id.adView);

        // Create a AdView and put it into your FrameLayout container.
        // A banner from an earlier run is destroyed before it is replaced.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);

        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // The adaptive size and the ad unit are set before loadAd, because the Mobile Ads SDK
        // requires both before a request.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        // load ad
        adView.loadAd(adRequest);
    }

    // アップデートチェック
    // 戻り値：
    // 0:そのまま
    // 1:初回
    // 2:アップデート
    int CheckInstall(SharedPreferences sharedPref)
    {
        // Example: a missing key reads as "0.0" and returns 1. A stored "1.3.0" with a current
        // "1.4.0" returns 2. A stored "1.4.2" with a current "1.4.5" returns 0. Equal versions
        // also return 0. Each changed case writes the new version, so the next launch returns 0.
        int nret = 0;

        //バージョンの取得
        String version = Utils.getVersionName(this);

        // oldversionを読み込み、0.0なら初めてのインストール
        // oldversionがあって、versionが違うならアップデートインストール
        String oldVersion = sharedPref.getString("version_name", "0.0");

        if (oldVersion.equals("0.0")) {
            // 初回インストール
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("version_name", version);
            editor.apply();
            nret = 1;
        }
        else if (!oldVersion.equals(version)) {
            // 1.4.2のバージョンからの1.4系へのアップデートではアップデートページにいかないようにする
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("version_name", version);
            editor.apply();

            if (oldVersion.startsWith("1.4.2") && version.startsWith("1.4")) {
                nret = 0;
            }
            else
                nret = 2;
        }

        return nret;
    }

    // 初回起動
    void firstDialog()
    {
        // The OK button only closes the dialog. setCancelable(false) on the shown dialog stops
        // back presses and outside taps from closing it, so OK is the only way out.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.app_name));
        alert.setMessage(getString(R.string.FirstMessage));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show().setCancelable(false);
    }

    // アドオン画面へ
    void openAddon()
    {
        // Goes through addonResultLauncher so that a purchase made on the add-on screen updates
        // the banner and menu when the user returns.
        Intent intent = new Intent(this, AddonActivity.class);

        addonResultLauncher.launch(intent);
    }

    // 設定画面へ
    void openSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);

        settingsLauncher.launch(intent);
    }

    // helpへ
    void openInfo()
    {
        // getActivity returns the static reference, which points at the most recently created
        // instance.
        MainActivity mainActivity = getActivity();

        Intent intent = new Intent(mainActivity, SupportActivity.class);

        supportLauncher.launch(intent);
    }

    // update表示
    void openUpdate()
    {
        Intent intent = new Intent(this, UpdateInfoActivity.class);
        startActivity(intent);
    }

    // アプリサイトへ
    void openAppSite()
    {
        Uri uri = Uri.parse(app_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    // 評価依頼ダイアログ
    void showReviewDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.pls_review_title));
        builder.setMessage(getString(R.string.pls_review_msg));

        // Saves 610 as the review challenge value before the app page opens. The No button has no
        // listener and only closes the dialog.
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            // チャレンジカウントを610にしておく
            PrefAccessCommon.saveReviewChallengePref(getActivity(), 610);
            openAppSite();
        });

        builder.setNegativeButton(getString(R.string.no), null);

        // Create the AlertDialog
        builder.show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so changing the state to 9 stops the
        // dialog or update screen from opening again.
        if (installFlug == 1) {
            // 一度きり防止のため9にしておく
            installFlug = 9;

            // 初回起動ダイアログへ
            firstDialog();
        } else if (installFlug == 2) {
            // 一度きり防止のため9にしておく
            installFlug = 9;

            //アップデートinfoへ
            openUpdate();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        onBackPressed();
        return true;
    }

    // バックキーを押してもMainActivityが消えないように
    @Override
    public void onBackPressed() {

        // Logs the back stack depth each time back is handled.
        Log.d("getBackStackEntryCount", String.format("%d", getSupportFragmentManager().getBackStackEntryCount()));

        // Tags are checked in this order: MOVE, then MEMO, then FOLDER. The first one found
        // decides the action, so a hidden MOVE fragment sends the press to super.onBackPressed
        // even if the memo screen is visible.
        Fragment moveFragment = getSupportFragmentManager().findFragmentByTag("MOVE");
        SecondFragment secondFragment = (SecondFragment) getSupportFragmentManager().findFragmentByTag("MEMO");
        Fragment firstFragment = getSupportFragmentManager().findFragmentByTag("FOLDER");

        if (moveFragment != null) {

            if (moveFragment.isVisible()) {

                ((OnBackPressedListener)moveFragment).onBackPressed();
            }
            else {
                super.onBackPressed();
            }
        }
        else if (secondFragment != null) {

            if (secondFragment.isVisible()) {

                // The drawing is saved before the back stack is popped, so edits are stored before
                // the memo screen goes away.
                secondFragment.finalSaveScreenBitmap();

                getSupportFragmentManager().popBackStack();
            }
            else {
                super.onBackPressed();
            }
        }
        else if (firstFragment != null) {

            if (firstFragment.isVisible()) {

                // With nothing on the back stack, the activity finishes; otherwise the top entry
                // is popped and the folder list stays.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                    getSupportFragmentManager().popBackStack();
                else
                    finish();
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    // staticなフラグメントとかからMainActivityにアクセスするためのもの
    public static MainActivity getActivity()
    {
        return activity;
    }

    // バナー広告の高さを変える（購入済みのときは広告表示なし）
    void changeAdViewHeight(int size) {

        // size is in pixels. The layout is requested again so the new height takes effect. If the
        // container is not found, nothing happens.
        FrameLayout adContainer = findViewById(R.id.adView);

        if (adContainer != null) {

            adContainer.getLayoutParams().height = size;
            adContainer.requestLayout();
        }
    }

    @Override
    public void onPause() {

        // Pauses the banner with the activity, and onResume resumes it; both do nothing before the
        // first loadAds.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }

        if (iapHelper != null)
        {
            // Only clears the reference; no billing cleanup is called here.
            iapHelper = null;
        }

        super.onDestroy();
    }

    // バナー広告のサイズの決定
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    // 写真として保存
    // Returns false when the file could not be written; it is then not passed to the scanner.
    private boolean saveImageToGallary(int lastindex, Bitmap bitmap) {

        // The file name is IM, the second-precision timestamp, and the image's position in the
        // current export, so several images saved in the same second get names such as
        // IM20240101_120000_0.png and IM20240101_120000_1.png.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String date = simpleDateFormat.format(System.currentTimeMillis());

        // Images go to an IdeaMemos folder under the public DCIM directory; mkdirs creates it,
        // including missing parent folders, on first use.
        String mCapturedScreenDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/IdeaMemos";
        File dir = new File(mCapturedScreenDirPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // IMyyyyMMdd_HHmmss_i.png

        String save_filename = "IM" + date + "_" + lastindex + ".png";

        File file = new File(dir, save_filename);

        System.out.println(file.getAbsolutePath());

        // すでに存在していたら一度消して保存し直し
        if (file.exists()) {
            // A file with the same name is removed before a new stream opens it.
            file.delete();
        }

        Log.i("LOAD", mCapturedScreenDirPath + save_filename);

        // データを出力
        try (FileOutputStream out = new FileOutputStream(file)) {

            // PNG is lossless, so the Android Bitmap API ignores the quality value 90 for this
            // format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);

            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // アルバムに画像を登録する（ギャラリーアプリを開き直さなくても、自アプリに画像が使える）
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, new String[]{"image/png"}, null);
        return true;
    }

    // 外部ストレージに書き込みできるかどうか
    private boolean isExternalStorageWritable() {

        // Only MEDIA_MOUNTED counts as writable; a read-only mount or an unmounted volume returns
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // 保存対象の選択を持つアダプター
    private MemosRecyclerAdapter tempAdapter = null;

    /**
     * The adapter is kept in a field because saving may have to wait for the permission result.
     * saveToPhoto then runs either at once or from onRequestPermissionsResult.
     */
    public void saveSelectedImages(MemosRecyclerAdapter adapter) {

        tempAdapter = adapter;

        checkPermission();
    }

    // アクセス権限
    private final int REQUEST_PERMISSION = 1000;
    /**
     * Only the first entry is checked in onRequestPermissionsResult.
     */
    private final String[] PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    // 権限チェック
    private void checkPermission() {

        // When permission is missing, the system dialog is shown and saving continues in
        // onRequestPermissionsResult only if the user grants it.
        if (isGranted() == true) {

            saveToPhoto();
        }
        else {
            //許可を求めるダイアログを表示する
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION);
        }
    }

    // 権限を取得済みか
    private boolean isGranted() {

        // Returns true only when WRITE_EXTERNAL_STORAGE is granted. After an earlier denial it
        // also shows a toast, but it still returns false, so checkPermission asks again.
        boolean isAllGranted = false;

        //権限チェック
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // すでに許可を一度拒否されているかチェック
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 拒否された時の対応　トーストだけにしとく
                Toast.makeText(this, getString(R.string.needpermission), Toast.LENGTH_LONG).show();
            }
        }
        else {
            isAllGranted = true;
        }

        return isAllGranted;
    }

    // 許可ダイアログ選択結果時
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, which the system returns when the request is interrupted, or a
        // denial means no save and no message.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            saveToPhoto();
        }
    }

    /**
     * If external storage is not mounted writable, the method returns without a toast.
     */
    private void saveToPhoto() {

        if (!isExternalStorageWritable())
            return;

        int lastindex = 0;
        boolean saved = true;

        // Only memos of kind 0 are decoded from their stored image bytes and written. lastindex
        // counts written images, not adapter positions. For example, for selected positions 3, 5
        // and 8 where position 5 is another kind, files _0 and _1 are written.
        for (int selectedIndex : tempAdapter.selectedIndexArray) {

            MyMemoData memodata = tempAdapter.getItem(selectedIndex);

            if (memodata.getKind() == 0) {

                Bitmap bitmap = DbBitmapUtility.getImage(memodata.getMemoimage());

                // The &= keeps saving the remaining images after a failure, and one failed write
                // is enough to show the failure toast.
                saved &= saveImageToGallary(lastindex, bitmap);

                lastindex++;
            }
        }

        // トースト出す
        Toast.makeText(this, getString(saved ? R.string.imagesaved : R.string.imagesavefailed), Toast.LENGTH_LONG).show();
    }

    // ここからIAP関連
    // IAPHelperからのメソッドたち
    @Override
    public void onBillingSetupFinished() {

        // 購入済みを読み込む
        iapHelper.getPurchasedItems();
    }

    @Override
    public void onRecentryHistoryResponse(List purchaseHistoryRecordsList) {

    }

    /**
     * Stores the helper's product map as is.
     */
    @Override
    public void onProductListResponse(HashMap<String, ProductDetails> productDetailsHashMap) {

        this.productDetailsHashMap = productDetailsHashMap;
    }

    /**
     * Purchased items that are not yet acknowledged are sent for acknowledgement. Purchased and
     * acknowledged ones are applied at once through updatePurchase. Pending or other states are
     * skipped. A null list does nothing.
     */
    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchasesList) {

        if (purchasesList != null) {
            for (Purchase purchase : purchasesList) {

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        iapHelper.acknowledgePurchase(purchase);
                    } else {
                        // すでにAcknowledgedされてる場合は購入状態を反映
                        updatePurchase(purchase);
                    }
                }
            }
        }
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {

        updatePurchase(purchase);
    }

    /**
     * Ignores purchases that do not include the "removeads" product. For a purchased state it
     * saves the add-on preference so later launches start without ads, sets the flag, and then one
     * second later, on the main looper, collapses the banner slot and rebuilds the menu.
     */
    private void updatePurchase(Purchase purchase) {

        if (!purchase.getProducts().contains("removeads"))
            return;

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // 課金状態をSharedPreferencesで記録
            PrefAccessAddon.flugonRemoveAdsPref(this);

            // 広告削除フラグをセット
            blRemoveAds = true;

            // 1秒後に広告枠とメニューを更新
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    changeAdViewHeight(0);
                    invalidateOptionsMenu();
                }
            }, 1000);
        }
    }
}
