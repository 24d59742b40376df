/*
 * Hosts the single camera screen and hands its fragments the shared services through
 * AppController. onCreate sets up a full-screen portrait window, then init starts a background
 * HandlerThread, builds the ad helpers, gallery observer and sound player, queues billing setup on
 * the background thread and installs the main UI fragment. Most services are created lazily by
 * their getters. Lifecycle callbacks resume and pause the orientation tracker, and onDestroy
 * releases the helpers before stopping the thread. A preference listener swaps the sound player
 * when the sound style changes.
 */
package com.privenex.selfcamerashot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.privenex.selfcamerashot.ad.AdHelper;
import com.privenex.selfcamerashot.ad.AdHouse;
import com.privenex.selfcamerashot.camera.CameraUi;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.gallery.GalleryController;
import com.privenex.selfcamerashot.media.SoundClips;
import com.privenex.selfcamerashot.prefs.SettingsHelper;
import com.privenex.selfcamerashot.prefs.SoundStyleValues;
import com.privenex.selfcamerashot.pro.ProHelper;
import com.privenex.selfcamerashot.pro.Upgrader;
import com.privenex.selfcamerashot.ui.AppUi;
import com.privenex.selfcamerashot.ui.MainUi;
import com.privenex.selfcamerashot.utils.OrientationManager;
import com.privenex.selfcamerashot.utils.OrientationManagerImpl;
import com.privenex.selfcamerashot.utils.Util;
import com.privenex.selfcamerashot.utils.location.LocationManager;
import com.privenex.selfcamerashot.utils.motion.MotionManager;
import com.privenex.selfcamerashot.utils.motion.MotionManagerImpl;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.zig.A;
import com.zig.ZikZak;

public class MainActivity extends AppCompatActivity implements AppController {

    public static String TAG = MainActivity.class.getSimpleName();

    /**
     * Background looper thread; its handler mAsyncHandler runs the billing setup and is passed to
     * the orientation manager.
     */
    private HandlerThread mThread;
    private Handler mUiHandler;
    private Handler mAsyncHandler;
    private MotionManager mMotionManager;
    private OrientationManagerImpl mOrientationManager;
    private LocationManager mLocationManager;
    private GalleryController mGalleryController;
    private AdHouse mAdHouse;
    private AdHelper mAdHelper;
    private Context mContext;
    private SoundClips.Player mSoundManager;

    /**
     * Created once, by whichever of the background task or getUpgrader runs first; both paths go
     * through synchronized methods.
     */
    Upgrader mUpgrader;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes before init's
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The theme is applied before super.onCreate and before the layout is inflated so that the
        // views pick it up.
        setTheme(R.style.AppTheme_Light_CameraPreview);

        mContext = getApplicationContext();

