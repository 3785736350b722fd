/*
 * Fills a layout chosen at runtime with the new version name, the description and the two button
 * labels. Every view and string is found by resource name through ResourceUtil, so any layout
 * passed in must define the views upgrade_title, upgrade_desc_tv, upgrade_confirm and
 * upgrade_cancel. Both buttons share one click factory, which routes the choice to a single
 * listener.
 */
package com.letv.superbackup.upgrade.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.letv.superbackup.upgrade.bean.UpgradeInfo;
import com.letv.superbackup.upgrade.utils.ResourceUtil;

/**
 * 升级对话框：标题带新版本号，正文是更新说明，"立即升级"回调 200，"以后再说"/"退出"回调 201。
 * 点任一按钮先关闭对话框。强制升级时不能用返回键关闭。
 */
public class CommonDialog extends Dialog {

    public interface CommonDialogListener {
        void onClick(int which);
    }

    private final UpgradeInfo info;
    private final int layoutId;
    private final boolean isForce;
    private final CommonDialogListener listener;

    /**
     * layoutId 是 UpgradeUIs 传来的 UI_Type：对话框的布局。
     */
    public CommonDialog(Context context, UpgradeInfo info, int layoutId, int themeResId, boolean isForce,
                        CommonDialogListener listener) {
        super(context, themeResId);
        this.info = info;
        this.layoutId = layoutId;
        this.isForce = isForce;
        this.listener = listener;
        // The back key can dismiss only an optional-upgrade dialog; touches outside never dismiss
        // any dialog, so the user has to press a button.
        setCancelable(!isForce);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        Context context = getContext();
        ((TextView) findViewById(ResourceUtil.getId(context, "upgrade_title"))).setText(context.getString(
                ResourceUtil.getStringId(context, "upgrade_new_version_upgrade"), info.versionName));
        ((TextView) findViewById(ResourceUtil.getId(context, "upgrade_desc_tv"))).setText(info.description);
        // The label comes from a name lookup as well, so its string must exist in the app's
        // resources.
        TextView confirm = (TextView) findViewById(ResourceUtil.getId(context, "upgrade_confirm"));
        confirm.setText(ResourceUtil.getStringId(context, "upgrade_now"));
        confirm.setOnClickListener(click(200));
        TextView cancel = (TextView) findViewById(ResourceUtil.getId(context, "upgrade_cancel"));
        // A forced upgrade offers "exit" instead of "later" on the same button, and both still
        // report 201.
        cancel.setText(ResourceUtil.getStringId(context, isForce ? "upgrade_exit" : "upgrade_cancal"));
        cancel.setOnClickListener(click(201));
        // Initial focus starts on the upgrade button.
        confirm.requestFocus();
    }

    /**
     * Dismissing first means the dialog is already gone when the listener runs, so the listener
     * can finish the Activity or open other UI.
     */
    private View.OnClickListener click(final int which) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(which);
            }
        };
    }
}
