/*
 * Base camera screen that owns the shared controls (shutter, menus, gallery, zoom slider, settings
 * and the ads panel) and drives a camera controller through a small integer state machine. init
 * builds the helpers and calls the onInit and onPostInit hooks, where subclasses register plugins
 * and supply mCameraController; the plugins are then registered with the controller and set up.
 * onResume starts the module once the main permissions are granted: it attaches the controller
 * listener, adds the camera-view plugin's view and routes preview frames to processPreviewFrame on
 * the background handler, and onPause stops it again. The controller calls back into
 * setupCameraParams and onPostSetupCamera, which apply the stored preferences, build the menus and
 * reveal the controls. Shutter input from the button, volume keys, whistle or clapping goes
 * through onShutterAction into capture(delay, countdown) and then capture(point), and subclasses
 * finish the work in captureImpl.
 */
package com.privenex.selfcamerashot.camera.modules;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.Constants;
import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.ad.AdHelper;
import com.privenex.selfcamerashot.ad.AdInfo;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.CameraUi;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.camera.VideoUtil;
import com.privenex.selfcamerashot.camera.plugins.ICameraViewPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPreviewPlugin;
import com.privenex.selfcamerashot.camera.ui.CameraMenu;
import com.privenex.selfcamerashot.camera.ui.CameraOverlay;
import com.privenex.selfcamerashot.camera.ui.FocusOverlay;
import com.privenex.selfcamerashot.camera.ui.GraphicOverlay;
import com.privenex.selfcamerashot.camera.ui.GridLines;
import com.privenex.selfcamerashot.camera.ui.ICameraViewPort;
import com.privenex.selfcamerashot.camera.ui.IViewPort;
import com.privenex.selfcamerashot.camera.ui.MainMenu;
import com.privenex.selfcamerashot.camera.ui.ModuleMenu;
import com.privenex.selfcamerashot.camera.ui.ScreenFlash;
import com.privenex.selfcamerashot.events.GalleryChangedEvent;
import com.privenex.selfcamerashot.permission.EasyPermissions;
import com.privenex.selfcamerashot.permission.PermissionCallbacks;
import com.privenex.selfcamerashot.permission.PermissionUtil;
import com.privenex.selfcamerashot.prefs.SettingsDialog;
import com.privenex.selfcamerashot.remoteControl.RemoteControl;
import com.privenex.selfcamerashot.remoteControl.sound.SoundControlListener;
import com.privenex.selfcamerashot.tafQuickMenu.Action;
import com.privenex.selfcamerashot.tafQuickMenu.MenuManager;
import com.privenex.selfcamerashot.ui.FragmentWrapperActivity;
import com.privenex.selfcamerashot.utils.OnGestureTouchListener;
import com.privenex.selfcamerashot.utils.OrientationManager;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.selfcamerashot.utils.UiUtil;
import com.privenex.selfcamerashot.utils.Util;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.AnimHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.taflib.ui.custom.CustomVerticalSeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles volume keys as a key listener, receives UI visibility callbacks as CameraUi, and
 * receives whistle and clap events from RemoteControl. Subclasses supply captureImpl,
 * stopCaptureImpl, processPreviewFrame, resizeCameraPreview and the on* hooks.
 */
public class FlavoredModule extends Fragment implements  View.OnKeyListener, CameraUi, IModule, SoundControlListener {
    public static String TAG = FlavoredModule.class.getSimpleName();


    private int ADS_TYPE_DEV = 1;
    private int ADS_TYPE_VENDOR = 2;

    protected static final int INITIAL_VIEWS_ORIENTATION = 0;

    /**
     * The states are consecutive ints: IDLE 0, BUSY 1, CAPTURE 2, PRECAPTURE 3, READY 4,
     * STOP_CAPTURE 5, CAPTURING 6. The code only compares them for equality and never orders them.
     * isCaptureAllowed accepts READY and PRECAPTURE, freezeScreen() sets BUSY and unfreezeScreen
     * sets READY.
     */
    protected static int STATE_IDLE = 0;
    protected static int STATE_BUSY = STATE_IDLE+1;
    protected static int STATE_CAPTURE = STATE_BUSY+1;
    protected static int STATE_PRECAPTURE = STATE_CAPTURE+1;
    protected static int STATE_READY = STATE_PRECAPTURE+1;
    protected static int STATE_STOP_CAPTURE = STATE_READY + 1;
    protected static int STATE_CAPTURING = STATE_STOP_CAPTURE + 1;


    /**
     * checkCaptureThrottle needs strictly more than this many milliseconds since mLastShotTimeMs.
     * init sets that time at creation, so a shutter press 900 ms after init gives 900 > 1000,
     * which is false, and the shot is throttled.
     */
    protected static final long CAPTURE_THROTTLE = 1000;
    /**
     * Pause used by the whistle and clap triggers, and only when the shot countdown setting is 0,
     * so a remote shot waits 1000 ms before the capture instead of firing at once.
     */
    protected int REMOTE_SHOT_DELAY_MS = 1000;


    // Interface components
    protected ViewGroup mRootView;
    protected ImageView mShutterBtn;
    protected ImageView mMenuBtn;

    protected ImageView mModuleMenuBtn;
    protected ImageView mSubModuleMenuBtn;
    protected ImageView mGalleryBtn;
    /**
     * Whichever of the gallery button, thumbnail or spinner is currently shown. switchGalleryBtn
     * swaps it in mUiControls, so that hiding and showing the controls touches only the active
     * one.
     */
    protected View mActiveGalleryBtn;
    protected ViewGroup mModuleContent;
    protected View mModuleUi;
    protected ViewGroup mCameraViewPortRoot;

    protected ImageView mCameraToggleBtn;

    protected FrameLayout mPreviewContainer;
    protected CustomVerticalSeekBar mZoomSlider;
    protected LinearLayout mZoomPanel;
    protected TextView mZoomMinusView;

    protected GridLines mGridOverlay;

    protected FocusOverlay mFocusUi;
    protected CameraOverlay mCameraOverlay;
    protected ImageView mThumbnailView;

    protected ImageView mSettingsBtn;
    protected GraphicOverlay mPreviewOverlay;


    /**
     * Computed the first time the sub-module menu opens and reused afterwards.
     */
    protected Point mSubModuleMenuPos;
    protected RelativeLayout mBottomControlPanel;
    protected ViewGroup mTopControlPanel;
    protected View mFreezeOverlay;
    protected ProgressBar mGallerySpinner;

    private RequestManager mGlide;
    protected ModuleMenu mModuleMenu;
    protected CameraMenu mSubModuleMenu;
    protected SettingsDialog mSettingsDialog;
    /**
     * Restart requests from the settings dialog get no handling here.
     */
    SettingsDialog.Listener mSettingsDialogListener = new SettingsDialog.Listener() {
        @Override
        public void onRequireRestart() {
        }
    };
    protected ScreenFlash mScreenFlash;

    protected MainMenu mMainMenu;

    protected ICameraViewPlugin mCameraViewPlugin;
    protected IPreviewPlugin mPreviewPlugin;

    /**
     * Reset to INITIAL_VIEWS_ORIENTATION each time initView runs.
     */
    protected int mCurrentViewsOrientation = INITIAL_VIEWS_ORIENTATION;

    /**
     * Screen rotation angle read in startModule. Every view rotation starts from this angle and
     * goes to the device orientation.
     */
    protected int mScreenOrientationAngle;
    protected OrientationListenerImpl mOrientationListener;
    protected boolean mEnableRemoteControl;

    protected Context mContext;
    protected AppController mAppController;

    protected ICameraController mCameraController;
    protected Handler mUiHandler;

    /**
     * Current state, one of the STATE_* values. The capture paths read it and write it through
     * updateState while holding the fragment's monitor.
     */
    protected int mState;

    /**
     * mRotatableViews are turned on orientation changes. mUiControls are the views that
     * hideUiControls and showUiControls switch between GONE and VISIBLE.
     */
    protected List<View> mRotatableViews;
    protected List<View> mUiControls;
    /**
     * Weak list of plugins. addUnique stops the same plugin from being listed twice.
     */
    protected WeakArrayList<IPlugin> mPlugins;

    /**
     * Set by startModule and cleared by stopModule. This lets onPause skip releasing resources
     * when startModule never ran, for example while permissions are still being requested.
     */
    protected boolean mIsModuleStarted;
    protected boolean mMainPermissionDenied;
    protected PermissionCallbacks mMainPermissionCallbacks;

    protected long mLastShotTimeMs;
    protected RemoteControl mRemoteControl;
    protected PreviewTouchGestureListener mPreviewTouchGestureListener;
    /**
     * Drawable resource for the shutter. A value of 0 or below means none is set, and
     * setupShutterButtonBackground then leaves the button unchanged.
     */
    protected int mShutterImageRes;

    private AdHelper mAdHelper;
    private int mAdsType;

    protected View mAdsPanel;
    protected ImageView mAdsIcon;
    protected TextView mAdsText;

    AdsViewer mAdViewer;
    /**
     * Holds the fragment only weakly, so registering it with the ads client does not keep the
     * fragment alive.
     */
    AdClientListener mAdClientListener = new AdClientListener(this);

    /**
     * Created in startModule on the looper of the app controller's background thread. It stays
     * null until the first start, so anything that posts to it (frames, zoom) needs the module to
     * have started.
     */
    protected Handler mBackgroundHandler;


