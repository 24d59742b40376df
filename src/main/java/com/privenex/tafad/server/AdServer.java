/*
 * Runs ad registration, ad approval and settings requests through three controllers that share one
 * HttpClient carrying the API key. Registration and approval work is posted to a background
 * HandlerThread, and results reach the caller's ServerCallback only while the server is set up, so
 * results arriving after release are logged and dropped. setup must run first: those two calls
 * return without a callback when not set up and post to a handler created there. The handler and
 * thread fields are static, so all instances share one background thread.
 */
package com.privenex.tafad.server;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdSelectionResource;
import com.privenex.tafad.ads.ApprovalResource;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

public class AdServer {
    public static String TAG = AdServer.class.getSimpleName();


    public static String API_URL = "http:www.adserver.example/api/v1";

    protected Context mContext;
    protected boolean mIsSetup;

    /**
     * Static: a setup or release on any instance affects the handlers seen by all instances.
     */
    protected static Handler mUiHandler;
    protected static Handler mBackgroundHandler;
    protected static HandlerThread mBackgroundThread;


    private HttpClient mHttpClient;
    private SettingsController mSettingsController;
    private ApprovalsController mApprovalsController;
    private AdController mAdsController;

    public interface  ServerCallback<T> {
        void onResult(boolean success, T ressource);
    }


    public AdServer(Context context, String apiKey) {
        mContext = context;
        mIsSetup = false;

        mHttpClient = new HttpClient(context, apiKey);

        mSettingsController = new SettingsController(context, mHttpClient);
        mApprovalsController = new ApprovalsController(context, mHttpClient);
        mAdsController = new AdController(context, mHttpClient);

    }

    /**
     * Creates the main-thread handler and restarts the background thread; synchronized with
     * release so the two do not interleave on the shared fields.
     */
    public synchronized void setup() {
        mUiHandler = new Handler(Looper.getMainLooper());
        startBackgroundThread();
        mIsSetup = true;
    }

    /**
     * Assumes setup ran, since mUiHandler is created there. mIsSetup is cleared first so callbacks
     * still in flight see it and drop their results.
     */
    public synchronized void release() {
        mIsSetup = false;

        mUiHandler.removeCallbacksAndMessages(null);

        stopBackgroundThread();
    }


    public void registerAds(final List<AdResource> ads, final ServerCallback<List<String>> cb) {
        LogHelper.log(TAG, "validateAds ads " + ads.size());

        // When not set up, returns without posting the task or calling cb.
        if (!mIsSetup) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                mAdsController.addAds(ads, new HttpClient.RequestCallback<List<String>>() {
                    @Override
                    public void onResult(boolean success, List<String> ressource) {
                        // Checked again at result time, since release may have run while the
                        // request was in progress.
                        if (!mIsSetup) {
                            LogHelper.log(TAG, "not setup");
                        } else {
                            if(cb != null) {
                                cb.onResult(success, ressource);
                            }
                        }

                    }
                });
            }
        };
        mBackgroundHandler.post(task);
    }

    public void validateAds(final List<AdSelectionResource> ads, final ServerCallback<List<ApprovalResource>> cb) {
        LogHelper.log(TAG, "validateAds ads " + ads.size());
        if (!mIsSetup) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                mApprovalsController.getApprovals(ads, new HttpClient.RequestCallback<List<ApprovalResource>>() {
                    @Override
                    public void onResult(boolean success, List<ApprovalResource> ressource) {
                        if (!mIsSetup) {
                            LogHelper.log(TAG, "not setup");
                        } else {
                            if(cb != null) {
                                cb.onResult(success, ressource);
                            }
                        }

                    }
                });
            }
        };
        mBackgroundHandler.post(task);
    }


    public void getSettings(final ServerCallback<SettingsRessource> cb) {
        // Unlike the other two calls, this one neither checks mIsSetup beforehand nor goes through
        // the background handler; the controller is called on the caller's thread.
        mSettingsController.getSettings(new HttpClient.RequestCallback<SettingsRessource>() {
            @Override
            public void onResult(boolean success, SettingsRessource ressource) {
                if (!mIsSetup) {
                    LogHelper.log(TAG, "not setup");
                } else {

                    LogHelper.log(TAG, "getEnabledProviders getSettings ");
                    LogHelper.log(TAG, "result  " + success);
                    if (success) {
                        LogHelper.log(TAG, "data " + ressource.toString());

                    }
                    if(cb != null) {
                        cb.onResult(success, ressource);
                    }
                }

            }
        });
    }


    private void startBackgroundThread() {
        // Stops any existing thread first, so a previous thread is not left running when the
        // shared field is replaced.
        if (mBackgroundThread != null) stopBackgroundThread();

        mBackgroundThread = new HandlerThread("Module Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundHandler != null) {
            // From API 18, quitSafely lets messages already due run before the looper exits; quit
            // discards all pending messages.
            if (Build.VERSION.SDK_INT >= 18) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }
            try {
                // Waits for the thread to finish. The fields are cleared only after a successful
                // join, so on interruption they stay set and a later stop tries the quit again.
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                LogHelper.logx(e);
            }
        }
    }


}
