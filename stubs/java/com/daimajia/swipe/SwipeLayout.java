// Stand-in for the swipe library's row view (com.daimajia.swipe.SwipeLayout): a FrameLayout whose last
// child (the surface) covers the first child (the bottom view). Swiping the surface left, or open(),
// slides it left by the bottom view's width and reveals the bottom view; swiping right, tapping the
// open row, or close() slides it back. A tap on a closed row is passed on as the list item click.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
	/** Told when the row opens or closes. */
	public interface OpenListener {
		void onOpenChanged(SwipeLayout layout, boolean open);
	}

	private final int touchSlop;
	private boolean open;
	private OpenListener listener;
	private float downX, downY, startOffset;
	private boolean dragging;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The library offers addSwipeListener with several SwipeListener callbacks instead; this holds
	 * one listener, replaced on each call, and reports only the open or closed end state.
	 */
	public void setOpenListener(OpenListener listener) {
		this.listener = listener;
	}

	public boolean isOpen() {
		return open;
	}

	/** Reveals the bottom view. */
	public void open() {
		// Jumps straight to the open offset with no slide, unlike the library's open(), which
		// animates by default.
		setOpen(true);
	}

	/** Covers the bottom view again. */
	public void close() {
		setOpen(false);
	}

	/** The last child, shown on top. */
	public View getSurfaceView() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	/** The first child, revealed by open(); null with fewer than two children. */
	public View getBottomView() {
		return getChildCount() < 2 ? null : getChildAt(0);
	}

	private void setOpen(boolean value) {
		boolean changed = open != value;
		open = value;
		applyOffset(value ? -range() : 0);
		if (changed && listener != null) listener.onOpenChanged(this, value);
	}

	private int range() {
		View bottom = getBottomView();
		return bottom == null ? 0 : bottom.getWidth();
	}

	private void applyOffset(float offset) {
		View surface = getSurfaceView();
		View bottom = getBottomView();
		if (surface == null || bottom == null) return;
		surface.setTranslationX(offset);
		bottom.setVisibility((open || offset != 0) ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!dragging) applyOffset(open ? -range() : 0); // widths are known now
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				return checkDragStart(ev);
			default:
				return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (checkDragStart(ev)) {
					// Only a leftward reveal is modelled, with the offset clamped between minus
					// the bottom view's width and zero, whereas the library supports several drag
					// edges and show modes.
					applyOffset(Math.max(-range(), Math.min(0, startOffset + ev.getX() - downX)));
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					dragging = false;
					View surface = getSurfaceView();
					setOpen(surface != null && surface.getTranslationX() < -range() / 2f);
				} else if (open) {
					close();
				} else {
					performItemClick();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					setOpen(open);
				}
				return true;
			default:
				return true;
		}
	}

	private void startTouch(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		dragging = false;
		View surface = getSurfaceView();
		startOffset = surface == null ? 0 : surface.getTranslationX();
	}

	private boolean checkDragStart(MotionEvent ev) {
		if (!dragging && getBottomView() != null) {
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				dragging = true;
				downX = ev.getX();
				ViewParent parent = getParent();
				if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return dragging;
	}

	private void performItemClick() {
		for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(this);
				if (position != AdapterView.INVALID_POSITION) {
					View row = list.getChildAt(position - list.getFirstVisiblePosition());
					list.performItemClick(row, position, list.getAdapter().getItemId(position));
				}
				return;
			}
		}
		performClick();
	}
}
