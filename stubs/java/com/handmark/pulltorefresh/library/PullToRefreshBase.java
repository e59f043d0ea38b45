/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Android-PullToRefresh, which no
 * registry serves as a jar or aar): the members the project calls. A vertical layout holding a
 * header (state label, last-updated label, spinner) above the refreshable view. Pulling down while
 * the view is scrolled to its top shows the header; releasing past the header's height starts a
 * refresh and calls the OnRefreshListener. setRefreshing() only shows the refreshing state, as in the
 * library; onRefreshComplete() hides it again.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	static final int PULL_TO_REFRESH = 0, RELEASE_TO_REFRESH = 1, REFRESHING = 2;

	private final T mRefreshableView;
	private final LinearLayout mHeader;
	private final TextView mHeaderText;
	private final TextView mSubHeaderText;
	private final ProgressBar mProgress;
	private final int mTouchSlop;
	private final int mRefreshHeight;
	private CharSequence mPullLabel = "Pull to refresh...";
	private CharSequence mReleaseLabel = "Release to refresh...";
	private CharSequence mRefreshingLabel = "Loading...";
	private OnRefreshListener<T> mOnRefreshListener;
	private int mState = PULL_TO_REFRESH;
	private float mInitialY;
	private boolean mBeingDragged;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		// Styled attributes in attrs go only to LinearLayout and createRefreshableView in this
		// stub; the library also reads its own pull-to-refresh attributes, such as the mode and
		// header styling, from them.
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

		mHeader = new LinearLayout(context);
		mHeader.setOrientation(HORIZONTAL);
		mHeader.setGravity(Gravity.CENTER);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setVisibility(View.GONE);
		mHeader.addView(mProgress);
		LinearLayout labels = new LinearLayout(context);
		labels.setOrientation(VERTICAL);
		labels.setGravity(Gravity.CENTER_HORIZONTAL);
		mHeaderText = new TextView(context);
		mSubHeaderText = new TextView(context);
		mSubHeaderText.setVisibility(View.GONE);
		labels.addView(mHeaderText);
		labels.addView(mSubHeaderText);
		mHeader.addView(labels);
		mHeader.setVisibility(View.GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mRefreshHeight));

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		setState(PULL_TO_REFRESH);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when a pull down should move the header rather than scroll the view. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return mState == REFRESHING;
	}

	/** Shows the refreshing state; the listener is not called. */
	public final void setRefreshing() {
		setState(REFRESHING);
	}

	public final void onRefreshComplete() {
		// The header disappears at once here, whereas the library scrolls it back out of view with
		// an animation.
		setState(PULL_TO_REFRESH);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mSubHeaderText.setText(label);
		mSubHeaderText.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setPullLabel(CharSequence label) {
		mPullLabel = label;
		if (mState == PULL_TO_REFRESH)
			mHeaderText.setText(label);
	}

	public void setReleaseLabel(CharSequence label) {
		mReleaseLabel = label;
		if (mState == RELEASE_TO_REFRESH)
			mHeaderText.setText(label);
	}

	public void setRefreshingLabel(CharSequence label) {
		mRefreshingLabel = label;
		if (mState == REFRESHING)
			mHeaderText.setText(label);
	}

	private void setState(int state) {
		mState = state;
		mHeaderText.setText(state == REFRESHING ? mRefreshingLabel : state == RELEASE_TO_REFRESH ? mReleaseLabel : mPullLabel);
		mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == REFRESHING) {
			showHeader(mRefreshHeight);
		} else if (!mBeingDragged) {
			mHeader.setVisibility(View.GONE);
		}
	}

	private void showHeader(int height) {
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		lp.height = Math.max(1, height);
		mHeader.setLayoutParams(lp);
		mHeader.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mState == REFRESHING)
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = event.getY();
				mBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mBeingDragged && event.getY() - mInitialY > mTouchSlop && isReadyForPull())
					mBeingDragged = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mBeingDragged = false;
				break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mState == REFRESHING)
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = event.getY();
				return isReadyForPull();
			case MotionEvent.ACTION_MOVE:
				if (!mBeingDragged && event.getY() - mInitialY > mTouchSlop && isReadyForPull())
					mBeingDragged = true;
				if (mBeingDragged) {
					// the header follows the finger at half its speed
					int pulled = (int) Math.max(0, (event.getY() - mInitialY) / 2);
					showHeader(pulled);
					int state = pulled >= mRefreshHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					if (state != mState)
						setState(state);
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mBeingDragged)
					return false;
				mBeingDragged = false;
				if (mState == RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
					setState(REFRESHING);
					if (mOnRefreshListener != null)
						mOnRefreshListener.onRefresh(this);
				} else {
					setState(PULL_TO_REFRESH);
				}
				return true;
		}
		return false;
	}
}
