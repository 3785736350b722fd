/*
 * Loads the user's restorable items into a pull-to-refresh list and submits the ticked ones for
 * restoring. onCreate and onRefresh ask RestClient for page 1 and onLoadMore for the next page,
 * each for up to 200 items, and pass a ResponseHandler. The handler replaces or extends mData,
 * lets RestoreMetaDataParser fill it and hands it to the adapter. It then compares the server
 * total with the adapter's row count to decide whether load-more stays on. The adapter reports
 * selection changes through selectCount, which restyles the restore and select-all buttons. The
 * restore button checks the network, asks for confirmation on mobile data, checks free storage and
 * hands the selected items to RestoreManager.
 */
package com.letv.superbackup.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.letv.superbackup.R;
import com.letv.superbackup.RestoreManager;
import com.letv.superbackup.adapter.RestoreAdapter;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.model.RestoreMetaData;
import com.letv.superbackup.model.RestoreMetaDataParser;
import com.letv.superbackup.protocol.RestClient;
import com.letv.superbackup.utils.IRefresh;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.Tools;
import com.letv.superbackup.utils.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class RestoreActivity extends BaseActivity implements View.OnClickListener,
		RestoreAdapter.OnSelectListener, IRefresh, XListView.IXListViewListener {

	private List<RestoreMetaData> mData;// 主界面显示的的数据
	private Button selectAllBtn;// “取消全选按钮”
	private Button restoreBtn;// “恢复按钮”

	private XListView mListView;
	private RestoreAdapter mRestoreAdapter;
	/**
	 * Current page number: set to 1 by a fresh load, raised by onLoadMore before its request, and
	 * lowered again by a failed load-more.
	 */
	private int page;
	private View emptyView;// 无数据时显示的view
	private View bottomButton;// 底部按钮

	/**
	 * Server total from the last successful response; it keeps its old value when a response has a
	 * non-zero errorCode or no data object.
	 */
	private int count;// 网盘返回数据总数

	/**
	 * Set on each onResume so other classes can reach the visible activity.
	 */
	public static RestoreActivity instance;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retore);

		bottomButton = this.findViewById(R.id.bottom_button);
		mListView = (XListView) findViewById(R.id.store_list);
		emptyView = this.findViewById(R.id.emptyView);
		selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
		restoreBtn = (Button) findViewById(R.id.retorebtn);

		selectAllBtn.setOnClickListener(this);
		restoreBtn.setOnClickListener(this);

		mData = new ArrayList<RestoreMetaData>();

		// 控制列表
		mRestoreAdapter = new RestoreAdapter(this, mData, this);
		mListView.setAdapter(mRestoreAdapter);
		mListView.setXListViewListener(this);
		LoginUtils.getInstance().getSSoTk();

		Map<String, String> params = new HashMap<String, String>();

		page = 1;
		params.put("page", page + "");
		params.put("limit", "200");
		params.put("paging", "1");
		// Load-more stays off until a response shows that the server total exceeds the loaded
		// rows.
		mListView.setPullLoadEnable(false);

		// 联网请求数据
		showProgressBar();
		RestClient.getRestoreListData(this, params, new ResponseHandler(false));
		// Runs right after the request is queued, so any header or footer indicator stops at once;
		// the response handler calls it again when the reply arrives.
		onLoadOver();
	}

	protected void onResume() {
		super.onResume();
		mRestoreAdapter.notifyDataSetChanged();
		instance = this;
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.selectAllBtn:
			// One button toggles: it clears the selection when every row is ticked, otherwise it
			// ticks them all.
			if (mRestoreAdapter.isSelectAll()) {// 如果全部都已选中，则执行全不选中操作
				mRestoreAdapter.selectNone();
			} else {
				// 选择全选
				mRestoreAdapter.selectALL();
			}
			break;
		case R.id.retorebtn:
			if (checkNetWork()) {

				// On mobile data the restore waits for the dialog's confirmation; on other
				// networks it goes straight to the storage check.
				if (Tools.isMobileNetwork(this)) {// 判断是否是2/3/4G网络
					showDialog();
				} else {
					if (Tools.getSDFreeSize() == 0) {// 判断存储空间是否足够
						Toast.makeText(this, "存储空间不足，请清理后重试", Toast.LENGTH_LONG).show();
					} else {
						RestoreManager.getInstance().submitRestoreService(RestoreManager.RESTORE_HYBRID,
								mRestoreAdapter.getSelectItems(), this, this);
					}

				}

			}

			break;

		default:
			break;
		}

	}

	/**
	 * 恢复提示框
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("非wifi状态下是否继续进行操作");
		builder.setTitle(R.string.backup_tips);
		builder.setPositiveButton(R.string.backup_continue,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirmation path repeats the storage check that onClick does for
						// non-mobile networks.
						if (Tools.getSDFreeSize() == 0) {// 判断存储空间是否足够
							Toast.makeText(RestoreActivity.this, "存储空间不足，请清理后重试",
									Toast.LENGTH_LONG).show();
						} else {
							RestoreManager.getInstance().submitRestoreService(
									RestoreManager.RESTORE_HYBRID, mRestoreAdapter.getSelectItems(),
									RestoreActivity.this, RestoreActivity.this);
						}

						// The dialog closes whether the restore was submitted or refused for lack
						// of space.
						dialog.dismiss();

					}
				});

		builder.setNegativeButton(R.string.backup_cancel,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();

	}

	@Override
	public void selectCount(int count) {

		formatButton(count);

	}

	/**
	 * 改变down op 按钮样式
	 */
	private void formatButton(int count) {
		// For example, 3 ticked rows give full opacity and the label "恢复(3)", while 0 fades the
		// button to 0.1 alpha with the plain label.
		if (count > 0) {

			restoreBtn.setAlpha(1f);
			restoreBtn.setText("恢复(" + count + ")");
		} else {

			restoreBtn.setAlpha(0.1f);
			restoreBtn.setText("恢复");

		}
		// The select-all label follows the adapter's state, not the count passed in.
		if (mRestoreAdapter.isSelectAll()) {// 如果全部都已选中，则显示取消全选

			selectAllBtn.setText("取消全选");

		} else {

			selectAllBtn.setText("全选");

		}

	}

	@Override
	public void refreshNew() {
		// Empties the adapter's selection so a later getSelectItems returns nothing, then resets
		// the buttons to the zero-count style.
		mRestoreAdapter.getSelectItems().clear();
		formatButton(0);
		mRestoreAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	class ResponseHandler extends JsonHttpResponseHandler {
		private boolean isLoadMore;

		public ResponseHandler(boolean isLoadMore) {
			this.isLoadMore = isLoadMore;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {

			try {

				hideProgressBar();
				onLoadOver();
				// A load-more appends to the rows already shown; a fresh load starts from an empty
				// list.
				if (!isLoadMore) {
					mData.clear();
				}
				// optInt gives 0 when the key is missing, so a reply without errorCode is parsed
				// as a success.
				int errorCode = response.optInt("errorCode");
				if (errorCode == 0) {
					JSONObject dataAll = response.optJSONObject("data");
					if(dataAll != null){
						count = dataAll.optInt("total");// 总数
					}
					
					// parse
					RestoreMetaDataParser.getInstance().parse(response, mData);
				}

				// 更新界面
				mRestoreAdapter.update(mData);
				mListView.setPullRefreshEnable(true);
				// For example, a total of 450 with 200 rows loaded keeps load-more on; once 450
				// rows are in, it is switched off.
				if (count > mRestoreAdapter.getCount()) {
					// 还未加载完全
					mListView.setPullLoadEnable(true);
				} else {
					// 已经加载完成
					mListView.setPullLoadEnable(false);
				}

				if (mRestoreAdapter.getCount() == 0) {
					// 没有数据
					showEmptyView();

				} else {

					hideEmptyView();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * On failure the current data stays, and the empty view is hidden even when the list is
		 * empty. A failed load-more gives its page back, so the next one asks for it again.
		 */
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			if (isLoadMore) {
				page--;
			}
			hideProgressBar();
			onLoadOver();
			hideEmptyView();

		}
	}

	/**
	 * Stops both the pull-down and the load-more indicators and stamps the current time, formatted
	 * by Tools, as the last refresh time.
	 */
	private void onLoadOver() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(Tools.formatDateString(this,
				System.currentTimeMillis()));
	}

	@Override
	public void onRefresh() {
		// 联网请求数据

		if (!checkNetWork()) {
			// 如果未联网
			onLoadOver();
			return;
		}
		// The rows are about to be replaced, so the old selection is dropped first.
		mRestoreAdapter.getSelectItems().clear();
		Map<String, String> params = new HashMap<String, String>();

		page = 1;
		params.put("page", page + "");
		params.put("limit", "200");
		params.put("paging", "1");

		RestClient.getRestoreListData(this, params, new ResponseHandler(false));
	}

	@Override
	public void onLoadMore() {
		// 联网请求数据
		Map<String, String> params = new HashMap<String, String>();
		// The page is raised before the request so the parameters ask for the next page; onFailure
		// lowers it again.
		page++;
		params.put("page", page + "");
		params.put("limit", "200");
		params.put("paging", "1");

		RestClient.getRestoreListData(this, params, new ResponseHandler(true));
	}

	public void noNetWork() {
		// Writes download_error through RetoreTable, then redraws so the rows show it.
		RetoreTable.updateStatus(RestoreAdapter.download_error);
		mRestoreAdapter.notifyDataSetChanged();
	}

	private void showEmptyView() {
		// The list stays visible beside the empty view, but the bottom buttons and load-more are
		// hidden.
		mListView.setPullLoadEnable(false);
		bottomButton.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.VISIBLE);
	}

	private void hideEmptyView() {

		bottomButton.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
	}

}
