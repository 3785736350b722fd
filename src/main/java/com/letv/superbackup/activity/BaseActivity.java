/*
 * Base screen that reports resume and pause to MobclickAgent and offers shared helpers: a network
 * check that toasts when offline, a lazily created loading dialog and screen size reads.
 * showProgressBar and hideProgressBar share mLogdingProgress: show reuses an existing dialog,
 * while hide dismisses it and drops the reference so the next show builds a new one.
 */
package com.letv.superbackup.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.letv.superbackup.App;
import com.letv.superbackup.R;
import com.letv.superbackup.utils.LogdingProgress;
import com.letv.superbackup.utils.ToastLogUtil;
import com.letv.superbackup.utils.Tools;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {
    /** loading... */
    protected LogdingProgress mLogdingProgress;

    public DisplayMetrics dm;

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    protected void onEventButton(final String id) {
        MobclickAgent.onEvent(this, id);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected boolean checkNetWork() {
        // Checks against the application context and shows the no-network toast itself, so callers
        // only need the boolean result.
        boolean hasInternet = Tools.hasInternet(App.getInstance());
        if (!hasInternet) {
            ToastLogUtil.ShowNormalLongToast(App.getInstance(), R.string.no_network);
            return false;
        } else {
            return true;
        }
    }

    public void showProgressBar() {
        if (mLogdingProgress == null) {
            mLogdingProgress = LogdingProgress.createDialog(this);
        }
        mLogdingProgress.show();
    }

    /**
     * msg is applied only when this call creates the dialog; an already existing dialog keeps its
     * earlier message.
     */
    public void showProgressBar(final String msg) {
        if (mLogdingProgress == null) {
            mLogdingProgress = LogdingProgress.createDialog(this);
            mLogdingProgress.setMessage(msg);
        }
        mLogdingProgress.show();
    }

    public void hideProgressBar() {
        if (this != null && mLogdingProgress != null) {
            mLogdingProgress.dismiss();
            mLogdingProgress = null;
        }
    }

    // 获取屏幕宽度
    public int getScreenWidth() {
        // The DisplayMetrics object is created once but refilled on every call, so the width
        // follows the current display, e.g. after rotation.
        if (dm == null) {
            dm = new DisplayMetrics();
        }
        // 获取宽和高
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    // 获取屏幕高度
    public int getScreenHeight() {
        // Shares dm with getScreenWidth and refreshes it the same way before reading the height.
        if (dm == null) {
            dm = new DisplayMetrics();
        }
        // 获取宽和高
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}
