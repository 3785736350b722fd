/*
 * Builds two tab views at runtime inside the layout's tabs container and makes the activity their
 * single click listener. The listener opens the backup or restore screen depending on which tab
 * was tapped.
 */
package com.letv.superbackup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.letv.superbackup.R;

/**
 * 应用备份页：两个标签，“备份应用”打开 BackupActivity，“恢复应用”打开 RestoreActivity。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private View mBackupTab;
    private View mRestoreTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewGroup tabs = (ViewGroup) findViewById(android.R.id.tabs);
        mBackupTab = addTab(tabs, "备份应用");
        mRestoreTab = addTab(tabs, "恢复应用");
    }

    private View addTab(ViewGroup tabs, String name) {
        // Inflated with attachToRoot false and then added explicitly, so the new tab view itself
        // is returned rather than the container.
        View tab = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabs, false);
        ((TextView) tab.findViewById(R.id.tv_tab)).setText(name);
        tab.setOnClickListener(this);
        tabs.addView(tab);
        return tab;
    }

    @Override
    public void onClick(View v) {
        // Tabs are told apart by reference against the stored views.
        if (v == mBackupTab) {
            startActivity(new Intent(this, BackupActivity.class));
        } else if (v == mRestoreTab) {
            startActivity(new Intent(this, RestoreActivity.class));
        }
    }
}
