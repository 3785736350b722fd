/*
 * Presets CommonDialog with the layout named upgrade_dialog_view and theme 0, which makes Dialog
 * use the context's default dialog theme; the listener type only narrows CommonDialogListener.
 */
package com.letv.superbackup.upgrade.core.widget;

import android.content.Context;

import com.letv.superbackup.upgrade.bean.UpgradeInfo;
import com.letv.superbackup.upgrade.utils.ResourceUtil;

/**
 * 没有指定布局时的升级对话框：布局 upgrade_dialog_view，系统默认的对话框主题。
 */
public class DefaultDialog extends CommonDialog {

    public interface DefaultDialogListener extends CommonDialogListener {
    }

    public DefaultDialog(Context context, UpgradeInfo info, boolean isForce, DefaultDialogListener listener) {
        super(context, info, ResourceUtil.getLayoutId(context, "upgrade_dialog_view"), 0, isForce, listener);
    }
}
