/*
 * Shows the installed apps in a selectable list and starts backups of the chosen ones. initView
 * wires the buttons and registers this screen as the upload listener on every IBackup in
 * BackupManager's list. initData must run after it, since it fills listView and sets selectAllBtn.
 * The adapter reports selection counts through onButtonRefresh, which keeps the button text, tag
 * and enabled state in step. Upload progress arrives through onUploadRefresh and is posted to the
 * handler before the shared appInfoItems list is changed. selectAllBtn's string tag
 * ("true"/"false") decides whether its next click selects all or none.
 */
package com.letv.superbackup.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.letv.superbackup.BackupManager;
import com.letv.superbackup.R;
import com.letv.superbackup.adapter.BackupAdapter;
import com.letv.superbackup.appinfo.AppInfoItem;
import com.letv.superbackup.appinfo.AppInfoManager;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.interfaces.IBackup;
import com.letv.superbackup.interfaces.OnButtonRefreshListener;
import com.letv.superbackup.interfaces.OnUploadRefreshListener;
import com.letv.superbackup.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class BackupActivity extends BaseActivity implements View.OnClickListener, OnButtonRefreshListener, OnUploadRefreshListener {
    private BackupAdapter backupAdapter;

    private ListView listView;

    private Button selectAllBtn;

    private Button selectOneBtn;

    private List<AppInfoItem> appInfoItems = new ArrayList<AppInfoItem>();

    private BackupManager backupManager;

    private AppInfoManager appManager;

    /**
     * Set in onResume, so it holds the most recently resumed instance of this screen, and cleared
     * when that instance is destroyed.
     */
    public static BackupActivity instance;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        initView();
        initData();
    }

    /**
     * Created while the activity is constructed, so it is bound to the UI thread's looper;
     * runnables posted from onUploadRefresh run there, where the list and adapter are changed.
     */
    Handler myHandler = new Handler();

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(R.id.emptyView));
        selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
        selectOneBtn = (Button) findViewById(R.id.selectOneBtn);
        selectAllBtn.setOnClickListener(this);
        selectOneBtn.setOnClickListener(this);

        backupManager = BackupManager.getInstance();
        appManager = AppInfoManager.getInstance();
        // Each backup in the manager's list calls back into this screen as uploads progress.
        for (IBackup backup : BackupManager.getBackupList()) {
            backup.setOnUploadRefreshListener(this);
        }

    }

    protected void initData() {
        appInfoItems = appManager.getInstalledAppList();
        // With no installed apps there is nothing to select, so select-all starts disabled.
        if (appInfoItems.size() > 0) {
            selectAllBtn.setEnabled(true);
        } else {
            selectAllBtn.setEnabled(false);
        }
        backupAdapter = new BackupAdapter(this, appInfoItems, this);
        listView.setAdapter(backupAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows so progress or status changes made while the screen was hidden become
        // visible.
        backupAdapter.notifyDataSetChanged();
        instance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.selectAllBtn) {
            // Boolean.parseBoolean returns false for a null tag, so an untagged button takes the
            // select-none branch.
            final boolean tag = Boolean.parseBoolean((String) v.getTag());
            if (tag) {
                selectAllBtn.setTag("false");
                // The count is the full list size, e.g. 12 installed apps fills the format string
                // with 12.
                selectOneBtn.setText(String.format(getString(R.string.backup_select_one1), appInfoItems.size()));
                selectAllBtn.setText(R.string.backup_cancel_all);
                selectOneBtn.setEnabled(true);
                backupAdapter.selectALL();
            } else {
                selectAllBtn.setTag("true");
                selectOneBtn.setText(R.string.backup_select_one);
                selectAllBtn.setText(R.string.backup_select_all);
                selectOneBtn.setEnabled(false);
                backupAdapter.selectNone();
            }
        } else if (v.getId() == R.id.selectOneBtn) {
            // checkNetWork toasts and returns false when offline; on mobile data the user must
            // confirm before the backup starts.
            if (checkNetWork()) {
                if (Tools.isMobileNetwork(this)) {
                    showDialog();
                } else {
                    doBackUp();
                }
            }
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("非wifi状态下是否继续进行操作");
        builder.setTitle(R.string.backup_tips);
        builder.setPositiveButton(R.string.backup_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                doBackUp();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.backup_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Marks each selected app's progress as 0, hands the adapter's selected list to the backup
     * manager, then clears that selection and puts both buttons back in their select-all state;
     * the clear comes after the hand-off.
     */
    private void doBackUp() {
        selectAllBtn.setTag("true");
        selectOneBtn.setText(R.string.backup_select_one);
        selectOneBtn.setAlpha(0.1f);
        selectOneBtn.setEnabled(false);

        for (AppInfoItem appInfo : backupAdapter.appInfoSelected) {
            appInfo.mAppprogress = 0;
        }
        backupManager.backup(backupAdapter.appInfoSelected, this);
        backupAdapter.appInfoSelected.clear();
        selectAllBtn.setTag("true");
        selectAllBtn.setText(R.string.backup_select_all);
    }

    /**
     * Called by the adapter with the number of selected apps. For 0 the backup button is dimmed
     * and disabled. If every app is selected, select-all flips to cancel-all with tag "false".
     * Otherwise, e.g. 3 of 5, the tag becomes "true" and the backup button shows 3.
     */
    @Override
    public void onButtonRefresh(final int appCount) {
        if (appCount == 0) {
            selectOneBtn.setText(R.string.backup_select_one);
            selectOneBtn.setAlpha(0.1f);
            selectOneBtn.setEnabled(false);
        } else {
            if (appCount == appInfoItems.size()) {
                selectAllBtn.setTag("false");
                selectAllBtn.setText(R.string.backup_cancel_all);
            } else {
                selectAllBtn.setTag("true");
                selectAllBtn.setText(R.string.backup_select_all);
            }
            selectOneBtn.setText(String.format(getString(R.string.backup_select_one1), appCount));
            selectOneBtn.setAlpha(1.0f);
            selectOneBtn.setEnabled(true);
        }
    }

    @Override
    public void onUploadRefresh(final int position, final AppInfoItem appInfoItem, final IBackup mIBackup) {
        // Only the app whose package name matches the reported item takes its progress; all others
        // are reset to 0, and a null item resets all, so at most one row shows progress.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppInfoItem appInfo : appInfoItems) {
                    if (appInfoItem == null || !appInfo.mPackageName.equals(appInfoItem.mPackageName)) {
                        appInfo.mAppprogress = 0;
                    } else {
                        appInfo.mAppprogress = appInfoItem.mAppprogress;
                    }

                }
                backupAdapter.update(appInfoItems);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static only if it still points here, so destroying an older instance doesn't
        // drop a newer resumed one.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Each app with status 3 gets progress -2 and status 1, and its BackupTable row is replaced by
     * a delete followed by an insert of the updated item.
     */
    public void noNetWork() {
        for (AppInfoItem appInfo : appInfoItems) {
            if (appInfo.status == 3) {
                appInfo.mAppprogress = -2;
                BackupTable.delete(appInfo.mPackageName);
                appInfo.status = 1;
                BackupTable.insert(appInfo);
            }
        }
        backupAdapter.notifyDataSetChanged();
    }
}
