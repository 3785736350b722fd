/*
 * Static helpers that show the upgrade module's UI: a centered short toast, a choice dialog whose
 * button codes go to caller listeners, a download progress notification, a blocking progress
 * dialog and a one-button alert. State lives in static fields shared across calls: the single
 * toast, the notification and its manager, the current app name and the progress dialog. Download
 * progress flows from a DownloadInfo through getProgress into updateNotiProgress or
 * updateDialogProgress, which need initNotification or initDialog to have run first so their
 * stored objects exist. The choice and alert dialogs are shown only while their activity is
 * neither finishing nor restricted.
 */
package com.letv.superbackup.upgrade.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.letv.superbackup.upgrade.bean.DownloadInfo;
import com.letv.superbackup.upgrade.bean.UpgradeInfo;
import com.letv.superbackup.upgrade.core.widget.CommonDialog;
import com.letv.superbackup.upgrade.core.widget.DefaultDialog;
import com.letv.utils.DebugLog;

/**
 * @Description: 负责显示各种UI的类
 */
public class UpgradeUIs {
    /**
     * Name of the app the notification was built for; initNotification compares against it,
     * ignoring case, to decide whether to rebuild.
     */
    private static String appName;

    public UpgradeUIs() {

    }

    /**
     * @Description: 显示Toast，传入资源Id
     */
    private static Toast mToast;

