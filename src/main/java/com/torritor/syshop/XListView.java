/*
 * A ListView with a text header whose height follows a downward drag, and a footer that starts a
 * load when tapped or when the list is dragged up at its end. onTouchEvent tracks the finger and
 * resizes the header. On release it decides whether to call onRefresh or onLoadMore on the
 * listener. The mPullRefreshing and mPullLoading flags block repeat requests until the owner calls
 * stopRefresh or stopLoadMore.
 */
package com.torritor.syshop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新, 上拉或点击底部加载更多的列表. 位置0是头部, 最后一项是底部.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private TextView mHeaderView;
	/**
	 * Threshold of 60dp in pixels: releasing above it starts a refresh, and the header rests at
	 * this height while refreshing.
	 */
	private int mHeaderHeight;
	private String mRefreshTime = "";
	private boolean mPullRefreshing = false;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * Set by an upward move while the last adapter position (the footer) is visible; used up on
	 * release to start a load.
	 */
	private boolean mPullUp = false;
	/**
	 * -1 means there is no previous touch position; it is reset on release so the next gesture
	 * starts from its own first event.
	 */
	private float mLastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 0));
		// The header starts at height 0, is not selectable, and takes adapter position 0.
		addHeaderView(mHeaderView, null, false);

		LinearLayout footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		mFooterProgress = new ProgressBar(context);
		mFooterProgress.setVisibility(GONE);
		mFooterHint = new TextView(context);
		mFooterHint.setText("查看更多");
		footerView.addView(mFooterProgress);
		footerView.addView(mFooterHint);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);
		// Pull-load starts disabled, so the footer hint is hidden and taps do nothing until the
		// owner enables it.
		setPullLoadEnable(false);
		updateHeader(0);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterHint.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		// Does nothing unless a refresh is running; otherwise it clears the flag and collapses the
		// header to 0.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			updateHeader(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterProgress.setVisibility(GONE);
			mFooterHint.setText("查看更多");
		}
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
		// Redraws at the current height so only the time text changes.
		updateHeader(mHeaderView.getLayoutParams().height);
	}

	// 底部是否在加载中
	public boolean getProgressState() {
		return mPullLoading;
	}

	// 设置头部的可见高度, 并显示对应的提示
	private void updateHeader(int height) {
		// Negative heights from upward drags are clamped to 0. Example with mHeaderHeight 120:
		// height 130 shows the release hint, and 100 shows the pull hint. While refreshing, the
		// refreshing text wins regardless of height.
		mHeaderView.getLayoutParams().height = Math.max(height, 0);
		mHeaderView.requestLayout();
		String hint = mPullRefreshing ? "正在刷新..."
				: height > mHeaderHeight ? "松开刷新数据" : "下拉刷新";
		mHeaderView.setText(hint + "\n上次更新时间：" + mRefreshTime);
	}

	private void startLoadMore() {
		// A tap and a pull-up go through this same guard, so a second onLoadMore never fires while
		// one is running.
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			mFooterProgress.setVisibility(VISIBLE);
			mFooterHint.setText("正在加载...");
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the last position when this gesture's DOWN was not seen, so the first MOVE
		// measures 0 instead of a distance from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		int height = mHeaderView.getLayoutParams().height;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPullUp = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the finger at half speed, only while the top row is visible and
			// no refresh is running. Once the header is open it also follows upward moves.
			// Returning true keeps the list from scrolling. Example: a 100px move adds 50 to the
			// height.
			if (getFirstVisiblePosition() == 0 && !mPullRefreshing
					&& (height > 0 || deltaY > 0)) {
				updateHeader(height + (int) (deltaY / 2));
				return true;
			}
			// getCount includes header and footer, so this means the footer is on screen and the
			// finger moved up.
			if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				mPullUp = true;
			}
			break;
		// Covers UP, CANCEL and every other action.
		default:
			mLastY = -1;
			if (!mPullRefreshing && height > 0) {
				// Example with mHeaderHeight 120: release at 150 starts a refresh and the header
				// snaps to 120. Release at 100 collapses it to 0 with no callback.
				mPullRefreshing = height > mHeaderHeight;
				updateHeader(mPullRefreshing ? mHeaderHeight : 0);
				if (mPullRefreshing && mListener != null) {
					mListener.onRefresh();
				}
			} else if (mPullUp) {
				mPullUp = false;
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
