/*
 * Binds a list of AppInfoItem entries to backup rows, each showing an icon, the name with version,
 * and a state read from BackupTable on every bind rather than from the item held in the list. A
 * separate appInfoSelected list records which items the user has ticked. selectALL, selectNone and
 * the per-row click listener change that list, report the new count through
 * OnButtonRefreshListener, then call notifyDataSetChanged so getView repaints each tick icon
 * through formatSelectBtn. update swaps the backing list without touching the selection.
 */
package com.letv.superbackup.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.superbackup.R;
import com.letv.superbackup.appinfo.AppInfoItem;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.interfaces.OnButtonRefreshListener;
import com.letv.superbackup.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class BackupAdapter extends BaseAdapter {

    private Context context;

    /**
     * Backing rows; may be null, in which case getCount reports 0 and getItem returns null.
     */
    private List<AppInfoItem> list;
    /**
     * Items the user ticked, matched against list entries with contains and remove, so membership
     * depends on AppInfoItem equality; it is public, so other classes can read or change it
     * directly.
     */
    public List<AppInfoItem> appInfoSelected;

    /**
     * Told the new selection size after every selection change; it is called without a null check,
     * so the constructor must receive a listener.
     */
    private OnButtonRefreshListener onButtonRefreshListener;

    public BackupAdapter(Context context, List<AppInfoItem> list, OnButtonRefreshListener onButtonRefreshListener) {
        this.context = context;
        this.list = list;
        this.onButtonRefreshListener = onButtonRefreshListener;
        appInfoSelected = new ArrayList<AppInfoItem>();
    }

    /**
     * Replaces the rows and redraws; appInfoSelected is kept, so items ticked before the swap stay
     * selected and still count even if they are absent from the new list.
     */
    public void update(List<AppInfoItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an id names a different item after update reorders or
        // replaces the list.
        return position;
    }

    public void selectALL() {
        // Copies every current row into the selection; with a null list the selection is left as
        // it was, and the count reported below reflects that unchanged size.
        if (list != null && appInfoSelected != null) {
            appInfoSelected.clear();
            appInfoSelected.addAll(list);
        }
        onButtonRefreshListener.onButtonRefresh(appInfoSelected.size());
        notifyDataSetChanged();
    }

    public void selectNone() {
        if (appInfoSelected != null) {
            appInfoSelected.clear();
        }
        onButtonRefreshListener.onButtonRefresh(0);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Recycled rows carry their ViewHolder as a tag, set when first inflated below, so the
        // findViewById lookups run once per row view.
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_backup, null);
            viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
            viewHolder.appProgressBar = (ProgressBar) convertView.findViewById(R.id.app_progressbar);
            viewHolder.appState = (TextView) convertView.findViewById(R.id.app_state);
            viewHolder.uploadButton = (ImageView) convertView.findViewById(R.id.uploadButton);
            viewHolder.appLogo = (ImageView) convertView.findViewById(R.id.app_logo);
            convertView.setTag(viewHolder);
        }
        AppInfoItem appInfo = list.get(position);
        int mAppprogress = appInfo.mAppprogress;
        viewHolder.appLogo.setBackgroundDrawable(appInfo.mAppIcon);
        // The shown state comes from the stored record for this app, not from appInfo. Status 0
        // shows only the name and tick button, 2 and -1 add the stored date as a second line, 1
        // shows the failure text, and 3 shows progress. Any other value sets no visibility, so the
        // row keeps whatever a recycled view last showed.
        AppInfoItem appInfoItem = BackupTable.queryApp(appInfo);
        if (appInfoItem.status == 0) {// 未上传
            viewHolder.appName.setText(appInfoItem.mAppName + "  V" + Tools.getApkVersionName(appInfoItem.mVersionName));
            viewHolder.appState.setVisibility(View.GONE);
            viewHolder.appProgressBar.setVisibility(View.GONE);
            viewHolder.uploadButton.setVisibility(View.VISIBLE);
        } else if (appInfoItem.status == 2) {// 上传成功
            viewHolder.uploadButton.setTag("1");
            // Writes the stored date plus a backed-up suffix into the list item, and that value
            // becomes the second HTML line below.
            appInfo.mAppDate = appInfoItem.mAppDate + "已备份";
            StringBuilder sb = new StringBuilder();
            // Html.fromHtml renders two font-coloured lines split by a br tag; name and version
            // come from appInfo here, while the other branches read them from the table record.
            sb.append("<font color='#9faeba'>").append(appInfo.mAppName).append("  V")
                    .append(Tools.getApkVersionName(appInfo.mVersionName)).append("</font>")
                    .append("<br><font color= '#4fc0ef'>").append(appInfo.mAppDate).append("</font>");
            viewHolder.appName.setText(Html.fromHtml(sb.toString()));

            viewHolder.appState.setVisibility(View.GONE);
            viewHolder.appProgressBar.setVisibility(View.GONE);
            viewHolder.uploadButton.setVisibility(View.VISIBLE);
        } else if (appInfoItem.status == -1) {
            StringBuilder sb = new StringBuilder();
            sb.append("<font color='#9faeba'>").append(appInfoItem.mAppName).append("  V")
                    .append(Tools.getApkVersionName(appInfoItem.mVersionName)).append("</font>")
                    .append("<br><font color= '#4fc0ef'>").append(appInfoItem.mAppDate).append("</font>");
            viewHolder.appName.setText(Html.fromHtml(sb.toString()));
            viewHolder.appState.setVisibility(View.GONE);
            viewHolder.appProgressBar.setVisibility(View.GONE);
            viewHolder.uploadButton.setVisibility(View.VISIBLE);
        } else if (appInfoItem.status == 1) {// 上传失败
            StringBuilder sb = new StringBuilder();
            sb.append("<font color='#9faeba'>").append(appInfoItem.mAppName).append("  V")
                    .append(Tools.getApkVersionName(appInfoItem.mVersionName)).append("</font>");
            viewHolder.appName.setText(Html.fromHtml(sb.toString()));
            viewHolder.appState.setTextColor(context.getResources().getColor(R.color.lecloud_9faeba));
            viewHolder.appState.setText("失败");
            viewHolder.appProgressBar.setProgress(0);
            viewHolder.appState.setVisibility(View.VISIBLE);
            viewHolder.appProgressBar.setVisibility(View.GONE);
            viewHolder.uploadButton.setVisibility(View.VISIBLE);
        } else if (appInfoItem.status == 3) {// 上传中
            StringBuilder sb = new StringBuilder();
            sb.append("<font color='#9faeba'>").append(appInfoItem.mAppName).append("  V")
                    .append(Tools.getApkVersionName(appInfoItem.mVersionName)).append("</font>");
            viewHolder.appName.setText(Html.fromHtml(sb.toString()));
            viewHolder.appState.setTextColor(context.getResources().getColor(R.color.lecloud_4fc0ef));
            // A progress of -1 is shown as 0, so the label reads 0% and the bar starts empty; a
            // progress of 37 shows 37% and a bar at 37.
            if (mAppprogress == -1) {
                mAppprogress = 0;
            }
            viewHolder.appState.setText(mAppprogress + "%");
            viewHolder.appProgressBar.setVisibility(View.VISIBLE);
            viewHolder.appProgressBar.setProgress(mAppprogress);
            viewHolder.appState.setVisibility(View.VISIBLE);
            // The tick button is hidden while uploading, so the row cannot be toggled in this
            // state.
            viewHolder.uploadButton.setVisibility(View.GONE);
        }
        // The tick icon is set after the state branches so every state shows the current
        // selection. A new listener captures this row's item, so a recycled view toggles the item
        // it now shows, not one it showed before.
        formatSelectBtn(appInfo, viewHolder);
        viewHolder.uploadButton.setOnClickListener(new OnUploadClickListener(appInfo));
        return convertView;
    }

    /**
     * Chooses the ticked or unticked drawable by whether appInfo is in appInfoSelected.
     */
    private void formatSelectBtn(AppInfoItem appInfo, ViewHolder viewHolder) {
        if (appInfoSelected.contains(appInfo)) {
            viewHolder.uploadButton.setImageResource(R.drawable.backup_select_yes);
        } else {
            viewHolder.uploadButton.setImageResource(R.drawable.backup_select_no);
        }
    }

    private class OnUploadClickListener implements View.OnClickListener {

        AppInfoItem appInfo;

        private OnUploadClickListener(AppInfoItem appInfoItem) {
            this.appInfo = appInfoItem;
        }

        @Override
        public void onClick(View v) {

            // Toggle: a second click on the same item removes it, and the redraw below repaints
            // its icon.
            if (appInfoSelected.contains(appInfo)) {
                appInfoSelected.remove(appInfo);
            } else {
                appInfoSelected.add(appInfo);
            }
            onButtonRefreshListener.onButtonRefresh(appInfoSelected.size());
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        TextView appName;
        TextView appState;
        ProgressBar appProgressBar;
        ImageView uploadButton;
        ImageView appLogo;
    }

    /**
     * Exposes the current backing list itself, which may be null.
     */
    public List<AppInfoItem> getList() {
        return list;
    }

}
