package com.telrolix.applist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A vertical list whose rows are drawn tilted by their distance from the list's middle. A drag
 * scrolls it; on release it goes on moving through its Dynamics until it rests inside its ends.
 */
public class My3DListView extends AdapterView<ListAdapter> {
	/* tilt of a row at the top or bottom edge of the list, in degrees */
	private static final float MAX_TILT = 30;
	/**
	 * 16 ms between animation frames, about 60 a second.
	 */
	private static final int FRAME_MS = 16;
	/* how far the eye is from the list, in pixels, for the perspective of a tilted row */
	private static final float EYE_DISTANCE = 576;

	private ListAdapter adapter;
	private Dynamics dynamics;
	/* how far the rows are scrolled up, in pixels */
	private float scrollPosition;
	private float touchStartY, lastTouchY;
	private boolean dragging;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final Matrix matrix = new Matrix();

	/**
	 * Steps the dynamics once per frame and scrolls to the result. Each press removes it, so a
	 * fling never runs under a finger.
	 */
	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			dynamics.update(SystemClock.uptimeMillis());
			scrollTo(dynamics.getPosition());
			// At rest means under 0.5 px/s and within 0.4 px of the ends. Until then the next
			// frame is posted.
			if (!dynamics.isAtRest(0.5f, 0.4f)) {
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public My3DListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// How far a finger must move before a press counts as a drag and not a tap.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// The old adapter's rows are dropped. Because the list is then empty, the next onLayout
		// makes the new ones.
		removeAllViewsInLayout();
		requestLayout();
	}

	public void setDynamics(Dynamics dynamics) {
		this.dynamics = dynamics;
	}

	/** Rows are tapped, not selected: the list keeps no selected row. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** Rows are tapped, not selected: there is no selection to set. */
	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		// Rows are made once, one per item, and never recycled. Child index i is therefore adapter
		// position i, which clickRowAt relies on.
		if (getChildCount() == 0) {
			for (int position = 0; position < adapter.getCount(); position++) {
				View row = adapter.getView(position, null, this);
				LayoutParams params = row.getLayoutParams();
				addViewInLayout(row, -1, params != null ? params
				                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
			}
		}
		for (int i = 0; i < getChildCount(); i++) {
			// Each row gets the list's full width and its own natural height.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
			                      MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		positionRows();
	}

	private void positionRows() {
		// Rows stack downward from -scrollPosition. With scrollPosition 50, the first row's top is
		// at -50.
		int rowTop = Math.round(-scrollPosition);
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			row.layout(0, rowTop, row.getMeasuredWidth(), rowTop + row.getMeasuredHeight());
			rowTop += row.getMeasuredHeight();
		}
		// Redraws, so drawChild tilts each row by its new distance from the middle.
		invalidate();
	}

	private float getMaxScroll() {
		int rowsHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			rowsHeight += getChildAt(i).getMeasuredHeight();
		}
		// 0 when all rows fit. Rows 600 px tall in a 400 px list give 200.
		return Math.max(0, rowsHeight - getHeight());
	}

	private void scrollTo(float position) {
		scrollPosition = position;
		positionRows();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A press stops any fling, so the finger takes over from the current position.
			removeCallbacks(animator);
			velocityTracker = VelocityTracker.obtain();
			velocityTracker.addMovement(event);
			touchStartY = lastTouchY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			velocityTracker.addMovement(event);
			// Moves within the touch slop are not a drag, so a slightly shaky tap still clicks.
			if (!dragging && Math.abs(event.getY() - touchStartY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// A finger moving up scrolls the rows up: scrollPosition grows by the distance
				// moved since the last event.
				scrollTo(scrollPosition + lastTouchY - event.getY());
			}
			// Updated even before dragging starts, so the first drag step is only the last move
			// and not the whole slop distance.
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.addMovement(event);
			// 1000 gives pixels per second, the unit Dynamics velocity uses.
			velocityTracker.computeCurrentVelocity(1000);
			// Negated, because a finger moving up (negative y) must raise scrollPosition.
			float velocity = -velocityTracker.getYVelocity();
			// The tracker is recycled here. The next press obtains a new one.
			velocityTracker.recycle();
			if (dragging) {
				// Limits are taken at release from the measured rows, so the fling rests between
				// the top and the last row's bottom at the list's bottom.
				dynamics.setLimits(0, getMaxScroll());
				dynamics.setState(scrollPosition, velocity, SystemClock.uptimeMillis());
				post(animator);
			} else {
				clickRowAt((int) event.getX(), (int) event.getY());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.recycle();
			break;
		}
		// Every event is consumed, so the list receives the whole gesture after the press.
		return true;
	}

	private void clickRowAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (y >= row.getTop() && y < row.getBottom()) {
				// Child index equals adapter position because all rows were added in order.
				performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		float centerX = getWidth() / 2f;
		float rowCenterY = (child.getTop() + child.getBottom()) / 2f;
		// -1 at the top edge, 0 at the middle, 1 at the bottom. Rows beyond the edges are clamped
		// below, so a row centred at y 0 tilts -30 degrees.
		float fromMiddle = (rowCenterY - getHeight() / 2f) / (getHeight() / 2f);
		// turned about the row's middle line: rows above the list's middle lean their top edge
		// away, rows below their bottom edge, as on a drum
		double tilt = Math.toRadians(MAX_TILT * Math.max(-1, Math.min(1, fromMiddle)));
		// y is shortened by cos(tilt). The bottom-row term makes w = 1 + y*sin(tilt)/EYE_DISTANCE,
		// which shrinks one edge and enlarges the other. At tilt 0 this is the identity.
		matrix.setValues(new float[] {1, 0, 0, 0, (float) Math.cos(tilt), 0,
		                              0, (float) Math.sin(tilt) / EYE_DISTANCE, 1});
		// The pre and post translates make the row's centre the origin of the turn, so that centre
		// stays in place.
		matrix.preTranslate(-centerX, -rowCenterY);
		matrix.postTranslate(centerX, rowCenterY);
		// Saved and restored so the tilt applies to this child only.
		canvas.save();
		canvas.concat(matrix);
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return more;
	}
}
