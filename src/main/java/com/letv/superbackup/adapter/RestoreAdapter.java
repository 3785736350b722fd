/*
 * Binds RestoreMetaData entries to restore rows, each showing an icon loaded through Universal
 * Image Loader, the name with version, the last time, and a state taken from two sources: whether
 * the package is installed on the device and the status stored in RetoreTable. mSelected holds the
 * ticked items. selectALL, selectNone, update and the row click listener report its size through
 * an optional OnSelectListener and then redraw, and getView repaints each tick through
 * formatSelectBtn. The constants are the status values getView compares with the table result.
 */
package com.letv.superbackup.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.superbackup.R;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.model.RestoreMetaData;
import com.letv.superbackup.utils.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RestoreAdapter extends BaseAdapter {

	/**
	 * Status codes compared with the first value from RetoreTable.queryStatus; getView also copies
	 * that number into each item's status field.
	 */
	public static final int none = 0;
	public static final int download_start = 1;// 进度框
	public static final int download_end = 2;
	public static final int download_error = 3;// 显示失败
	public static final int installed = 4;
	public static final int uninstalled = 5;

	private Context context;

	private List<RestoreMetaData> list;
	/**
	 * Ticked items, matched by contains and remove, so membership rests on RestoreMetaData
	 * equality; getSelectItems returns this same list, so callers see later changes.
	 */
	private List<RestoreMetaData> mSelected = null;
	/**
	 * May be null; every method here checks it before reporting counts.
	 */
	private OnSelectListener mOnSelectListener;

	private DisplayImageOptions options;

	public RestoreAdapter(Context context, List<RestoreMetaData> list, OnSelectListener mOnSelectListener) {
		this.context = context;
		this.list = list;
		this.mSelected = new ArrayList<RestoreMetaData>();
		this.mOnSelectListener = mOnSelectListener;
		// The default icon covers loading, an empty URI and a failed load, and images are cached
		// in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon).showImageOnFail(R.drawable.default_icon)
				.cacheInMemory(true).cacheOnDisk(true).build();

	}

	public List<RestoreMetaData> getSelectItems() {
		return mSelected;
	}

	public void selectALL() {
		if (this.list != null && mSelected != null) {
			mSelected.clear();
			mSelected.addAll(list);
		}
		if(mOnSelectListener != null) {
			mOnSelectListener.selectCount(mSelected.size());
		}
		notifyDataSetChanged();
	}

	/**
	 * 判断是否全选
	 * 
	 * @return
	 */
	public boolean isSelectAll() {
		// Compares sizes only: a null list gives false, and an empty list with nothing selected
		// gives true.
		boolean flag = false;
		if (list != null && mSelected != null) {
			if (list.size() == mSelected.size()) {
				flag = true;
			} else {
				flag = false;
			}
		}
		return flag;
	}

	public void selectNone() {
		if (mSelected != null) {
			mSelected.clear();
		}
		if(mOnSelectListener != null) {
			mOnSelectListener.selectCount(mSelected.size());
		}
		notifyDataSetChanged();
	}

	/***
	 * 数据刷新
	 * 
	 * @param list
	 */
	public void update(List<RestoreMetaData> list) {
		// Keeps the current selection and reports its size again, since entries ticked before the
		// swap still count.
		this.list = list;
		if(mOnSelectListener != null) {
			mOnSelectListener.selectCount(mSelected.size());
		}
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
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RestoreMetaData appInfo = list.get(position);
		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.retore_list_item, null);
			viewHolder.appLogo = (ImageView) convertView.findViewById(R.id.icon_img);
			viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.utime_txt);
			viewHolder.appState = (TextView) convertView.findViewById(R.id.status_txt);
			viewHolder.lastButton = (ImageView) convertView.findViewById(R.id.last_btn);
			viewHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.restore_progress);
			convertView.setTag(viewHolder);
		}

		String appV = appInfo.apkVersion;
		String appVersion = null;
		int mAppCode = 0;
		// apkVersion may carry a version code after '&'; for example "2.1&15" gives appVersion
		// "2.1" and mAppCode 15. Without '&', the whole string is the version and the code stays
		// 0. A non-numeric part after '&' makes parseInt throw.
		if (appV.contains("&")) {
			appVersion = appInfo.apkVersion.substring(0, appInfo.apkVersion.indexOf("&"));
			mAppCode = Integer.parseInt(appV.substring(appV.indexOf("&") + 1, appV.length()));
		} else {
			appVersion = appV;
		}

		// The version is appended to the name with no separator.
		viewHolder.appName.setText(appInfo.apkName + appVersion);
		String packageName = appInfo.packageName;
		ImageLoader.getInstance().displayImage(appInfo.icon, viewHolder.appLogo, options);
		Log.e("===================","==========="+appInfo.icon);
		// The installation check takes both the package name and the parsed version code.
		boolean isInstall = Tools.isInstall(context, packageName, mAppCode);
		// queryStatus returns status then time; a time of 0 hides the time line, and any other
		// value is formatted for display.
		long []data = RetoreTable.queryStatus(packageName);
		long status = data[0];
		long time = data[1];
		if(time == 0) {
			viewHolder.timeText.setVisibility(View.GONE);
		} else {
			viewHolder.timeText.setVisibility(View.VISIBLE);
			viewHolder.timeText.setText(Tools.formatDateString(context,time));
		}
		// Stores the status used for this row into the item itself.
		appInfo.status = (int) status;
		// When the package is installed, all six status codes give the same installed text. When
		// it is not, none, installed and uninstalled show only the tick, download_start shows text
		// and progress bar and hides the tick, and download_end or download_error show the failure
		// text. A status outside 0 to 5 matches no branch and leaves the recycled views unchanged.
		if (isInstall && status == none) {// 已安装
			formatStatus(viewHolder, "已经安装");
		} else if (isInstall && status == download_start) {
			formatStatus(viewHolder, "已经安装");
		} else if (isInstall && status == download_error) {
			formatStatus(viewHolder, "已经安装");
		} else if (isInstall && status == installed) {
			formatStatus(viewHolder, "已经安装");
		} else if (isInstall && status == download_end) {
			formatStatus(viewHolder, "已经安装");
		} else if (isInstall && status == uninstalled) {
			formatStatus(viewHolder, "已经安装");
		} else if(!isInstall && status == none) {
			viewHolder.appState.setText("");
			viewHolder.appState.setVisibility(View.GONE);
			viewHolder.lastButton.setVisibility(View.VISIBLE);
			viewHolder.mProgressBar.setVisibility(View.GONE);
		} else if(!isInstall && status == download_start) {// 正在恢复
			viewHolder.appState.setText("正在恢复");
			viewHolder.appState.setVisibility(View.VISIBLE);
			viewHolder.lastButton.setVisibility(View.GONE);
			viewHolder.mProgressBar.setVisibility(View.VISIBLE);
		} else if(!isInstall && status == download_end) {
			formatStatus(viewHolder, "恢复失败");
		} else if(!isInstall && status == download_error) {// 恢复失败
			formatStatus(viewHolder, "恢复失败");
		} else if(!isInstall && status == installed) { // 装过但已被卸载，可再恢复
			viewHolder.appState.setText("");
			viewHolder.appState.setVisibility(View.GONE);
			viewHolder.lastButton.setVisibility(View.VISIBLE);
			viewHolder.mProgressBar.setVisibility(View.GONE);
		} else if(!isInstall && status == uninstalled) {
			viewHolder.appState.setText("");
			viewHolder.appState.setVisibility(View.GONE);
			viewHolder.lastButton.setVisibility(View.VISIBLE);
			viewHolder.mProgressBar.setVisibility(View.GONE);
		}
		// The tick icon and a fresh click listener bound to this row's item are set last, so a
		// recycled view toggles the item it now shows.
		formatSelectBtn(appInfo, viewHolder);
		viewHolder.lastButton.setOnClickListener(new LastOnClickListener(appInfo));
		return convertView;
	}

	private void formatSelectBtn(RestoreMetaData appInfo, ViewHolder viewHolder) {
		if (mSelected.contains(appInfo)) {
			viewHolder.lastButton.setImageResource(R.drawable.backup_select_yes);
		} else {
			viewHolder.lastButton.setImageResource(R.drawable.backup_select_no);
		}
	}

	/**
	 * Shared layout for the text states: text shown, tick shown, progress bar hidden.
	 */
	private void formatStatus(ViewHolder viewHolder, String txt) {
		viewHolder.appState.setText(txt);
		viewHolder.appState.setVisibility(View.VISIBLE);
		viewHolder.lastButton.setVisibility(View.VISIBLE);
		viewHolder.mProgressBar.setVisibility(View.GONE);
	}
	
	class ViewHolder {
		TextView appName;
		TextView appState;
		ImageView lastButton;
		ImageView appLogo;
		ProgressBar mProgressBar;
		TextView timeText;
	}

	public class LastOnClickListener implements View.OnClickListener {

		/** 记录数据 */
		private RestoreMetaData appInfo;

		public LastOnClickListener(RestoreMetaData appInfo) {
			this.appInfo = appInfo;
		}

		@Override
		public void onClick(View v) {
			// Toggle: clicking a ticked item removes it, and the redraw repaints its icon through
			// formatSelectBtn.
			if (mSelected.contains(appInfo)) {
				mSelected.remove(appInfo);
			} else {
				mSelected.add(appInfo);
			}
			if(mOnSelectListener != null) {
				mOnSelectListener.selectCount(mSelected.size());
			}
			notifyDataSetChanged();

		}
	}

	/**
	 * Receives the selection size after every change, including 0 after selectNone and the
	 * unchanged size after update.
	 */
	public interface OnSelectListener {
		public void selectCount(int count);
	}

}