    public static FlavoredModule newInstance() {
        return new FlavoredModule();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept so it outlives the activity. init calls getActivity, so
        // this must run after the fragment is attached, which is true in onCreate.
        mContext = getActivity().getApplicationContext();
        init();
    }

    /**
     * The steps run in a fixed order. Helpers and lists are created first, because the onInit and
     * onPostInit hooks may call registerPlugin, addUiControl or addRotatableView.
     */
    protected void init(){
        mGlide = Glide.with(mContext);

        mIsModuleStarted = false;
        mMainPermissionDenied = false;
        mAppController = (AppController) getActivity();

        mPlugins = new WeakArrayList<>();
        mUiHandler = new Handler();
        mModuleMenu = new ModuleMenu(getActivity());
        mSubModuleMenu = new CameraMenu(getActivity());
        mOrientationListener = new OrientationListenerImpl();
        mRotatableViews = new ArrayList();
        mUiControls = new ArrayList();


        // Starting the throttle clock here blocks any shot during the first CAPTURE_THROTTLE
        // milliseconds after creation.
        mLastShotTimeMs = System.currentTimeMillis();
        mSettingsDialog = new SettingsDialog();
        mRemoteControl = new RemoteControl(mContext);
        mPreviewTouchGestureListener = new PreviewTouchGestureListener(mContext);

        String permissionRationale = mContext.getResources().getString(R.string.permission_main_request);
        mMainPermissionCallbacks = new PermissionCallbacks(this,PermissionUtil.MAIN_PERMISSIONS, Constants.RequestCodes.MAIN_PERMISSIONS, permissionRationale);

        // Subclasses register their plugins in these hooks and assign mCameraController there. The
        // loops below dereference the controller, so it must be set before onPostInit returns.
        onInit();
        onPostInit();
        // Plugins registered before the controller existed are handed to it here. Setup runs in a
        // second pass so that every plugin is already registered when any setup call happens.
        for (IPlugin p : mPlugins){
            mCameraController.registerPlugin(p);
        }
        for (IPlugin p : mPlugins){
            p.setup(mAppController, this);
        }

        mAdHelper = mAppController.adHelper();
        // The viewer is bound to the shared ads client, and mAdClientListener is added so
        // onAdsReady can trigger showAds.
        mAdViewer = new AdsViewer(mContext, mAdHelper.client());
        mAdHelper.client().addListener(mAdClientListener);
        // The module stays IDLE until startModule moves it to BUSY through freezeScreen.
        mState = STATE_IDLE;
    }

