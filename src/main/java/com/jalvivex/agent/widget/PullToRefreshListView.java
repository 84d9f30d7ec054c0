package com.jalvivex.agent.widget;

import java.util.Date;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvivex.agent.R;

/**
 * ListView with a pull-to-refresh header. When the list is at its top, dragging down reveals the
 * header; dragging past the header's height and releasing starts a refresh, which calls the
 * {@link OnRefreshListener} and keeps the header open until {@link #onRefreshComplete()}.
 * <p>
 * The gesture is tracked from the touch events only; no OnScrollListener is
 * installed, so subclasses and callers keep setOnScrollListener to themselves.
 */
public class PullToRefreshListView extends ListView {

	/** Called when the user releases the header past its height. */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_PULL_TO_REFRESH = 0;
	private static final int STATE_RELEASE_TO_REFRESH = 1;
	private static final int STATE_REFRESHING = 2;

	/** Finger travel divided by this gives how far the header opens. */
	private static final float PULL_RESISTANCE = 2f;

	private View header;
	private TextView text;
	private TextView lastUpdated;
	private ImageView image;
	private ProgressBar spinner;

	private OnRefreshListener onRefreshListener;
	private boolean lockScrollWhileRefreshing;
	private int state = STATE_PULL_TO_REFRESH;
	private int headerHeight;
	private int touchSlop;

	/** Y where the pull is measured from, or -1 while the list is not at its top. */
	private float pullStartY = -1;
	/** True once the current gesture is opening the header rather than scrolling the list. */
	private boolean pulling;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = LayoutInflater.from(context).inflate(R.layout.ptr_header, this, false);
		text = (TextView) header.findViewById(R.id.ptr_id_text);
		lastUpdated = (TextView) header.findViewById(R.id.ptr_id_last_updated);
		image = (ImageView) header.findViewById(R.id.ptr_id_image);
		spinner = (ProgressBar) header.findViewById(R.id.ptr_id_spinner);

		measureHeader();
		addHeaderView(header, null, false);
		setHeaderOpening(0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** When true, touch scrolling is ignored while a refresh is running. */
	public void setLockScrollWhileRefreshing(boolean lock) {
		lockScrollWhileRefreshing = lock;
	}

	public boolean isRefreshing() {
		return state == STATE_REFRESHING;
	}

	/** Ends a refresh: collapses the header and stamps the last-updated time. */
	public void onRefreshComplete() {
		pulling = false;
		pullStartY = -1;
		setState(STATE_PULL_TO_REFRESH);
		String time = DateFormat.getTimeFormat(getContext()).format(new Date());
		lastUpdated.setText(getContext().getString(R.string.ptr_last_updated, time));
		lastUpdated.setVisibility(View.VISIBLE);
		// The new line makes the header taller, so the hiding padding must grow with it.
		measureHeader();
		setHeaderOpening(0);
	}

	/** While a locked refresh runs, the list may not take a drag over from a row either. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !(lockScrollWhileRefreshing && state == STATE_REFRESHING) && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state == STATE_REFRESHING) {
			// The header stays open on its own; only the lock decides whether the list may scroll.
			return lockScrollWhileRefreshing || super.onTouchEvent(ev);
		}
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pulling = false;
			pullStartY = isAtTop() ? y : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) {
				if (!isAtTop()) {
					pullStartY = -1;
				} else if (pullStartY < 0 || y < pullStartY) {
					// Reached the top in this gesture, or pushed up: measure from the lowest point.
					pullStartY = y;
				} else if (y - pullStartY > touchSlop) {
					pulling = true;
					pullStartY += touchSlop;
					cancelListTouch(ev);
				}
			}
			if (pulling) {
				int opening = (int) ((y - pullStartY) / PULL_RESISTANCE);
				setHeaderOpening(Math.max(opening, 0));
				setState(opening > headerHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pullStartY = -1;
			if (pulling) {
				pulling = false;
				if (state == STATE_RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					startRefresh();
				} else {
					setState(STATE_PULL_TO_REFRESH);
					setHeaderOpening(0);
				}
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** True when the first row (the header) is showing and not scrolled up at all. */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	/** Ends the list's own handling of this gesture (press, long press, scrolling). */
	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	private void startRefresh() {
		if (onRefreshListener == null) {
			setState(STATE_PULL_TO_REFRESH);
			setHeaderOpening(0);
			return;
		}
		setState(STATE_REFRESHING);
		setHeaderOpening(headerHeight);
		onRefreshListener.onRefresh();
	}

	/** Stores the header's full height, measured with its top padding cleared. */
	private void measureHeader() {
		setHeaderOpening(headerHeight);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		header.measure(unspecified, unspecified);
		headerHeight = header.getMeasuredHeight();
	}

	/**
	 * Shows the given number of pixels of the header; 0 hides it, headerHeight shows all of it and
	 * more adds blank space above it.
	 */
	private void setHeaderOpening(int opening) {
		header.setPadding(header.getPaddingLeft(), opening - headerHeight, header.getPaddingRight(),
				header.getPaddingBottom());
	}

	private void setState(int newState) {
		if (newState == state) {
			return;
		}
		state = newState;
		switch (newState) {
		case STATE_RELEASE_TO_REFRESH:
			text.setText(R.string.ptr_release_to_refresh);
			image.setRotation(180f);
			image.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			break;
		case STATE_REFRESHING:
			text.setText(R.string.ptr_refreshing);
			image.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
			break;
		default:
			text.setText(R.string.ptr_pull_to_refresh);
			image.setRotation(0f);
			image.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			break;
		}
	}
}