        // saved state is deliberately ignored
        super.onCreate(null);
        ZikZak.init(this);
        A.f(this);
        init(savedInstanceState);

    }

    @SuppressLint("NewApi")
    void init(Bundle savedInstanceState)
    {

        setContentView(R.layout.activity_camera);

        mUiHandler = new Handler(Looper.getMainLooper());

        initActionbar();

        // Must run before the post below, which uses the handler this creates.
        startBackgroundThread();

        mAdHouse = new AdHouse();
        mAdHelper = new AdHelper(this);


        // Billing setup runs off the UI thread; if onActivityResult arrives first, getUpgrader
        // builds the Upgrader on the UI thread instead.
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                setupUpgrader();
            }
        });


        // Registered here and removed in onDestroy; changes arrive in onPrefChanged.
        App.getSettings().addPrefsListener(mPrefsListener);

        mGalleryController = new GalleryController(mContext, this);
        mGalleryController.setup();
        mGalleryController.startObservingGallery();


        // The stored style value is unwrapped into the enum that the player factory expects.
        SoundClips.SoundStyle style = SoundStyleValues.unwrap(App.getSettings().getSoundStyle());
        mSoundManager = SoundClips.getPlayer(mContext, style);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainUi.TAG);

        if(fragment != null)
        {
            getSupportFragmentManager().beginTransaction().remove(fragment);
        }

        // replace installs a fresh MainUi under its tag, so getAppUi can find it later by that
        // tag.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MainUi.newInstance(), MainUi.TAG).commit();

        Util.boostBrightness(this);

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Brightness is raised at startup and again on every touch or key interaction.
        Util.boostBrightness(this);
    }

    /**
     * The null check together with the lock shared with getUpgrader means only one Upgrader is
     * built, even when the background task and a UI-thread call race. The stored pro flag is
     * applied before setup starts.
     */
    private synchronized void setupUpgrader()
    {
       if(mUpgrader == null)
       {
           mUpgrader = new Upgrader(this);
           ProHelper.applyProState(App.prefHelper().getIsAppUpgraded());
           mUpgrader.setup();
       }


    }

    /**
     * Returns the existing Upgrader, or creates it on the calling thread.
     */
    public synchronized Upgrader getUpgrader()
    {
        if(mUpgrader == null)
        {
            setupUpgrader();
        }
        return mUpgrader;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // First-time tasks run on the first resume only; the flag is then cleared.
        if(App.prefHelper().getUiFirstTime())
        {
            runUiFirstTimeTasks();
            App.prefHelper().setUiFirstTime(false);
        }
       ((OrientationManagerImpl) getOrientationManager()).resume();



    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag is also cleared here, so a pause that comes before any resume still marks the
        // first run as done.
        App.prefHelper().setUiFirstTime(false);

        ((OrientationManagerImpl)getOrientationManager()).pause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mUpgrader != null)
        {
            mUpgrader.release();
            mUpgrader = null;
        }
        // The listener is removed before the sound player is released, so a late preference change
        // cannot build a new player after teardown.
        App.getSettings().removePrefsListener(mPrefsListener);

        getOrientationManager().removeAllListeners();
        getGalleryController().release();

        mSoundManager.release();


        if(mAdHelper != null)
        {
            mAdHelper.release();
            mAdHelper = null;
        }

        stopBackgroundThread();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        LogHelper.log(TAG, "onActivityResult");

        // The Upgrader consumes billing results it recognizes; any other result goes to the normal
        // activity handling.
        if(getUpgrader().handleActivityResult(requestCode, resultCode, data))
        {
            LogHelper.log(TAG, "IabHelper handleActivityResult");
        }
        else{

            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onBackPressed() {

        // While the gallery is showing, Back returns to the camera instead of leaving the
        // activity.
        if(getAppUi() != null && getAppUi().getCurrentUi() == getAppUi().getGalleryUi())
        {
            getAppUi().showCameraUi();
        }
        else
        {
            // If the default Back handling throws, the error is logged and the activity is closed
            // anyway.
            try {
                super.onBackPressed();
            }catch (Exception e)
            {
                LogHelper.logx(e);
                finish();
            }

        }

    }

    private void runUiFirstTimeTasks()
    {
    }

    private void onPrefChanged(String key)
    {
        LogHelper.log(TAG, "onPrefChanged " + key);
        // Only the sound style key is handled: the old player is released before a new one is made
        // for the chosen style.
        if(key.equals(SettingsHelper.KEY_PREF_SOUND_STYLE))
        {
            if(mSoundManager != null)
            {
                mSoundManager.release();
            }
            SoundClips.SoundStyle style = SoundStyleValues.unwrap(App.getSettings().getSoundStyle());
            mSoundManager = SoundClips.getPlayer(mContext, style);
        }
    }

    private void startBackgroundThread()
    {
        try {
            // A failure here is logged and leaves mAsyncHandler null.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    private void stopBackgroundThread()
    {
        try {

            if (mThread != null)
            {
                // quitSafely, available from API 18, lets messages that are already due finish;
                // older releases fall back to quit, which drops pending ones.
                if(Build.VERSION.SDK_INT >= 18)
                {
                    mThread.quitSafely();
                }
                else
                {
                    mThread.quit();
                }

                // join blocks until the thread's loop ends, so nothing runs on the thread once
                // this returns.
                mThread.join();
                mThread = null;
            }

            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }


        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }




    private void initActionbar()
    {
    }

    @Override
    public MotionManager getMotionManager() {

        // This getter and the ones below create their service on the first call and reuse it
        // afterwards.
        if(mMotionManager == null)
        {
            mMotionManager = new MotionManagerImpl(getApplicationContext());
        }
        return mMotionManager;
    }

    @Override
    public OrientationManager getOrientationManager() {

        if(mOrientationManager == null)
        {
            // Built with the background handler, so it receives null if first called before
            // startBackgroundThread or after stopBackgroundThread.
            mOrientationManager = new OrientationManagerImpl(this, mAsyncHandler);
        }
        return mOrientationManager;
    }

    @Override
    public LocationManager getLocationManager()
     {
        if(mLocationManager == null)
        {
            mLocationManager = new LocationManager(mContext);
        }
        return mLocationManager;
    }

    @Override
    public ICameraController getCameraController()
    {
        // Returns null when the main fragment is not attached or its camera UI has not been
        // created yet.
        if(getAppUi() != null)
        {
            CameraUi cameraUi = getAppUi().getCameraUi();
            if(cameraUi != null)
            {
                return cameraUi.getCameraController();
            }

        }

        return null;
    }



    @Override
    public GalleryController getGalleryController() {
        return mGalleryController;
    }

    @Override
    public AppUi getAppUi() {

        // Looks the fragment up by tag on each call; the result is null until the MainUi
        // transaction has been committed and run.
        return (AppUi) getSupportFragmentManager().findFragmentByTag(MainUi.TAG);
    }

    @Override
    public void reloadUi() {

        // The same fragment swap as in init, rebuilding the whole UI with a new MainUi.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainUi.TAG);

        if(fragment != null)
        {
            getSupportFragmentManager().beginTransaction().remove(fragment);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MainUi.newInstance(), MainUi.TAG).commit();

    }

    @Override
    public SoundClips.Player getSoundManager() {
        return mSoundManager;
    }

    @Override
    public AdHouse adHouse() {
        if(! mAdHouse.isLoaded())
        {
           // load the ad providers on first access
            mAdHouse.load();
        }
        return mAdHouse;
    }


    @Override
    public AdHelper adHelper() {
        return mAdHelper;
    }

    @Override
    public HandlerThread getBackgroundThread() {
        return mThread;
    }

    /**
     * Created along with the activity object, so it already exists when init registers it; it
     * forwards to the private onPrefChanged.
     */
    private BasePrefsHelper.PrefsListener mPrefsListener = new BasePrefsHelper.PrefsListener() {
        @Override
        public void onPrefChanged(String key) {
           MainActivity.this.onPrefChanged(key);
        }
    };
}