    protected void onInit(){

    }
    protected void onPostInit(){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is added here and removed in onDestroy. Views registered so far are turned
        // to the current device orientation right away, so they start out upright before any
        // change event arrives.
        mAppController.getOrientationManager().addOnOrientationChangeListener(mOrientationListener);

        OrientationManager.DeviceOrientation deviceOrientation = mAppController.getOrientationManager().getDeviceOrientation();

        for (View view : mRotatableViews){
            UiUtil.rotateView(view, mScreenOrientationAngle, deviceOrientation.getDegrees());
        }
        ((MainActivity)getActivity()).getUpgrader().getUpgradeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogHelper.log(TAG, "onResume");
        // startModule runs only on the granted branch. Without permission the request goes through
        // mMainPermissionCallbacks, and the module stays unstarted.
        boolean hasPermission = PermissionUtil.hasPermissionsGranted(mContext,
                PermissionUtil.MAIN_PERMISSIONS);
        if (!hasPermission) {
            PermissionUtil.requestMainPermissions(mContext, mMainPermissionCallbacks);
        }
        else {
            startModule();
        }
    }
    @Override
    public void onPause() {
        LogHelper.log(TAG, "onPause");
        // Stopped before super.onPause so the camera and the other resources are released while
        // the fragment is still in a resumed state.
        stopModule();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAppController.getOrientationManager().removeOnOrientationChangeListener(mOrientationListener);
        // Dismissing while allowing state loss avoids failures when the fragment state has already
        // been saved. Any exception here is logged and swallowed.
        try {
            if (mSettingsDialog.isVisible() && mSettingsDialog.isAdded()) {
                mSettingsDialog.dismissAllowingStateLoss();
            }
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
    }


    /**
     * IPreviewPlugin is checked first, so a plugin that implements both interfaces becomes only
     * mPreviewPlugin. If the controller already exists, the plugin is also registered with it
     * directly.
     */
    protected void registerPlugin(IPlugin plugin){
        mPlugins.addUnique(plugin);
        if(plugin instanceof IPreviewPlugin){
            mPreviewPlugin = (IPreviewPlugin)plugin;
        }
        else if(plugin instanceof ICameraViewPlugin){
            mCameraViewPlugin = (ICameraViewPlugin)plugin;
        }
        if(mCameraController !=  null) {
            mCameraController.registerPlugin(plugin);
        }
    }

    protected void setupAds(){
        // The panel is hidden and removed from mUiControls, so showUiControls does not reveal an
        // empty ad panel. showHeaderAd adds it back when an ad arrives. Ads are loaded only for
        // non-pro builds.
        mAdViewer.hide();
        if (mUiControls.contains(mAdViewer.getAdsPanel())) {
            mUiControls.remove(mAdViewer.getAdsPanel());
        }

        if (!App.isPro()){
            mAdHelper.load();
        }

    }

    private void showAds(){
        if (!App.isPro()) {
            // The work runs on the UI handler and is dropped when the app UI is missing or the
            // camera UI is not the current one.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAppController.getAppUi() == null || mAppController.getAppUi().getCurrentUi() !=
                            mAppController.getAppUi().getCameraUi()) {
                        return;
                    }
                    updateAdsSelection();
                }
            });
        }
    }

    protected void showHeaderAd(){
        // Nothing happens once the user has hidden the header ad. requestAd runs on the calling
        // thread. The panel is added to mUiControls at most once before the ad is shown on the UI
        // thread.
        if (!mAdHelper.getHideHeaderAd()) {
            final AdResource ad = mAdHelper.client().requestAd();
            if (ad != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mUiControls.contains(mAdViewer.getAdsPanel())) {
                            mUiControls.add(mAdViewer.getAdsPanel());
                        }

                        mAdViewer.showAd(ad);
                    }
                });
            }
        }
    }

    protected  void updateAdsSelection(){
        LogHelper.log(TAG, "updateAdsSelection  ");
        // Any exception from showing the ad is logged, so a failing ad never breaks the caller's
        // flow.
        try {
            showHeaderAd();

        } catch (Exception e) {
            LogHelper.logx( e);
        }
    }

    /**
     * Hands the panel's title, icon and action views to the viewer and starts hidden. The hide
     * button sets a persistent flag on mAdHelper and also pulls the panel out of mUiControls, so
     * later showUiControls calls keep it hidden.
     */
    protected void setupAdsPanel(View rootView){
        ViewGroup panelView = (ViewGroup)rootView.findViewById(R.id.ad_panel);
        TextView titleView = ((TextView)rootView.findViewById(R.id.ad_title));
        ImageView iconView = ((ImageView)rootView.findViewById(R.id.ad_icon));
        ImageView actionView = ((ImageView)rootView.findViewById(R.id.ad_action));

        mAdViewer.setAdsPanel(panelView);
        mAdViewer.setTitleView(titleView);
        mAdViewer.setIconView(iconView);
        mAdViewer.setActionButton(actionView);
        mAdViewer.hide();



        ImageView hideView = (ImageView)rootView.findViewById(R.id.ad_hide);
        hideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mAdHelper.setHideHeaderAd(true);
                mAdViewer.hide();
                if (mUiControls.contains(mAdViewer.getAdsPanel())) {
                    mUiControls.remove(mAdViewer.getAdsPanel());
                }
            }
        });

        actionView.setImageDrawable(UiUtil.addShadow(mContext, R.drawable.ic_ad_download));
        hideView.setImageDrawable(UiUtil.addShadow(mContext, R.drawable.ic_ad_hide));

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes permission results to the main permission callbacks, which hold the request code
        // and rationale.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mMainPermissionCallbacks);
    }


    protected void setupGrid(){
        // Only the exact value "on" shows the grid. Any other value hides it with GONE.
        String mode = App.getSettings().getGridMode();
        if(mode.equals("on")){
            mGridOverlay.setVisibility(View.VISIBLE);
        }
        else
            mGridOverlay.setVisibility(View.GONE);
    }
    /**
     * Hook called on the background handler for each preview frame delivered by mFrameListener.
     * The base version ignores the frame.
     */
    protected void processPreviewFrame(JniBitmap jniBitmap){
    }



    protected void updateModuleMenuBtn(){

        int iconRes = 0;
        // Module type 1 shows the photo icon and 2 the video icon. Any other type falls back to
        // the photo icon.
        switch (mAppController.getAppUi().getCurrentModuleType()) {
            case 1:
                iconRes = R.drawable.ic_action_module_photo;
                break;
            case 2:
                iconRes = R.drawable.ic_action_module_video;
                break;
            default:
                iconRes = R.drawable.ic_action_module_photo;
                break;
        }
        Drawable icon = UiUtil.addShadow(mContext, iconRes);
        ViewHelper.setBackground(mContext, mModuleMenuBtn, R.drawable.camera_btn_selector);
        mModuleMenuBtn.setImageDrawable(icon);
    }

    protected void updateSubModuleMenuBtn(){
    }

    protected void setEnableRemoteControl(boolean enable){
        // Applied at once only in STATE_READY. In other states the flag is picked up later by
        // onPostSetupCamera or onUiVisibilityChanged, which both call setupRemoteControl.
        mEnableRemoteControl = enable;
        if(mState == STATE_READY){
            setupRemoteControl();
        }
    }
    @Override
    public Context getContext() {
        return mContext;
    }

    protected  Handler getUiHandler(){
        return mUiHandler;
    }

    protected Handler getBackgroundHandler(){
        return mBackgroundHandler;
    }
    /**
     * These helpers add to lists that allow duplicates. A view added twice is toggled or rotated
     * twice.
     */
    protected void addUiControl(View control){
        mUiControls.add(control);
    }

    protected void addUiControls(List<View> controls){
        mUiControls.addAll(controls);
    }
    protected void removeUiControl(View control){
        mUiControls.remove(control);
    }


    protected void addRotatableView(View control){
        mRotatableViews.add(control);
    }

    protected void addRotatableViews(List<View> controls){
        mRotatableViews.addAll(controls);
    }

    protected void setModuleUi(int  layoutRes){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view gets its MATCH_PARENT layout params when
        // setModuleUi(View) adds it.
        View contentView = inflater.inflate(layoutRes,null);
        setModuleUi(contentView);
    }

    protected void setModuleUi(View contentView){
        // The view is always stored. It is attached only when mModuleContent already exists, that
        // is after initView, and the container is emptied first so just one module UI is shown.
        mModuleUi = contentView;
        if(mModuleContent != null){
            mModuleContent.removeAllViews();
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            mModuleContent.addView(mModuleUi, lp);
        }
    }

    protected void setShutterImage(int imageRes){
        // The resource is stored even before initView. setupShutterButton applies it later when
        // the button does not exist yet.
        mShutterImageRes = imageRes;
        if (mShutterBtn != null) {
           setupShutterButtonBackground();
        }
    }

    protected void onMenuActionViewCreated(Action menuAction, View actionView) {

        OrientationManager.DeviceOrientation deviceOrientation = mAppController.getOrientationManager().getDeviceOrientation();

        // Each new menu item view is turned from the screen angle to the current device
        // orientation, so it matches views that already exist.
        UiUtil.rotateView(actionView, mScreenOrientationAngle, deviceOrientation.getDegrees());
    }

    protected boolean onMainMenuActionClick(Action menuAction, View menuView) {
        // Returns true while the camera service is unavailable, so the menu treats the click as
        // consumed and does nothing.
        if (!isServiceAvailble()) {
            return true;
        }

        boolean isHandled = false;
        if (menuAction.getId() == MainMenu.QMenu.ACTION_ABOUT.val) {
            Intent intent = new Intent(getActivity(), FragmentWrapperActivity.class);
            intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_ABOUT);
            startActivity(intent);
            isHandled = true;
        }


        else if (menuAction.getParent().getId() == MainMenu.QMenu.ACTION_ADS.val) {
            isHandled = true;
            String key = (String) menuAction.getValue();
            if (key.contains("privenex")) {
                String pkg = (String) menuAction.getValue();
                mAppController.adHouse().onAddClicked(pkg);

            } else {
                LogHelper.log(TAG, "key " + key);
                mAdHelper.client().notifyAdClick(key);
            }

        }

        return isHandled;
    }

    protected boolean onMainMenuActionOpened(Action menuAction, MenuManager.ActionInfo actionInfo) {

        // Opening the ads group relabels its title and reports one impression to the ads client
        // for each sub-action it shows. The method returns true for every action.
        if (menuAction.getId() == MainMenu.QMenu.ACTION_ADS.val) {
            if (actionInfo != null && actionInfo.titleView != null) {
                actionInfo.titleView.setText("ads");
            }
            Iterator<Action> it = menuAction.getSubActions().iterator();
            while (it.hasNext()) {
                Action action = it.next();
                String key = (String) action.getValue();
                mAdHelper.client().notifiyAdImpression(key);

            }

        }
        return true;
    }

    protected boolean onMainMenuActionClosed(Action menuAction, MenuManager.ActionInfo actionInfo) {

        // Closing the ads group puts the "Apps" title back. Other groups are left unchanged.
        if (menuAction.getId() == MainMenu.QMenu.ACTION_ADS.val) {
            actionInfo.titleView.setText("Apps");
        }
        return true;
    }


    protected boolean onMainMenuActionSelected(Action parentAction, Action menuAction) {
        // Flash, white balance and exposure compensation are stored per camera id, and the
        // controller is told to reapply them. Countdown and grid mode are global. The countdown
        // takes effect at the next shutter action, and the grid is redrawn right away.
        if (!isServiceAvailble())
            return true;
        boolean isHandled = false;

        if (parentAction.getId() == MainMenu.QMenu.ACTION_FLASH_MODE.val) {
            CameraCapabilities.FlashMode mode = (CameraCapabilities.FlashMode) menuAction.getValue();
            App.getSettings().setFlashMode(mCameraController.getCamId(), mode);
            mCameraController.onSettingsChanged();
            isHandled = true;
        } else if (parentAction.getId() == MainMenu.QMenu.ACTION_SHOT_COUNTDOWN.val) {
            int countdown = (Integer) menuAction.getValue();
            App.getSettings().setShotCountdown(countdown);
            isHandled = true;
        } else if (parentAction.getId() == MainMenu.QMenu.ACTION_GRID_MODE.val) {
            String mode = (String) (menuAction).getValue();
            App.getSettings().setGridMode(mode);
            setupGrid();
            isHandled = true;
        } else if (parentAction.getId() == MainMenu.QMenu.ACTION_WHITE_BALANCE.val) {
            CameraCapabilities.WhiteBalance mode = (CameraCapabilities.WhiteBalance) menuAction.getValue();
            App.getSettings().setWhiteBalance(mCameraController.getCamId(), mode);
            mCameraController.onSettingsChanged();
            isHandled = true;
        } else if (parentAction.getId() == MainMenu.QMenu.ACTION_EXPOSURE_COMPENSATION.val) {
            float value = (Float) menuAction.getValue();
            App.getSettings().setAECompensation(mCameraController.getCamId(), value);
            mCameraController.onSettingsChanged();
            isHandled = true;
        }
        return isHandled;
    }

    protected boolean onModuleMenuActionClick(Action menuAction, View menuView) {
        // The module menu click goes to onModuleSelected, which switches between the photo and
        // video modules.
        return onModuleSelected(menuAction);
    }

    protected boolean onModuleMenuActionSelected(Action menuGroupAction, Action menuAction) {
        return false;
    }


    /**
     * Subclasses override these to handle sub-module menu items. The base versions report them as
     * unhandled.
     */
    protected boolean onSubModuleMenuActionClick(Action menuAction, View menuView) {

        return onSubModuleSelected(menuAction);
    }
    protected boolean onSubModuleMenuActionSelected(Action menuGroupAction, Action menuAction) {
        return false;
    }

    protected boolean onModuleSelected(Action menuAction){

        LogHelper.log(TAG, "onModuleSelected");
        LogHelper.log(TAG, "getCurrentModuleType " + mAppController.getAppUi().getCurrentModuleType()  );
        if(mAppController.getAppUi() != null) {
            // Returns true for both module actions even when the chosen module is already current,
            // because selectModule is called only when the type differs. Any other action returns
            // false.
            if (menuAction.getId() == ModuleMenu.QMenu.ACTION_MODULE_PHOTO.val) {
                LogHelper.log(TAG, "ACTION_MODULE_PHOTO");
                if(mAppController.getAppUi().getCurrentModuleType() != 1){
                    mAppController.getAppUi().selectModule(1);
                }
                return true;
            } else if (menuAction.getId() == ModuleMenu.QMenu.ACTION_MODULE_VIDEO.val) {
                LogHelper.log(TAG, "ACTION_MODULE_VIDEO");
                if(mAppController.getAppUi().getCurrentModuleType() != 2){
                    mAppController.getAppUi().selectModule(2);
                }
                return true;
            }
        }

        return false;
    }

    protected boolean onSubModuleSelected(Action menuAction){
        return false;
    }



    private void startBackgroundThread() {
        // Only a handler is created here, on a looper owned by the app controller. The thread
        // itself is not started or stopped by this class.
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
    }

    private void stopBackgroundThread() {
        // Stopping clears all pending callbacks and messages, such as frames and zoom requests.
        // The handler itself is kept.
        if (mBackgroundHandler  != null) {
            mBackgroundHandler.removeCallbacksAndMessages(null);
        }
    }

    protected void updateState(int state){
        LogHelper.log(TAG,"updateState " +state);
        mState = state;
    }

    /**
     * In "shutter" mode a released volume key calls capture() directly, which skips the countdown
     * and the delay. Throttle and state checks still apply. In "zoom" mode each press or repeat
     * moves the zoom slider.
     */
    public void onVolumeButtonActivatorEvent(int keyCode, KeyEvent event){
        String activatorPref = App.getSettings().getVolumeButtonsActivator();

        if (activatorPref.equals("shutter")) {
            //only take picture when a volume button is released
            if (event.getAction() == KeyEvent.ACTION_UP && isShutterActionAllowed()) {
                capture();
            }
        } else if (activatorPref.equals("zoom") && event.getAction() != KeyEvent.ACTION_UP) {
            // analyze action events to perform more zooming as possible
            int maxStep = 3;
            int delta = maxStep;
            if(event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                delta = event.getRepeatCount();
            }

            delta = (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN?delta*-1:delta);
            delta += mZoomSlider.getProgress();

            delta = LangHelper.clamp(delta, 1,100);
            mZoomSlider.setProgressAndMoveThumb(delta);
        }
    }

    protected void onSettingsChanged(){
        // The remote control is released and rebuilt so that a changed mode or sensitivity takes
        // effect. The controller reapplies settings only while it is available.
        mRemoteControl.release();
        setupRemoteControl();

        if(mCameraController.isAvailable()) {
            mCameraController.onSettingsChanged();
        }
    }

    protected void onOrientationChanged(int newOrientation) {
        rotateViews(newOrientation);
    }


    //---------------------------------------------------------------
    // UI stuff
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        LogHelper.log(TAG, "onKey");
        boolean isHandled = false;
        // Only volume keys are considered, and they are consumed unless the activator setting is
        // "disabled". All other keys return false so normal handling continues.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            String activatorPref = App.getSettings().getVolumeButtonsActivator();
            LogHelper.log("activatorPref : " + activatorPref);
            if (!activatorPref.equals("disabled")) {

                onVolumeButtonActivatorEvent(keyCode,event);

                isHandled = true;
            }
        }
        return isHandled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Called by PreviewTouchGestureListener on a tap over the camera overlay. The base version
        // does nothing with it.
        return false;
    }


    @Override
    public void onWhistleDetected() {
        // Posted to the UI thread. With no countdown the shot waits REMOTE_SHOT_DELAY_MS.
        // Otherwise the countdown runs with no extra delay, because capture(delay, countdown)
        // ignores the delay when the countdown is above 0.
        if (isServiceAvailble() && isShutterActionAllowed()) {
            int countdown = App.getSettings().getShotCountdown();
            shutterActionOnUi(countdown == 0 ? REMOTE_SHOT_DELAY_MS : 0, countdown);
        }
    }

    @Override
    public void onClappingDetected() {
        // Same rule as the whistle. For example, a countdown of 0 gives a 1000 ms delay, and a
        // countdown of 3 gives a delay of 0 and a 3-step countdown.
        int delay =0;
        if (isServiceAvailble() && isShutterActionAllowed()) {
            int countdown = App.getSettings().getShotCountdown();
            if (countdown == 0) {
                delay = REMOTE_SHOT_DELAY_MS;
            }
            shutterActionOnUi(delay, countdown);
        }
    }

    @Override
    public void onException() {
        // A microphone failure shows a toast and releases the remote control. It is rebuilt by a
        // later setupRemoteControl call.
        MsgHelper.toastLong(mContext,getResources().getString(R.string.alert_error_micFailed));
        mRemoteControl.release();
    }

    void rotateViews(int newOrientation){
       // A menu's views are animated only once that menu is set up. Rotatable views that are not
       // visible are skipped here, and showUiControls rotates them again once they are shown.
       if(mMainMenu.isSetup()) {
           List<View> views = mMainMenu.getDisplayedViews();
           if(views != null) {
               for (View view : views) {
                   UiUtil.animateViewRotation(view, mScreenOrientationAngle, newOrientation);
               }
           }

       }
       if(mModuleMenu.isSetup()) {
           List<View> views = mModuleMenu.getDisplayedViews();
           if(views != null) {
               for (View view : views) {
                   UiUtil.animateViewRotation(view, mScreenOrientationAngle, newOrientation);
               }
           }

       }
        if(mSubModuleMenu.isSetup()) {
            List<View> views = mSubModuleMenu.getDisplayedViews();
            if(views != null) {
                for (View view : views) {
                    UiUtil.animateViewRotation(view, mScreenOrientationAngle, newOrientation);
                }
            }

        }

        for (View view : mRotatableViews){
            if(view.getVisibility() == View.VISIBLE) {
                UiUtil.animateViewRotation(view, mScreenOrientationAngle, newOrientation);
            }
        }
    }
    public boolean supportsTouchToFocus() {


        // True only when the focus mode needs an explicit autofocus call and the camera supports
        // metering areas or focus areas.
        return CamUtil.needAutoFocusCall(mCameraController.getPreviewSettings().getCurrentFocusMode()) &&
                (mCameraController.getCamCapabilities().supportsMeteringAreas() ||
                        mCameraController.getCamCapabilities().supportsFocusAreas());
    }


    protected void startModule() {
        // The flag is set first so stopModule will release what this method sets up. The
        // background handler is created before anything that can post to it, such as preview
        // frames and zoom changes.
        mIsModuleStarted = true;
        Util.boostBrightness(getActivity());
        startBackgroundThread();
        if (mAdHelper.client().isReady() && mAdHelper.client().areAdsReady()) {
            showAds();
        }
        mScreenOrientationAngle = DisplayHelper.getRelativeScreenOrientationAngle(mContext);
        // Moving to STATE_BUSY refuses captures until something calls unfreezeScreen and sets
        // READY.
        freezeScreen();
        LogHelper.log(TAG, "startModule");

        // The listener is added before setup so that the controller's setup callbacks,
        // setupCameraParams and onPostSetupCamera, reach this module.
        mCameraController.addListener(mCameraControllerListener);
        mCameraController.setup(mAppController);
        onStartModule();

        // The container is cleared before the camera view is added, so restarts such as a camera
        // switch do not stack views. Both mCameraViewPlugin and mPreviewPlugin must have been
        // registered by now.
        mPreviewContainer.removeAllViews();

        setupCameraView();
        mPreviewPlugin.addFrameListener(mFrameListener);


        mCameraOverlay.setOnTouchListener(mPreviewTouchGestureListener);
        mScreenFlash.setup(getActivity());
        onModuleStarted();

        // Posts a gallery-changed event so subscribers refresh whatever shows the latest image.
        EventBus.getDefault().post(new GalleryChangedEvent());
    }

    protected void  onStartModule(){
        // Plugins are started after the controller is set up and before the camera view is added.
        // onModuleStarted notifies them again at the end of startModule.
        for (IPlugin p : mPlugins){
            p.start();
        }
    }
    protected void  onModuleStarted(){
        for (IPlugin p : mPlugins){
            p.onStarted();
        }
    }
    protected void stopModule() {
        // Runs only after a successful startModule. The controller, screen flash, remote control,
        // overlay and menus are released, the camera view is removed and the plugins are stopped.
        // Background callbacks are cleared last.
        if(mIsModuleStarted) {
            mIsModuleStarted = false;

            mCameraController.release();
            mScreenFlash.release();
            mRemoteControl.release();
            mCameraOverlay.release();
            mMainMenu.release();
            mModuleMenu.release();
            mSubModuleMenu.release();
            mPreviewContainer.removeView(mCameraViewPlugin.getCameraView());

            for (IPlugin p : mPlugins){
                p.stop();
            }

            stopBackgroundThread();
        }
    }

    protected void setupCameraView(){
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Adds the camera-view plugin's view to the emptied preview container. It uses the
        // container's default layout params.
        mPreviewContainer.addView(mCameraViewPlugin.getCameraView() );

    }

    protected void prepareUiForCameraSwitch() {
        // The screen is frozen and the menus are released before the camera switch, so no capture
        // or menu action reaches the camera while it restarts.
        freezeScreen();

        mMainMenu.release();
        mModuleMenu.release();
        mSubModuleMenu.release();

    }

    protected synchronized void freezeScreen(){
        // Only the state changes here. The methods are synchronized on the fragment, the same
        // monitor used by the capture methods, so state changes do not interleave with them.
        freezeScreen(STATE_BUSY);
    }
    protected synchronized void freezeScreen(int state) {
        LogHelper.log(TAG, "freezeScreen");
       updateState(state);
    }

    protected synchronized void unfreezeScreen() {
        LogHelper.log(TAG, "unfreezeScreen");
        updateState(STATE_READY);
    }


    protected void setupRemoteControl(){

        // Each call replaces mRemoteControl with a new instance. Sensitivity is stored as a
        // percent and divided by 100, so 75 becomes 0.75. A mode other than "whistle" or
        // "clapping" sets up the instance without starting detection. Any exception is logged and
        // leaves the remote control unset.
        if(mEnableRemoteControl) {
            try {
                String activationMode = App.getSettings().getRemoteMode();
                mRemoteControl = new RemoteControl(mContext);

                if (activationMode.equals("whistle")) {
                    mRemoteControl.setSensitivity((float) App.getSettings().getWhistleSensitivity() / 100);
                    mRemoteControl.startWhistleDetection();
                } else if (activationMode.equals("clapping")) {
                    mRemoteControl.setSensitivity((float)App.getSettings().getClappingSensitivity() / 100);
                    mRemoteControl.startClappingDetection();
                }
                mRemoteControl.addListener(this);
                mRemoteControl.setup(mAppController, mPreviewOverlay);
            }
            catch (Exception e){
                LogHelper.logx(e);
            }
        }
    }
    protected boolean areUiControlsShown() {
        // The settings button's visibility stands in for the whole control set, because it is
        // always part of mUiControls.
        return mSettingsBtn.getVisibility() == View.VISIBLE;
    }

    protected void hideUiControls(){

        // All controls are set to GONE, and any open menu is closed, so nothing stays over the
        // preview.
        for (View v : mUiControls){
            v.setVisibility(View.GONE);
        }

        if(mMainMenu.isOpen())
            mMainMenu.close();
        if(mModuleMenu.isOpen())
            mModuleMenu.close();
        if(mSubModuleMenu.isOpen())
            mSubModuleMenu.close();
    }

    protected void showUiControls(){

        for (View v : mUiControls){
            v.setVisibility(View.VISIBLE);
        }

        // The main menu's position is computed from the menu button only the first time, and the
        // menu is opened if it is closed.
        if(!mMainMenu.hasDisplayPos())
            mMainMenu.setPosForView(mMenuBtn);

        if(!mMainMenu.isOpen())
            mMainMenu.showAtPos();


        // Controls that were hidden during an orientation change were skipped by rotateViews, so
        // they are turned to the current orientation now.
        rotateViews(mAppController.getOrientationManager().getDeviceOrientation().getDegrees());

    }

    protected void setupPreferences(){

        String camId = mCameraController.getCamId();
        CameraCapabilities capabilities = mCameraController.getCamCapabilities();

        // Picture, preview and video sizes fall back to defaults when the stored size is missing
        // or the current camera does not support it. This keeps a size saved for another camera
        // from being applied. The preview default uses the camera view's current size, which is
        // 0x0 before layout.
        if(!App.getSettings().isPictureSizeSet(camId) || !capabilities.getSupportedPhotoSizes().contains(App.getSettings().getPictureSize(camId))){
            App.getSettings().setPictureSize(camId,CamUtil.getDefaultPictureSize(capabilities));
        }
        if(!App.getSettings().isPreviewSizeSet(camId) ||  !capabilities.getSupportedPreviewSizes().contains(App.getSettings().getPreviewSize(camId))){
            Size previewSize = new Size( mCameraViewPlugin.getCameraView().getWidth(),mCameraViewPlugin.getCameraView().getHeight());
            App.getSettings().setPreviewSize(camId, CamUtil.getDefaultPreviewSize(capabilities, previewSize));
        }
        if(!App.getSettings().isVideoSizeSet(camId) || !capabilities.getSupportedVideoSizes().contains(App.getSettings().getVideoSize(camId))){
            App.getSettings().setVideoSize(camId,VideoUtil.getDefaultVideoSize(capabilities));
        }
        // A focus mode that is unset becomes AUTO when supported. Otherwise it becomes the first
        // mode the supported set yields, and that order depends on the set's iteration.
        if(capabilities.supportsFocus()) {
            if (App.getSettings().getFocusMode(camId) == CameraCapabilities.FocusMode.UNSET) {
                if(capabilities.supports(CameraCapabilities.FocusMode.AUTO)) {
                    App.getSettings().setFocusMode(camId, CameraCapabilities.FocusMode.AUTO);
                }
                else {
                    Iterator<CameraCapabilities.FocusMode> it = capabilities.getSupportedFocusModes().iterator();
                    App.getSettings().setFocusMode(camId, it.next());
                }
            }
        }
        // Same rule for flash: OFF is preferred, and otherwise the first supported mode is used.
        // Cameras without flash keep their stored value.
        if(capabilities.supportsFlash()) {
            if (App.getSettings().getFlashMode(camId) == CameraCapabilities.FlashMode.UNSET) {
                if(capabilities.supports(CameraCapabilities.FlashMode.OFF)) {
                    App.getSettings().setFlashMode(camId, CameraCapabilities.FlashMode.OFF);
                }
                else {
                    Iterator<CameraCapabilities.FlashMode> it = capabilities.getSupportedFlashModes().iterator();
                    App.getSettings().setFlashMode(camId, it.next());
                }
            }
        }

    }



     protected synchronized void setupCameraParams(CameraSettings settings) {
        LogHelper.log(TAG, "setupCameraParams");


        // The current camera id is persisted first so the per-camera lookups below and later app
        // starts use this camera.
        App.getSettings().setCameraId(mCameraController.getCamId());

        // The steps build on each other: preferences are fixed up, then written into the
        // controller's settings, then the menus are built from them. An exception at any step is
        // logged and skips the remaining steps.
        try {
            setupPreferences();

            mAppController.getLocationManager().recordLocation(App.getSettings().getEnableLocationRecording());

            setupCameraSettings(settings);

            setupMenu();


            // Runs on the UI thread after setupMenu's posted task, which was queued earlier. That
            // task hides the zoom panel when zoom is unsupported, and this one shows it when the
            // ZOOM feature is supported.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(mCameraController.getCamCapabilities().supports(CameraCapabilities.Feature.ZOOM)){
                        mZoomPanel.setVisibility(View.VISIBLE);
                    }

                    resizeCameraPreview();

                }
            });

        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }

    protected synchronized void setupCameraSettings(CameraSettings settings){

        String camId = mCameraController.getCamId();
        CameraCapabilities capabilities = mCameraController.getCamCapabilities();

        // Preview frames and the recording hint are switched off, and JPEG quality is fixed at
        // 100. Sizes come from the preferences that setupPreferences has just checked.
        settings.setEnablePreviewFrames(false);
        settings.setRecordingHintEnabled(false);
        settings.setPhotoJpegCompressionQuality(100);
        settings.setPhotoSize(App.getSettings().getPictureSize(camId));
        settings.setPreviewSize(App.getSettings().getPreviewSize(camId));

        // The stored compensation is passed along with the camera's min, max and step, so
        // CameraSettings can turn it into a device value.
        if (capabilities.supportsExposureCompensation()) {
            settings.setExposureCompensationFactor(
                    App.getSettings().getAECompensation(camId),
                    capabilities.getMinExposureCompensation(),
                    capabilities.getMaxExposureCompensation(),
                    capabilities.getExposureCompensationStep()
            );
        }
        // Each stored mode is applied only if the camera supports it. Otherwise the settings keep
        // their previous value.
        if (capabilities.supports(App.getSettings().getFlashMode(camId))) {
            settings.setFlashMode(App.getSettings().getFlashMode(camId));
        }
        if (capabilities.supports(App.getSettings().getFocusMode(camId))) {
            settings.setFocusMode(App.getSettings().getFocusMode(camId));
        }
        if (capabilities.supports(App.getSettings().getSceneMode(camId))) {
            settings.setSceneMode(App.getSettings().getSceneMode(camId));
        }
        if (capabilities.supports(App.getSettings().getWhiteBalance(camId))) {
            settings.setWhiteBalance(App.getSettings().getWhiteBalance(camId));
        }
        settings.enableShutterSound(App.getSettings().getEnableShutterSound());

        Set<Integer> formats = capabilities.getSupportedPhotoFormats();
        // JPEG is preferred. Otherwise the first supported format from the set is used, and the
        // set must not be empty.
        if (formats.contains(ImageFormat.JPEG)) {
            settings.setPhotoFormat(ImageFormat.JPEG);
        } else {

            Iterator<Integer> iter = formats.iterator();
            settings.setPhotoFormat(iter.next());
        }


    }

    protected void setupMenu(){
        try {
            // Up to 3 house ads are loaded into the main menu. If that fails, the error is logged
            // and the menus are still built.
            List<AdInfo> adInfoList = mAppController.adHouse().getAds(3);
            mMainMenu.setAds(adInfoList);
        } catch (Exception e) {
            LogHelper.logx(e);
        }

        mMainMenu.setup(mAppController);

        mModuleMenu.setup(mAppController);
        mSubModuleMenu.setup(mAppController);

        mMainMenu.setActionListener(mMainMenuListener);
        mModuleMenu.setActionListener(mModuleMenuListener);
        mSubModuleMenu.setActionListener(mSubModuleMenuListener);

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {


                // On the UI thread, the camera toggle is shown and added to the control and
                // rotation lists only when there is more than one camera. The zoom panel is hidden
                // when zoom is unsupported. The main menu opens only while the camera UI is
                // visible.
                if (mCameraController.getCameraCount() > 1) {
                    mCameraToggleBtn.setVisibility(View.VISIBLE);
                    mUiControls.add(mCameraToggleBtn);

                    mRotatableViews.add(mCameraToggleBtn);

                }

                if(!mCameraController.getCamCapabilities().supportsZoom()){
                    mZoomPanel.setVisibility(View.GONE);
                }

                if(mIsUiVisible){
                    mMainMenu.setPosForView(mMenuBtn);

                    if(!mMainMenu.isOpen())
                        mMainMenu.showAtPos();
                }
            }
        });

        // This hook runs right away, before the posted UI task above.
        onPostMenuSetup();
    }

    protected void onPostMenuSetup(){

    }
    /**
     * Hook run on the UI thread after camera setup. Subclasses fit the preview to the view here.
     */
    protected void resizeCameraPreview(){
    }

    protected void onPostSetupCamera(){

        // Controls are shown on the UI thread only if the camera UI is still current. The remote
        // control is set up at once on the calling thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAppController.getAppUi() == null || mAppController.getAppUi().getCurrentUi() !=
                        mAppController.getAppUi().getCameraUi()) {
                    return;
                }

                showUiControls();
            }




        });


        setupRemoteControl();
    }

    protected void onCameraOpened(String camId){
        // The id reported by the controller is persisted, so a restart reopens the same camera.
        App.getSettings().setCameraId(camId);

    }

    //********************************************************************************************
    // Camera actions
    protected boolean isCaptureAllowed(){

        // PRECAPTURE is accepted so the delayed capture() issued at the end of a countdown can
        // proceed. BUSY, CAPTURE and CAPTURING all refuse.
        if(mState != STATE_READY && mState != STATE_PRECAPTURE){
            LogHelper.log(TAG, "Capture not allowed");
            return false;
        }
        return true;
    }

    /**
     * Hook that lets subclasses block shutter input entirely. The base version allows it.
     */
    protected boolean isShutterActionAllowed() {
        return true;
    }

    protected void shutterActionOnUi(final int delay, final int count){
        // Posts the shutter action to the UI thread, because whistle and clap callbacks may arrive
        // on other threads.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                onShutterAction(delay,count);
            }
        });
    }

    protected synchronized void capture() {
       capture(null);
    }
    protected synchronized void capture(final Point selectedPoint) {

        // The checks run in this order: service availability, then the time throttle, then the
        // state. Only after all three pass does the state move to CAPTURE.
        if (!isServiceAvailble()) {
            return;
        }

        if(!checkCaptureThrottle()){
            LogHelper.log(TAG, "shot throttled");
            return;
        }

        if(!isCaptureAllowed()){
            return;
        }
        freezeScreen(STATE_CAPTURE);

        // A front camera without flash uses the screen as a flash when that setting is on.
        // captureImpl is posted to the UI thread once the flash is on. Otherwise captureImpl runs
        // at once on the calling thread.
        if( mCameraController.getCamCapabilities().isFacingFront() == true
            && !mCameraController.getCamCapabilities().supportsFlash()
                && App.getSettings().getEnableScreenFlash() ) {
            mScreenFlash.flashOn( new Runnable() {
                @Override
                public void run() {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            captureImpl(selectedPoint);

                        }
                    });
                }
            });
        }
        else{
              captureImpl(selectedPoint);
        }


    }

    protected synchronized void stopCapture(){
        LogHelper.log(TAG, "stopCapture " + mState);
        // Only an active STATE_CAPTURING is stopped. The state becomes STOP_CAPTURE before the
        // subclass stops the capture.
        if(mState == STATE_CAPTURING) {
            freezeScreen(STATE_STOP_CAPTURE);
            stopCaptureImpl();
        }
    }


    protected synchronized void capture(final int delay, final  int countdown) {
        LogHelper.log(TAG, "capture " + mState);
        // This path does not check service availability. capture(point) checks it when the delay
        // or countdown ends.
        if(!checkCaptureThrottle()){
            LogHelper.log(TAG, "shot throttled");
            return;
        }
        // A shot already waiting for its countdown or delay refuses a second one.
        if(!isCaptureAllowed() || mState == STATE_PRECAPTURE){
            return;
        }

        // PRECAPTURE both marks the pending shot and stays an allowed state for the final
        // capture() call.
        freezeScreen(STATE_PRECAPTURE);

        OrientationManager.DeviceOrientation deviceOrientation = mAppController.getOrientationManager().getDeviceOrientation();
        // The overlay is turned to the current device orientation so the countdown reads upright.
        UiUtil.rotateView(mCameraOverlay, mScreenOrientationAngle, deviceOrientation.getDegrees());

         // With a countdown, the delay is ignored and the overlay runs the countdown before
         // calling capture(). Without one, capture() is posted after delay ms, which is 0 for a
         // plain shutter press.
         if (countdown > 0) {
            mCameraOverlay.startShotCountdown(mAppController, countdown, new Runnable() {
                @Override
                public void run() {
                    FlavoredModule.this.capture();
                }
            });
        } else {
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FlavoredModule.this.capture();
                }
            }, delay);
        }
    }
    /**
     * Subclass hooks that take the picture or start recording, and stop recording. The base
     * versions do nothing.
     */
    protected void captureImpl(final Point activePoint){}
    protected void captureImpl(){}
    protected void  stopCaptureImpl(){}

    boolean checkCaptureThrottle(){
          // Uses wall-clock time, so a change to the system clock moves the throttle window.
          return (System.currentTimeMillis() - mLastShotTimeMs) > CAPTURE_THROTTLE;
    }

    //*******************************************************************************************************************************//
    // Helper methods

    public boolean isServiceAvailble(){
        // isAdded is checked first so getActivity is non-null when isFinishing is called. The
        // controller must also report itself available.
        boolean isAvailable =  isAdded() && !getActivity().isFinishing() && mCameraController.isAvailable();
        if(!isAvailable)
            LogHelper.log(TAG, "service is not available");
        return  isAvailable;
    }


    public boolean isUiAvailble () {
        // Same as isServiceAvailble, but without the controller check, for UI work that does not
        // need the camera.
        return  isAdded() && !getActivity().isFinishing();
    }

    //*******************************************************************************************************************************//
    // UI Initialisation

    /**
     * Binds the module views and sets up the camera controls.
     */
    protected void initView(View view) {
        // All views are looked up by id in the given layout, so it must contain each id used here.
        mRootView = (ViewGroup) view.findViewById(R.id.root);
        mShutterBtn = (ImageView) view.findViewById(R.id.shutter_btn);
        mMenuBtn = (ImageView) view.findViewById(R.id.iv_menu);
        mGalleryBtn = (ImageView) view.findViewById(R.id.iv_gallery);
        mCameraOverlay = (CameraOverlay) view.findViewById(R.id.camera_overlay);
        mThumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
        mPreviewContainer = (FrameLayout) view.findViewById(R.id.preview_container);
        mZoomMinusView = (TextView) view.findViewById(R.id.zoom_minus);
        mFocusUi = (FocusOverlay) view.findViewById(R.id.focus_overlay);
        mScreenFlash = (ScreenFlash) view.findViewById(R.id.screen_flash);
        mSettingsBtn = (ImageView) view.findViewById(R.id.iv_settings);
        mCameraToggleBtn = (ImageView) view.findViewById(R.id.iv_cameraToggle);
        mModuleMenuBtn = (ImageView) view.findViewById(R.id.module_menu);
        mSubModuleMenuBtn = (ImageView) view.findViewById(R.id.submodule_menu);
        mPreviewOverlay = (GraphicOverlay) view.findViewById(R.id.preview_overlay);
        mModuleContent = (ViewGroup) view.findViewById(R.id.module_content);
        mGridOverlay = (GridLines) view.findViewById(R.id.grid_overlay);
        mBottomControlPanel = (RelativeLayout) view.findViewById(R.id.bottom_control_panel);
        mTopControlPanel = (ViewGroup) view.findViewById(R.id.top_control_panel);
        mCameraViewPortRoot =   (ViewGroup) view.findViewById(R.id.camera_viewport);
        mGallerySpinner = (ProgressBar) view.findViewById(R.id.gallery_spinner);


        // The control list is rebuilt from scratch, and the rotatable list is that set plus the
        // thumbnail. The thumbnail joins mUiControls only when switchGalleryBtn makes it active.
        mUiControls.clear();
        mUiControls.add(mShutterBtn);
        mUiControls.add(mMenuBtn);
        mUiControls.add(mModuleMenuBtn);
        mUiControls.add(mSubModuleMenuBtn);
        mUiControls.add(mGalleryBtn);
        mUiControls.add(mZoomMinusView);
        mUiControls.add(mSettingsBtn);

        mRotatableViews.clear();
        mRotatableViews.addAll(mUiControls);
        mRotatableViews.add(mThumbnailView);

        mCurrentViewsOrientation = INITIAL_VIEWS_ORIENTATION;

        // The bottom panel is lifted above the navigation bar inset so the buttons are not
        // covered.
        int navInset =  UiUtil.getNavbarInset(getActivity(),mBottomControlPanel);
        ViewHelper.setBottomMargin(mBottomControlPanel,navInset);

        ViewHelper.enableSoftwareLayer(mGalleryBtn);

        setupExpandingMenus();

        mGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.getGalleryController().showLatestImage(getActivity());
            }
        });

        // Opening the gallery from the thumbnail also swaps the thumbnail back to the plain
        // gallery button.
        mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.getGalleryController().showLatestImage(getActivity());
                switchGalleryBtn(mGalleryBtn);
            }
        });

        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
             public synchronized void onClick(View v) {

                // The dismiss listener is set before showing. Closing the dialog brings the
                // controls back and reapplies any changed settings.
                mSettingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showUiControls();
                        onSettingsChanged();
                    }
                });

                hideUiControls();


                boolean isDialogOpen = mSettingsDialog.getDialog() != null && mSettingsDialog.getDialog().isShowing();
                // Guards against a second dialog when the user taps quickly. A stale fragment with
                // the same tag is removed and the transaction flushed before showing. The flush
                // after show makes isAdded true right away.
                if(isUiAvailble() && !isDialogOpen && !mSettingsDialog.isVisible() && !mSettingsDialog.isAdded()){

                    try {
                        FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                        Fragment f = fm.findFragmentByTag(SettingsDialog.TAG);
                        if (f != null) {
                            fm.beginTransaction().remove(f).commit();
                        }
                        fm.executePendingTransactions();
                        mSettingsDialog.show(fm, SettingsDialog.TAG);
                        fm.executePendingTransactions();
                    }
                    catch (Exception e){
                        LogHelper.logx(e);
                    }
                }
            }
        });

        mCameraToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menus are released and the module stopped, the next camera id is stored, and
                // the module starts again on the new id.
                prepareUiForCameraSwitch();
                stopModule();
                String nextCamera =  mCameraController.getNextCamId();
                App.getSettings().setCameraId(nextCamera);
                startModule();
            }
        });


        // Initial icons
        int iconRes = R.drawable.ic_action_menu;
        Drawable icon = UiUtil.addShadow(mContext, iconRes);
        ViewHelper.setBackground(mContext, mMenuBtn, R.drawable.camera_btn_selector);
        mMenuBtn.setImageDrawable(icon);

        updateModuleMenuBtn();
        updateSubModuleMenuBtn();



        int galleryRes = R.drawable.ic_action_image;
        Drawable galleryIcon = UiUtil.addShadow(mContext, galleryRes);
        ViewHelper.setBackground(mContext, mGalleryBtn, R.drawable.camera_btn_selector);
        mGalleryBtn.setImageDrawable(galleryIcon);


        int settingsRes = R.drawable.ic_action_app_settings;
        Drawable settingsIcon = UiUtil.addShadow(mContext, settingsRes);
        ViewHelper.setBackground(mContext, mSettingsBtn, R.drawable.camera_btn_selector);
        mSettingsBtn.setImageDrawable(settingsIcon);

        int cameraToggleRes = R.drawable.ic_action_switch_camera;
        Drawable cameraToggleIcon = UiUtil.addShadow(mContext, cameraToggleRes);
        ViewHelper.setBackground(mContext, mCameraToggleBtn, R.drawable.camera_btn_selector);
        mCameraToggleBtn.setImageDrawable(cameraToggleIcon);



        // The shutter button is set up after the icons so the listener and stored image are
        // applied to the bound view.
        setupShutterButton();

        setupZoomUi(view);


        
        setupGrid();


        // The panel views must be bound to the viewer before setupAds hides the panel and removes
        // it from the control list.
        setupAdsPanel(view);
        setupAds();


        // Plugins are told the views exist only after every view is bound and set up.
        onViewInitialized();
    }




    protected void setupExpandingMenus(){

        // Each button toggles its menu. The main and module menus compute their position from
        // their button only when they have none yet.
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mMainMenu.isOpen()) {

                    if (!mMainMenu.hasDisplayPos())
                        mMainMenu.setPosForView(mMenuBtn);

                    mMainMenu.showAtPos();
                }
                else{
                    mMainMenu.close();
                }
            }
        });

        mModuleMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!mModuleMenu.isOpen()) {
                    if (!mModuleMenu.hasDisplayPos())
                        mModuleMenu.setPosForView(mModuleMenuBtn);

                    mModuleMenu.showAtPos();
                }
                else{
                    mModuleMenu.close();
                }
            }
        });

        mSubModuleMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if(!mSubModuleMenu.isOpen()) {
                    // The sub-module menu's position is computed on the first open and cached in
                    // mSubModuleMenuPos.
                    if(mSubModuleMenuPos == null)
                        mSubModuleMenuPos = MenuManager.getMenuPosForView(mSubModuleMenu, mSubModuleMenuBtn);

                    mSubModuleMenu.showAtPos(mSubModuleMenuPos);
                }
                else{
                    mSubModuleMenu.close();
                }
            }
        });
    }
    protected void showGallerySpinner(){
        // postAtFrontOfQueue makes the spinner replace the gallery button before any UI task
        // already queued.
        mUiHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                switchGalleryBtn(mGallerySpinner);
            }
        });
    }

    protected void switchGalleryBtn(View nextBtn){
        LogHelper.log("switchGalleryBtn " + nextBtn);

        // Both gallery views are turned to the device orientation first, so the one being shown
        // appears upright.
        int deviceOrientation = mAppController.getOrientationManager().getDeviceOrientation().getDegrees();
        UiUtil.rotateView(mGalleryBtn, mScreenOrientationAngle, deviceOrientation);
        UiUtil.rotateView(mThumbnailView, mScreenOrientationAngle, deviceOrientation);

        // The gallery button counts as active until another view has been switched in.
        if(mActiveGalleryBtn == null) {
            mActiveGalleryBtn = mGalleryBtn;
        }

        // The outgoing view leaves mUiControls and the incoming one joins it once, so hide and
        // show act only on the visible gallery view.
        if(mUiControls.contains(mActiveGalleryBtn)){
            mUiControls.remove(mActiveGalleryBtn);
        }
        if(!mUiControls.contains(nextBtn)){
            mUiControls.add(nextBtn);
        }


        // Switching to the thumbnail fades between the two views. Any other switch, such as to the
        // spinner, is instant.
        if(nextBtn.equals(mThumbnailView)){
            AnimHelper.switchViewsVisibilityByFade(mActiveGalleryBtn, nextBtn);
        }
        else {
            mActiveGalleryBtn.setVisibility(View.GONE);

            nextBtn.setVisibility(View.VISIBLE);
        }

        mActiveGalleryBtn = nextBtn;

    }
    protected void setupShutterButtonBackground(){
        // Only a positive resource id replaces the background and icon.
        if(mShutterImageRes > 0) {
            Drawable shutterIcon = UiUtil.addShadow(mContext, mShutterImageRes);
            ViewHelper.setBackground(mContext, mShutterBtn, R.drawable.camera_btn_selector);
            mShutterBtn.setImageDrawable(shutterIcon);
        }
    }
    protected void setupShutterButton(){
        setupShutterButtonBackground();
         mShutterBtn.setOnClickListener(new View.OnClickListener() {
             // The click goes to onShutterButtonClick, which reads the countdown setting at the
             // moment of the click.
             @Override
             public synchronized void onClick(View v) {
                 onShutterButtonClick();
             }
         });
    }

    protected synchronized void onShutterButtonClick(){
        LogHelper.log(TAG,"onShutterButtonClick state " + mState);
        if(!isShutterActionAllowed()){
            return;
        }

        // A button press has no extra delay. Only the configured countdown applies.
        onShutterAction(0,App.getSettings().getShotCountdown());
    }

    protected synchronized void onShutterAction(final int delay, final int countdown){
        // While capturing, such as during recording, the shutter stops the capture. Otherwise it
        // starts the delay and countdown flow.
        if(mState == STATE_CAPTURING){
            stopCapture();
        }
        else
            capture(delay, countdown);
    }
    protected void setupZoomUi(View parent) {
        mZoomSlider = (CustomVerticalSeekBar) parent.findViewById(R.id.zoom_slider);
        mZoomPanel = (LinearLayout) parent.findViewById(R.id.zoom_panel);
        // The panel stays hidden until camera setup shows whether zoom is supported.
        mZoomPanel.setVisibility(View.GONE);

        mZoomSlider.setMax(100);
        mZoomSlider.setThumbOffset((int) getResources().getDimension(R.dimen.camera_zoom_thumbOffset));

        // The panel is added to mUiControls, so showUiControls reveals it even after setupMenu hid
        // it for a camera without zoom.
        mUiControls.add(mZoomPanel);

        // After layout, the slider is given a third of the camera viewport root's measured height.
        ViewHelper.addOnGlobalLayoutTask(parent, new Runnable() {
                    @Override
                    public void run() {
                        ViewHelper.resizeViewHeight(mZoomSlider, getViewPort().getCameraViewPort().getRootView().getMeasuredHeight()/3);

                    }
                }
        );

        mZoomSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress maps to a ratio of 1 + progress/100, so 0 gives 1.0, 50 gives 1.5 and
                // 100 gives 2.0. The controller call runs on the background handler, away from the
                // UI thread.
                if(isServiceAvailble()) {
                    final float zoomValue =
                            1 +
                                    (progress / (float) 100);
                    getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mCameraController.setZoomRatio(zoomValue);
                        }
                    });
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    //**************************************************************************************
    // Ui Controller
     class PreviewTouchGestureListener extends OnGestureTouchListener {
        /**
         * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL. onUiChanging reads it to keep
         * the controls hidden while a finger is on the preview.
         */
        protected boolean mIsTouchDown = false;

        public PreviewTouchGestureListener(Context context) {
            super(context);
        }

        public boolean isTouchDown(){
            return mIsTouchDown;
        }
        @Override
        public boolean  onTouch(View v, MotionEvent event) {
            boolean isHandled = false;
            // When the service is unavailable the event is ignored and reported as unhandled. The
            // touch flag is then not updated either.
            if (isServiceAvailble()){
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mIsTouchDown = true;
                }
                else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    mIsTouchDown = false;
                }
                isHandled = super.onTouch(v, event);
            }

            return isHandled;
        }

        @Override
        public synchronized boolean onSingleTapUp(MotionEvent e) {
            LogHelper.log(TAG,"onSingleTapUp");

            boolean isHandled = false;
            if (!isServiceAvailble()){
                return false;
            }
            // The tap is passed to the fragment and reported as handled, whatever the fragment's
            // own return value.
            FlavoredModule.this.onSingleTapUp(e);
            isHandled = true;
            return isHandled;
        }



    }
    /**
     * Stores a menu. Its click handler does nothing.
     */
    static class MenuButtonOnClickListener implements View.OnClickListener {
        CameraMenu menu;
        public MenuButtonOnClickListener(CameraMenu menu) {
            this.menu = menu;
        }

        @Override
        public void onClick(View v) {
        }
    }

    class OrientationListenerImpl implements OrientationManager.OnOrientationChangeListener {
        @Override
        public void onOrientationChanged(OrientationManager orientationManager, OrientationManager.DeviceOrientation deviceOrientation) {
            // Orientation events are passed to the UI thread because views are rotated there.
            final int orientation = deviceOrientation.getDegrees();

            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    FlavoredModule.this.onOrientationChanged(orientation);
                }
            });

        }
    }

    static class AdClientListener implements AdsClient.Listener {
        WeakReference<FlavoredModule> outerPtr;

        public AdClientListener(FlavoredModule outer) {
            outerPtr = new WeakReference(outer);
        }

        @Override
        public void onClientReady() {
        }

        @Override
        public void onAdsReady(List<AdResource> adList) {
            // Does nothing once the fragment has been collected. Otherwise showAds posts the work
            // to the UI thread.
            FlavoredModule outer = outerPtr.get();

            if (outer != null) {
                LogHelper.log(TAG, "onAdsReady " + adList.size());

                outer.showAds();
            }
        }
    }

    // **********************************************************************************************************
    // IViewPort methods
    //**********************************************************************************************************
    IViewPort.Controls mViewPortControls = new IViewPort.Controls() {
        // Gives viewport users the camera toggle and settings buttons.
        @Override
        public View getSwitchCameraControl() {
            return mCameraToggleBtn;
        }

        @Override
        public View getSettingsControl() {
            return mSettingsBtn;
        }
    };
    /**
     * Camera view, preview overlay and viewport root. The camera view comes from the plugin each
     * time, so it follows plugin changes.
     */
    ICameraViewPort mCameraViewPort = new ICameraViewPort(){
        @Override
        public View getCameraView() {
            return mCameraViewPlugin.getCameraView();
        }

        @Override
        public GraphicOverlay getPreviewOverlay() {
            return mPreviewOverlay;
        }

        @Override
        public ViewGroup getRootView() {
            return mCameraViewPortRoot;
        }
    };

    /**
     * Groups the module's containers for plugins and subclasses. setupZoomUi uses it to size the
     * zoom slider from the camera viewport's root.
     */
    IViewPort mViewPort = new IViewPort() {
        @Override
        public IViewPort.Controls getControls() {
            return mViewPortControls;
        }

        @Override
        public ViewGroup getZoomControlPanel() {
            return mZoomPanel;
        }

        @Override
        public ICameraViewPort getCameraViewPort() {
            return mCameraViewPort;
        }

        @Override
        public ViewGroup getRootView() {
            return mRootView;
        }

        @Override
        public ViewGroup getModuleView() {
            return mModuleContent;
        }

        @Override
        public ViewGroup getBottomControlPanel() {
            return mBottomControlPanel;
        }

        @Override
        public ViewGroup getTopControlPanel() {
            return mTopControlPanel;
        }
    };

    @Override
    public void onUiChanging() {

        // If the UI is not visible the controls are hidden. If it is visible but a finger is down
        // on the preview, they are hidden and kept hidden. Otherwise they are shown after 10 ms
        // when currently hidden.
        LogHelper.log(TAG, "onUiChanging" + " mIsUiVisible " + mIsUiVisible);

        if (!isServiceAvailble()){
            return;
        }

        if(!mIsUiVisible){
            if (areUiControlsShown()) {
                hideUiControls();
            }
        }
        else {
            if (mPreviewTouchGestureListener.isTouchDown()) {
                if (areUiControlsShown()) {
                    hideUiControls();
                }
                return;
            }

            if (!areUiControlsShown()) {

                mUiHandler.postDelayed(
                        new Runnable() {
                            public void run() {
                                showUiControls();
                            }
                        }, 10);
            }
        }
    }

    /**
     * Mirror of the last onUiVisibilityChanged value. setupMenu reads it to decide whether to open
     * the main menu.
     */
    protected boolean mIsUiVisible = false;
    @Override
    public void onUiVisibilityChanged(boolean isVisible) {
        // The flag is stored before the availability check, so later menu setup sees it even when
        // the camera is not ready yet.
        mIsUiVisible = isVisible;
        LogHelper.log(TAG, "onUiVisibilityChanged " + isVisible);
        if (!isServiceAvailble()){
            return;
        }
        onUiChanging();

        // Becoming visible restarts sound detection when it is not set up, and refreshes ads once
        // the client is ready. Becoming hidden releases the remote control so the microphone is
        // not used in the background.
        if(mIsUiVisible) {
            if(!mRemoteControl.isSetup()){
                setupRemoteControl();
            }

            if (mAdHelper.client().isReady()) {
                updateAdsSelection();
            }
        }
        else {
            mRemoteControl.release();
        }

    }

    private IPreviewPlugin.FrameListener mFrameListener = new IPreviewPlugin.FrameListener(){
        @Override
        public void onPreviewFrame(final JniBitmap bmp){
            // Each frame is passed to the background handler, so processPreviewFrame does not run
            // on the plugin's delivery thread.
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    processPreviewFrame(bmp);
                }
            });
        }
    };


    /**
     * Forwards every main menu event to the overridable onMainMenu* methods.
     */
    MenuManager.ActionListener mMainMenuListener  = new MenuManager.ActionListener() {
        @Override
        public boolean onActionClick(Action menuAction, View menuView) {
            return onMainMenuActionClick(menuAction, menuView);
        }

        @Override
        public boolean onActionOpened(Action menuAction, MenuManager.ActionInfo actionInfo) {
            return  onMainMenuActionOpened(menuAction, actionInfo);
        }

        @Override
        public boolean onActionClosed(Action menuAction, MenuManager.ActionInfo actionInfo) {
            return onMainMenuActionClosed(menuAction,actionInfo);
        }

        @Override
        public boolean onActionSelected(Action menuGroupAction, Action menuAction) {
            return onMainMenuActionSelected(menuGroupAction,menuAction);
        }

        @Override
        public void onActionViewCreated(Action menuAction, View actionView) {
            onMenuActionViewCreated(menuAction, actionView);
        }
    };

    /**
     * Only clicks and item-view creation are forwarded. The other events report unhandled.
     */
    MenuManager.ActionListener mModuleMenuListener  = new MenuManager.ActionListener() {
        @Override
        public boolean onActionClick(Action menuAction, View menuView) {
            return onModuleMenuActionClick(menuAction,menuView);
        }

        @Override
        public boolean onActionOpened(Action menuAction, MenuManager.ActionInfo actionInfo) {
            return false;
        }

        @Override
        public boolean onActionClosed(Action menuAction, MenuManager.ActionInfo actionInfo) {
            return false;
        }


        @Override
        public boolean onActionSelected(Action menuGroupAction, Action menuAction) {
            return false;
        }

        @Override
        public void onActionViewCreated(Action menuAction, View actionView) {
            onMenuActionViewCreated(menuAction, actionView);
        }
    };

    protected MenuManager.ActionListener mSubModuleMenuListener  = new MenuManager.ActionListener() {
        @Override
        public boolean onActionClick(Action menuAction, View menuView) {
            // Clicks go straight to onSubModuleSelected, the same target as
            // onSubModuleMenuActionClick.
            return  onSubModuleSelected(menuAction);
        }

        @Override
        public boolean onActionOpened(Action menuAction, MenuManager.ActionInfo actionInfo) {
            return false;
        }

        @Override
        public boolean onActionClosed(Action menuAction, MenuManager.ActionInfo actionInfo) {
            return false;
        }


        @Override
        public boolean onActionSelected(Action menuGroupAction, Action menuAction) {
            return false;
        }

        @Override
        public void onActionViewCreated( Action menuAction, View actionView) {
            onMenuActionViewCreated(menuAction, actionView);
        }
    };

    protected ICameraController.Listener mCameraControllerListener = new ICameraController.Listener() {
        //********************************************************************************************
        // Camera interaction
        @Override
        public void onSetupCameraParams(CameraSettings[] settings) {

            LogHelper.log("mCameraControllerListener onSetupCameraParams");

            // The controller may pass several settings objects, and each one gets the full
            // setupCameraParams pass.
            for (CameraSettings s : settings) {
                setupCameraParams(s);
            }
        }

        @Override
        public void onCameraOpened(String camId) {
            FlavoredModule.this.onCameraOpened(camId);
        }

        @Override
        public void onPostSetupCamera() {
            FlavoredModule.this.onPostSetupCamera();
        }

    };



    @Override
    public int getMenuIconRes() {
        return 0;
    }

    @Override
    public int getSubMenuIconRes() {
        return 0;
    }

    @Override
    public IViewPort getViewPort() {
        return mViewPort;
    }
    @Override
    public ICameraController getCameraController() {
        return mCameraController;
    }

    @Override
    public void onViewInitialized() {
        // Every registered plugin is notified once the views are bound.
        for(IPlugin p:mPlugins){
            p.onViewInitialized();
        }
    }


}