    /**
     * Cancels the previous toast first, so rapid calls replace the visible message instead of
     * queueing behind it.
     */
    public static void showToast(Context context, int txtId) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, txtId, Toast.LENGTH_SHORT);
        mToast.setText(txtId);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Receives the raw button code from the choice dialog; only codes 200 and 201 are passed on to
     * these listeners.
     */
    public interface DialogClickListener {
        public void onClick(int clickType);
    }

    /**
     * @Description: 生成一个多个按钮的对话框
     */
    public static void callDialogMsgPosNegCancel(final Activity activity, final UpgradeInfo ui,
                                                 final DialogClickListener yesListener, final DialogClickListener noListener,
                                                 boolean isForce, int UI_Type, int themeResId, String... UI_PARAMS) {
        DebugLog.log("UpgradeUIs", "callDialogMsgPosNegCancel");
        // A null activity returns before any dialog is built, so neither listener can fire.
        if (activity == null) {
            return;
        }
        // UI_Type 0 builds a DefaultDialog, which takes no type or theme; any other value builds a
        // CommonDialog that receives UI_Type and themeResId.
        if (UI_Type != 0) {
            final Dialog dlg = new CommonDialog(activity, ui, UI_Type, themeResId, isForce,
                    new CommonDialog.CommonDialogListener() {
                        public void onClick(int which) {
                            // Code 200 goes to yesListener and 201 to noListener; any other code
                            // is ignored here.
                            switch (which) {
                                case 200:
                                    yesListener.onClick(which);
                                    break;
                                case 201:
                                    noListener.onClick(which);
                                    break;
                            }
                        }
                    });
            // Skipping show on a finishing or restricted activity avoids attaching a window to an
            // activity that is going away; the dialog then never appears and neither listener
            // fires.
            if (!activity.isFinishing() && !activity.isRestricted()) {
                dlg.show();
            }
        } else {
            DebugLog.log("UpgradeUIs", "new default dialog");
            final DefaultDialog dlg = new DefaultDialog(activity, ui, isForce,
                    new DefaultDialog.DefaultDialogListener() {
                        public void onClick(int which) {
                            switch (which) {
                                case 200:
                                    yesListener.onClick(which);
                                    break;
                                case 201:
                                    noListener.onClick(which);
                                    break;
                            }
                        }
                    });
            if (!activity.isFinishing() && !activity.isRestricted()) {
                DebugLog.log("UpgradeUIs", "show dialog");
                dlg.show();
            }

        }
    }

    /**
     * One fixed id, so every notify and cancel here updates or removes the same single
     * notification.
     */
    public static final int NOTIFICATION_ID = 201422;
    /**
     * Built by initNotification and reused by updateNotiProgress; both stay null until
     * initNotification has run.
     */
    private static NotificationManager notificationManager;
    private static Notification notification;

    /**
     * @Description: 显示下载的进度， Notification
     */
    public static void initNotification(Context context, String newAppName) {
        // Rebuilds only when the app name changes, compared ignoring case, so a repeat call for
        // the same app keeps the current notification and its progress; calls with "App" then
        // "app" build once.
        if (appName == null || !appName.equalsIgnoreCase(newAppName)) {
            appName = newAppName;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notification = new Notification();
            Intent intent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            notification.icon = ResourceUtil.getAnimId(context, "upgrade_notification_download");
            notification.tickerText = context.getString(ResourceUtil.getStringId(context, "upgrade_update_asynctask_downloading"));
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The custom layout starts with the app name, a 0% text and an empty bar out of 100;
            // updateNotiProgress later rewrites these same view ids.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), ResourceUtil.getLayoutId(context, "upgrade_notification_layout"));
            contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_app_name"), newAppName);
            contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_progress_text"), "0%");
            contentView.setProgressBar(ResourceUtil.getId(context, "upgrade_progress_value"), 100, 0, false);
            notification.contentView = contentView;
            notification.contentIntent = pendingIntent;
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * notifyType 11 redraws progress, 12 removes the notification and 13 reposts it in its
     * finished state; any other value does nothing.
     */
    public static void updateNotiProgress(Context context, DownloadInfo downloadInfo, int notifyType) {
        switch (notifyType) {
            case 11:
                // Example: 300 of 1200 bytes gives 25, shown as a 25% text and a bar at 25 of 100.
                int progress = getProgress(downloadInfo);
                notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progress_value"), View.VISIBLE);
                // The title becomes downloadInfo.fileName, replacing the app name set at init.
                notification.contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_app_name"), downloadInfo.fileName);
                notification.contentView.setProgressBar(ResourceUtil.getId(context, "upgrade_progress_value"), 100, progress, false);
                notification.contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_progress_text"), progress + "%");
                // Posting again under the same id updates the existing entry instead of adding a
                // second one.
                notificationManager.notify(NOTIFICATION_ID, notification);
                break;
            case 12:
                notificationManager.cancel(NOTIFICATION_ID);
                break;
            // The finish icon, text and hidden bar are set on the stored object after cancel, then
            // posted again.
            case 13:
                //删除Notification
                notificationManager.cancel(NOTIFICATION_ID);
                notification.icon = ResourceUtil.getDrawableId(context, "upgrade_notification01");
                notification.tickerText = context.getString(ResourceUtil.getStringId(context, "upgrade_update_finish"));
                notification.contentView.setProgressBar(ResourceUtil.getId(context, "upgrade_progress_value"), 100, 100, false);
                notification.contentView.setTextViewText(ResourceUtil.getId(context, "upgrade_progress_text"),
                        context.getString(ResourceUtil.getStringId(context, "upgrade_update_finish_install")));
                notification.contentView.setViewVisibility(ResourceUtil.getId(context, "upgrade_progress_value"), View.GONE);
                notificationManager.notify(NOTIFICATION_ID, notification);
                break;
            default:
                break;
        }
    }

    /**
     * The one progress dialog shared by initDialog and updateDialogProgress; each initDialog call
     * replaces the reference.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * context must be an Activity, or the cast throws. The dialog cannot be cancelled by the user,
     * so notifyType 12 or 13 in updateDialogProgress dismisses it.
     */
    public static void initDialog(Context context, String name) {
        mProgressDialog = new ProgressDialog((Activity) context);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle(ResourceUtil.getStringId(context, "upgrade_dialog_default_title"));
        mProgressDialog.setIcon(ResourceUtil.getDrawableId(context, "upgrade_dialog_icon"));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A max of 100 matches the percentage from getProgress, so setProgress can take that value
        // directly.
        mProgressDialog.setMax(100);
        // The string resource is a format string whose argument is filled with name.
        mProgressDialog.setMessage(context.getResources().getString(ResourceUtil.getStringId(context, "upgrade_updatedownload_asynctask"), name));
        mProgressDialog.show();
    }

    /**
     * Same codes as updateNotiProgress. Codes 12 and 13 dismiss the dialog.
     */
    public static void updateDialogProgress(Context context, DownloadInfo downloadInfo, int notifyType) {
        switch (notifyType) {
            case 11:
                int progress = getProgress(downloadInfo);
                mProgressDialog.setProgress(progress);
                break;
            // mProgressDialog must come from initDialog before 11, 12 or 13 arrive.
            case 12:
                mProgressDialog.dismiss();
                break;
            case 13:
                mProgressDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Returns downloaded times 100 divided by total, cut to an int, or 0 when total is 0 so an
     * unknown size never divides by zero.
     */
    protected static int getProgress(DownloadInfo downloadInfo) {
        int curProgress = 0;
        // Multiplying before dividing keeps small fractions; example: 999 of 1000 gives 99, not
        // 100, and 5 of 1000 gives 0.
        if (downloadInfo.total != 0) {
            curProgress = (int) ((downloadInfo.downloaded * 100) / downloadInfo.total);
        }
        return curProgress;
    }

    /**
     * Shows a one-button alert with the default title, icon, message and OK text, and yes receives
     * the click; a null activity returns with nothing shown.
     */
    public static void callDialogMsgPositiveButton(Activity activity, DialogInterface.OnClickListener yes) {
        if (activity == null) {
            return;
        }
        Dialog dlg = new AlertDialog.Builder(activity)
                .setTitle(
                        activity.getString(ResourceUtil.getStringId(activity, "upgrade_dialog_default_title")))
                .setIcon(
                        ResourceUtil.getDrawableId(activity, "upgrade_dialog_icon"))
                .setMessage(
                        ResourceUtil.getStringId(activity, "upgrade_dialog_default_msg"))
                .setPositiveButton(
                        ResourceUtil.getStringId(activity, "upgrade_dialog_default_ok"),
                        yes).create();
        if (!activity.isFinishing() && !activity.isRestricted()) {
            dlg.show();
        }
    }
}
