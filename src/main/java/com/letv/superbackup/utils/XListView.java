/*
 * Adds a pull-down header and a load-more footer to ListView, each with its own small state.
 * onTouchEvent grows the header content by the finger's travel divided by 1.8 and marks it ready
 * once it is taller than its natural height. On release, the header either holds at full height
 * and calls onRefresh, or collapses. Loading more is triggered by a footer click or by scrolling
 * to rest on the last row, and mPullLoading blocks repeats. The caller must call stopRefresh or
 * stopLoadMore when loading ends, or the header or footer stays in its loading state.
 */
package com.letv.superbackup.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.letv.superbackup.R;

/**
 * 下拉刷新、上拉加载更多的 ListView。
 * 头部随下拉距离显示"下拉刷新"/"松开刷新"，松开后"正在加载"并回调 onRefresh；
 * 底部"查看更多"可点击，或滚动到底部时回调 onLoadMore。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉距离的阻尼 */
	private static final float OFFSET_RADIO = 1.8f;

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private IXListViewListener mListViewListener;
	/**
	 * -1 means no earlier touch position is known for the current gesture.
	 */
	private float mLastY = -1;

	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mHeaderArrow;
	private View mHeaderProgress;
	/**
	 * Natural height of the header content, which is also the height held while refreshing.
	 */
	private int mHeaderHeight;
	private int mHeaderState = STATE_NORMAL;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from release until stopRefresh; while true, dragging does not resize the header.
	 */
	private boolean mPullRefreshing = false;

	private View mFooterContent;
	private TextView mFooterHint;
	private View mFooterProgress;
	/**
	 * The footer starts hidden and disabled until the caller enables it.
	 */
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The list is passed as parent only so the layout params are resolved; the header is
		// attached later by addHeaderView.
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// 头部内容原本的高度即刷新时显示的高度，平时收起为 0
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		// A height of wrap_content or match_parent is negative, so the content is measured to get
		// a real height.
		if (mHeaderHeight <= 0) {
			mHeaderContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderHeight = mHeaderContent.getMeasuredHeight();
		}
		// The header starts collapsed, so the list looks normal until the user pulls.
		setHeaderVisibleHeight(0);
		setHeaderState(STATE_NORMAL);
		// Passing false for isSelectable keeps the header out of item clicks; the footer is added
		// the same way.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// This hides the footer until setPullLoadEnable(true) is called.
		setPullLoadEnable(false);

		// The list is its own scroll listener; because a ListView keeps only one, calling
		// setOnScrollListener on this view would replace it and stop scroll-triggered loading.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling clears a load still pending, so the footer shows its normal hint again.
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		// Calls made when no refresh is running are ignored.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			setHeaderVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void startLoadMore() {
		// Disabled loading or an unfinished load returns early, so onLoadMore is never called
		// twice before stopLoadMore.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// Negative heights from upward drags are clamped to 0.
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		// The arrow flips 180 degrees in the ready state and is hidden while loading.
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		if (state == STATE_READY) {
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
		} else if (state == STATE_LOADING) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		}
	}

	private void setFooterState(int state) {
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		mFooterHint.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
		// The hint text never changes; during loading the hint is hidden and the progress view
		// shows instead.
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// If no DOWN was seen, this first MOVE only records the position, giving a delta of 0.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Resizes only at the top of the list, and only while pulling down or with the header
			// already open; upward moves then shrink the header.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 下拉：头部随手指拉开
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				// With a natural height of 60, a 90 px pull adds 90/1.8 = 50, still normal; a
				// further 36 px adds 20, giving 70 and the ready state.
				int state = getHeaderVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL;
				if (state != mHeaderState) {
					setHeaderState(state);
				}
				// Keeps the list pinned at the top while the header grows.
				setSelection(0);
			}
			break;
		// Covers UP, CANCEL and every other action, and ends the gesture by resetting mLastY.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > 0) {
				// Taller than the natural height means release to refresh; otherwise the partly
				// pulled header collapses.
				if (getHeaderVisibleHeight() > mHeaderHeight) {
					// 松开刷新
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					setHeaderVisibleHeight(mHeaderHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			break;
		}
		// Events are always passed on, so normal scrolling still works alongside the pull
		// handling.
		return super.onTouchEvent(ev);
	}

	/**
	 * getCount includes the header and footer, so with 10 items the count is 12 and the footer
	 * sits at position 11; scrolling comes to rest on it and triggers loading.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动停在最后一项时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
