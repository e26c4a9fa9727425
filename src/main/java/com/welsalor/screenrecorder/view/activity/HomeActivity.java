/*
 * Hosts the app's main screen, a frame that holds one of four fragments (video library, image
 * library, edit, settings), switched from the tab layouts, the bottom navigation or the drawer's
 * home item. Each switch builds a new fragment and hands it to showFragment, which replaces the
 * frame content and recolors the tabs. The two library tabs and the edit tab first check storage
 * permission; when it is missing they request it, and the switch finishes in onResult once the
 * base activity reports the outcome. On first launch initHomeScreen writes default settings and
 * asks for overlay permission, and a first-open flag kept in AppSettings steers every later
 * launch. While started, the activity listens on EventBus for flags that open the edit tab or
 * close the screen.
 */
package com.welsalor.screenrecorder.view.activity;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.welsalor.screenrecorder.ads.MyBaseMainActivity;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.BaseActivity;
import com.welsalor.screenrecorder.model.capture.ScreenCapturer;
import com.welsalor.screenrecorder.model.recorder.ScreenRecorder;
import com.welsalor.screenrecorder.model.state.ActiveFlag;
import com.welsalor.screenrecorder.model.state.BooleanFlag;
import com.welsalor.screenrecorder.model.state.PauseFlag;
import com.welsalor.screenrecorder.service.MyService;
import com.welsalor.screenrecorder.view.library.LibraryImageFragment;
import com.welsalor.screenrecorder.view.edit.EditFragment;
import com.welsalor.screenrecorder.view.setting.SettingsFragment;
import com.welsalor.screenrecorder.view.library2.LibraryVideoFragment;
import com.onesignal.OneSignal;

import io.nein.chatrecorder.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends MyBaseMainActivity implements BaseActivity.ActivityResultCallback {

    /**
     * Launching HomeActivity with this action opens the edit tab at once. It skips initHomeScreen,
     * so first-launch setup and the service start do not run, and storage permission is not
     * checked.
     */
    public static final String EDIT_ACTION = "Edit";
    /**
     * Tab indexes are also passed to requestStoragePermission and read back as pendingTab
     * in onResult, so they must stay distinct from each other and from -10.
     */
    private static final int TAB_VIDEO = 0;
    private static final int TAB_SCREENSHOT = 1;
    private static final int TAB_EDIT = 2;
    private static final int TAB_SETTINGS = 3;

    private static final int REQUEST_CODE_OVERLAY = 1002;

    LinearLayout videoTabLayout;
    LinearLayout screenshotTabLayout;
    LinearLayout editTabLayout;
    LinearLayout settingsTabLayout;
    ImageView videoIcon;
    ImageView screenshotIcon;
    ImageView editIcon;
    ImageView settingsIcon;
    LibraryImageFragment screenshotFragment;
    LibraryVideoFragment videoFragment;
    EditFragment editFragment;
    SettingsFragment settingsFragment;
    AppSettings appSettings;

    private TextView videoLabel;
    private TextView screenshotLabel;
    private TextView editLabel;
    private TextView settingsLabel;
    private TextView titleText;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private BottomNavigationView bottomNavigation;
    private NavigationView navigationView;

    /**
     * The fragment last passed to showFragment, compared by identity there and in
     * handleDrawerNavigation. Every switch builds a new instance, so the check only skips showing
     * the very same object twice.
     */
    private Fragment currentFragment;
    private FrameLayout toolbarLayout;

    /**
     * Set in onResume and cleared in onStop rather than onPause, so onCloseEvent also finishes an
     * activity that is paused but still started.
     */
    boolean isResumed = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate so the base class already sees the value while its own
        // onCreate runs.
        initOnCreate = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // initViews attaches the drawer toggle, which puts a menu icon on the toolbar. Clearing
        // the icon and locking the drawer afterwards leaves the drawer unreachable by toolbar and
        // by swipe.
        initViews();
        toolbar.setNavigationIcon(null);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Notifications that arrive while the app is in front are shown as system notifications,
        // and the subscription is dropped when the user disables notifications.
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // Rating prompt: eligible from install day zero after three launches, and it comes back
        // two days after "later". The clicked button code is only logged.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int i) {
                        Log.d(HomeActivity.class.getName(),Integer.toString(i));
                    }
                })
                .monitor();

        // Shows the dialog now if the conditions monitored above are already met.
        AppRate.showRateDialogIfMeetsConditions(this);

    }

    @Override
    protected void initViews() {
        navigationView = findViewById(R.id.navigationView);
        screenshotTabLayout = findViewById(R.id.btnItemTVImage);
        videoTabLayout = findViewById(R.id.btnItemTVVideo);
        editTabLayout = findViewById(R.id.btnItemEditVideo);
        settingsTabLayout = findViewById(R.id.btnItemSetting);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        titleText = findViewById(R.id.tvTitle);
        screenshotIcon = findViewById(R.id.ivItemTVImage);
        videoIcon = findViewById(R.id.ivItemTVVideo);
        editIcon = findViewById(R.id.ivItemEditVideo);
        settingsIcon = findViewById(R.id.ivItemSetting);
        videoLabel = findViewById(R.id.tvVideo);
        screenshotLabel = findViewById(R.id.tvScreenshots);
        editLabel = findViewById(R.id.tvEdit);
        settingsLabel = findViewById(R.id.tvSettings);
        toolbarLayout = findViewById(R.id.toolbarLayout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        // Needs toolbar and drawerLayout assigned above, because the toggle binds to both.
        setupDrawerToggle();

        screenshotTabLayout.setOnClickListener(this);
        settingsTabLayout.setOnClickListener(this);
        editTabLayout.setOnClickListener(this);
        videoTabLayout.setOnClickListener(this);
        // Makes this activity the receiver of permission and capture outcomes in onResult. It must
        // happen before the branch below, which may start such a request.
        setCallback(this);
        // Must exist before the intent check, since initHomeScreen reads the first-open flag
        // through it.
        appSettings = new AppSettings(this);

        // Only an action equal to EDIT_ACTION bypasses initHomeScreen. A null intent, a null
        // action or any other action all take the normal home path.
        if (getIntent() != null) {
            if (getIntent().getAction() != null) {
                if (getIntent().getAction().equals(EDIT_ACTION)) {
                    editFragment = new EditFragment();
                    showFragment(R.id.frameHome, editFragment, TAB_EDIT);
                } else {
                    initHomeScreen();
                }
            } else {
                initHomeScreen();
            }

        } else {
            initHomeScreen();
        }
        // Attached after the first fragment is shown, so the initial selection made above never
        // runs through these handlers.
        bottomNavigation.setOnNavigationItemSelectedListener(this::handleBottomNavigation);

        navigationView.setNavigationItemSelectedListener(this::handleDrawerNavigation);
    }

    /**
     * Handle bottom navigation item selection
     */
    private boolean handleBottomNavigation(MenuItem item) {
        // Video, image and edit need storage permission. Without it, the tab index goes to
        // requestStoragePermission and the fragment is shown later from onResult. Settings opens
        // with no check. Unlike the other items, edit leaves toolbarLayout's visibility unchanged.
        // Returning true selects the item; false for an unknown id leaves the selection as it was.
        int itemId = item.getItemId();

        if (itemId == R.id.itemVideo) {
            toolbarLayout.setVisibility(View.VISIBLE);
            if (hasStoragePermission(this)) {
                videoFragment = new LibraryVideoFragment();
                showFragment(R.id.frameHome, videoFragment, TAB_VIDEO);
            } else {
                requestStoragePermission(TAB_VIDEO);
            }
            return true;

        } else if (itemId == R.id.itemShot) {
            toolbarLayout.setVisibility(View.VISIBLE);
            if (hasStoragePermission(this)) {
                screenshotFragment = new LibraryImageFragment();
                showFragment(R.id.frameHome, screenshotFragment, TAB_SCREENSHOT);
            } else {
                requestStoragePermission(TAB_SCREENSHOT);
            }
            return true;

        } else if (itemId == R.id.itemEdit) {
            if (hasStoragePermission(this)) {
                editFragment = new EditFragment();
                showFragment(R.id.frameHome, editFragment, TAB_EDIT);
            } else {
                requestStoragePermission(TAB_EDIT);
            }
            return true;

        } else if (itemId == R.id.itemSettings) {
            toolbarLayout.setVisibility(View.VISIBLE);
            settingsFragment = new SettingsFragment();
            showFragment(R.id.frameHome, settingsFragment, TAB_SETTINGS);
            return true;
        }

        return false;
    }

    /**
     * Handle drawer navigation item selection
     */
    private boolean handleDrawerNavigation(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.itemHome) {
            drawerLayout.closeDrawers();

            // Don't reload if already on video fragment
            if (currentFragment == videoFragment) {
                return true;
            }

            // Delay navigation after drawer closes
            new Handler().postDelayed(HomeActivity.this::initHomeScreen, 500);

            return true;
        }

        // Only the home item is handled; any other drawer item returns false and stays unselected.
        return false;
    }

    /**
     * Setup drawer toggle (hamburger menu)
     */
    private void setupDrawerToggle() {
        // Both accessibility descriptions reuse the app name.
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.app_name,
                R.string.app_name
        );
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * First launch (flag unset): defaults are written. On API 23 and up the overlay request
     * follows, and the video tab waits for onResult, which also sets the flag; below 23 the flag
     * is set and the video tab is shown at once. Later launches show the video tab when record
     * permissions are held, re-requesting overlay on 23 and up, and otherwise show the rationale.
     * In every path MyService is started if it is not already running.
     */
    private void initHomeScreen() {
        if (!hasOpenedBefore()) {
            applyDefaultSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestOverlayPermission();
            } else {
                markFirstOpen();
                videoFragment = new LibraryVideoFragment();
                showFragment(R.id.frameHome, videoFragment, TAB_VIDEO);
            }
        } else {
            if (hasRecordPermissions()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestOverlayPermission();
                }
                videoFragment = new LibraryVideoFragment();
                showFragment(R.id.frameHome, videoFragment, TAB_VIDEO);
            } else {
                showPermissionRationale(this);
            }
        }

        // An exception from startService only prints a trace, so the screen still opens.
        if (!isServiceRunning()) {
            try {
                startService(new Intent(this, MyService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("checkShowWidfsdfsdget", "onResume: ");
        // Posted sticky so that subscribers registering later still receive the latest active
        // state.
        EventBus.getDefault().postSticky(new ActiveFlag(true));
        isResumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop. The handlers below are not sticky subscribers, so
        // events posted while the activity is stopped never reach them.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        isResumed = false;
    }

    /**
     * Runs on the main thread because it replaces fragments and changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditRequest(PauseFlag result) {
        // Only a flag with showEditTab = true switches to the edit tab.
        if (result != null && result.getShowEditTab()) {
            editFragment = new EditFragment();
            showFragment(R.id.frameHome, editFragment, TAB_EDIT);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseEvent(BooleanFlag result) {
        if (result != null && result.getFinish() && isResumed) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnItemEditVideo:
                if (hasStoragePermission(this)) {
                    editFragment = new EditFragment();
                    showFragment(R.id.frameHome, editFragment, TAB_EDIT);
                } else {
                    requestStoragePermission(TAB_EDIT);
                }
                break;

            case R.id.btnItemSetting:
                settingsFragment = new SettingsFragment();
                showFragment(R.id.frameHome, settingsFragment, TAB_SETTINGS);
                break;

            case R.id.btnItemTVImage:
                if (hasStoragePermission(this)) {
                    screenshotFragment = new LibraryImageFragment();
                    showFragment(R.id.frameHome, screenshotFragment, TAB_SCREENSHOT);
                } else {
                    requestStoragePermission(TAB_SCREENSHOT);
                }
                break;

            case R.id.btnItemTVVideo:
                if (hasStoragePermission(this)) {
                    videoFragment = new LibraryVideoFragment();
                    showFragment(R.id.frameHome, videoFragment, TAB_VIDEO);
                } else {
                    requestStoragePermission(TAB_VIDEO);
                }
                break;
        }
    }

    /**
     * The color resource is resolved for this context and applied as a single-color tint for every
     * state.
     */
    private void tintIcon(ImageView icon, @ColorRes int color) {
        icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, color)));
    }

    /**
     * The chosen tab gets colorTextOrigin2 on its icon and a visible label, while the other three
     * get icons_tint with hidden labels; the toolbar title is set as well. The edit tab reuses the
     * video library title. An index outside 0 to 3 changes nothing.
     */
    private void updateTabSelection(int tabIndex) {
        switch (tabIndex) {
            case TAB_VIDEO:
                tintIcon(videoIcon, R.color.colorTextOrigin2);
                videoLabel.setVisibility(View.VISIBLE);
                tintIcon(screenshotIcon, R.color.icons_tint);
                screenshotLabel.setVisibility(View.GONE);
                tintIcon(editIcon, R.color.icons_tint);
                editLabel.setVisibility(View.GONE);
                tintIcon(settingsIcon, R.color.icons_tint);
                settingsLabel.setVisibility(View.GONE);
                titleText.setText(getString(R.string.thu_vien_video));
                break;

            case TAB_SCREENSHOT:
                tintIcon(videoIcon, R.color.icons_tint);
                videoLabel.setVisibility(View.GONE);
                tintIcon(screenshotIcon, R.color.colorTextOrigin2);
                screenshotLabel.setVisibility(View.VISIBLE);
                tintIcon(editIcon, R.color.icons_tint);
                editLabel.setVisibility(View.GONE);
                tintIcon(settingsIcon, R.color.icons_tint);
                settingsLabel.setVisibility(View.GONE);
                titleText.setText(getString(R.string.thu_vien_anh));
                break;

            case TAB_EDIT:
                tintIcon(videoIcon, R.color.icons_tint);
                videoLabel.setVisibility(View.GONE);
                tintIcon(screenshotIcon, R.color.icons_tint);
                screenshotLabel.setVisibility(View.GONE);
                tintIcon(editIcon, R.color.colorTextOrigin2);
                editLabel.setVisibility(View.VISIBLE);
                tintIcon(settingsIcon, R.color.icons_tint);
                settingsLabel.setVisibility(View.GONE);
                titleText.setText(getString(R.string.thu_vien_video));
                break;

            case TAB_SETTINGS:
                tintIcon(videoIcon, R.color.icons_tint);
                videoLabel.setVisibility(View.GONE);
                tintIcon(screenshotIcon, R.color.icons_tint);
                screenshotLabel.setVisibility(View.GONE);
                tintIcon(editIcon, R.color.icons_tint);
                editLabel.setVisibility(View.GONE);
                tintIcon(settingsIcon, R.color.colorTextOrigin2);
                settingsLabel.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.cai_dat));
                break;
        }
    }

    /**
     * True once markFirstOpen has run.
     */
    private boolean hasOpenedBefore() {
        // Before markFirstOpen has run, the result is whatever AppSettings returns for a key that
        // is absent.
        return appSettings.getBooleanSetting("first_open");
    }

    /**
     * Called when the first-launch path ends: directly below API 23, or from onResult after the
     * overlay or record-permission result.
     */
    private void markFirstOpen() {
        Log.d("ads", "setFileFirst: ");
        appSettings.putBooleanSetting("first_open", true);
    }

    /**
     * Returns early for the instance already shown. replace drops whatever the frame held, and
     * commit only schedules the transaction, so the fragment attaches on a later main-loop pass
     * while the tab highlight changes at once.
     */
    private void showFragment(int frameId, Fragment fragment, int tabIndex) {
        if (currentFragment == fragment) {
            return;
        }
        currentFragment = fragment;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(frameId, fragment)
                .show(fragment)
                .commit();
        updateTabSelection(tabIndex);
    }

    /**
     * Below API 21 MediaProjection does not exist, so nothing is requested. Otherwise the system
     * consent intent goes with fromHome to the base activity's overload; the RESULT_CAPTURE branch
     * of onResult is where granted data is stored.
     */
    public void requestScreenCapture(boolean fromHome) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        requestScreenCapture(manager,
                manager.createScreenCaptureIntent(),
                fromHome);
    }

    /**
     * Uses its own AppSettings instance, so it does not depend on the field. Values come from
     * string resources, so the stored strings are in the locale active at first launch.
     */
    private void applyDefaultSettings() {
        Log.d("afasfasfasf", "settingDefault: ");
        AppSettings appSettings = new AppSettings(this);
        appSettings.putStringSetting("setting_do_phan_giai", getString(R.string.do_phan_giai_720p));
        appSettings.putStringSetting("setting_chat_luong", getString(R.string.tu_dong));
        appSettings.putStringSetting("setting_fps", getString(R.string.tu_dong));
        appSettings.putBooleanSetting("setting_ghi_am", true);
        appSettings.putBooleanSetting("setting_dao_nguoc_mau", false);
        appSettings.putBooleanSetting("setting_an_cua_so", false);
        appSettings.putBooleanSetting("setting_lac_dien_thoai", false);
        appSettings.putBooleanSetting("setting_tat_de_xuat", false);
        appSettings.putStringSetting("setting_dem_nguoc", getString(R.string.dNguoc_3s));
    }

    public FrameLayout getToolbarLayout() {
        return toolbarLayout;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResult(int type, boolean granted, Intent data) {
        // In both branches the rationale is shown when record permissions are missing and the
        // video tab when they are held. The first-launch branch marks the flag either way so it
        // runs once. ActiveFlag is re-posted after the dialog.
        if (type == RESULT_OVERLAY) {
            // The first-open flag is set here only after the rationale or the video tab has been
            // chosen, so a process killed during the overlay dialog repeats the first-launch path.
            if (!hasOpenedBefore()) {
                Log.d("##ae", "requestSuccess: draw");
                if (!hasRecordPermissions()) {
                    Log.d("##ae", "requestSuccess: ");
                    showPermissionRationale(this);
                } else {
                    Log.d("##ae", "requestSuccess: 33333");
                    videoFragment = new LibraryVideoFragment();
                    showFragment(R.id.frameHome, videoFragment, TAB_VIDEO);
                }
                markFirstOpen();
            } else {
                if (hasRecordPermissions()) {
                    videoFragment = new LibraryVideoFragment();
                    showFragment(R.id.frameHome, videoFragment, TAB_VIDEO);
                } else {
                    showPermissionRationale(this);
                }
            }
            EventBus.getDefault().postSticky(new ActiveFlag(true));
        }
        if (type == RESULT_STORAGE) {
            if (granted) {
                // pendingTab holds the tab index given to requestStoragePermission. It is
                // reset to -10 afterwards so it matches no tab. A denial closes the activity.
                switch (pendingTab) {
                    case TAB_VIDEO:
                        videoFragment = new LibraryVideoFragment();
                        showFragment(R.id.frameHome, videoFragment, TAB_VIDEO);
                        break;
                    case TAB_SCREENSHOT:
                        screenshotFragment = new LibraryImageFragment();
                        showFragment(R.id.frameHome, screenshotFragment, TAB_SCREENSHOT);
                        break;
                    case TAB_EDIT:
                        editFragment = new EditFragment();
                        showFragment(R.id.frameHome, editFragment, TAB_EDIT);
                        break;
                }
                pendingTab = -10;
            } else {
                Toast.makeText(this, getString(R.string.loi_uy_quyen), Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // A denial shows an error and closes the screen; a grant asks for screen capture and shows
        // the video tab. The flag is set in both cases, so the first-launch path does not run
        // again.
        if (type == RESULT_RECORD_PERMISSION) {
            if (!granted) {
                Toast.makeText(this, getString(R.string.loi_uy_quyen), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                requestScreenCapture(true);
                videoFragment = new LibraryVideoFragment();
                showFragment(R.id.frameHome, videoFragment, TAB_VIDEO);
            }
            markFirstOpen();
        }

        // The same result intent goes to both ScreenCapturer and ScreenRecorder. A refusal stores
        // nothing, so whatever they held before is kept.
        if (type == RESULT_CAPTURE) {
            if (granted) {
                ScreenCapturer.setResultData(data);
                ScreenRecorder.setProjectionIntent(data);
            }
        }
    }

    /**
     * Matches running services by MyService's class name. From API 26 on, getRunningServices
     * reports only the caller's own services, which is all this check needs.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
