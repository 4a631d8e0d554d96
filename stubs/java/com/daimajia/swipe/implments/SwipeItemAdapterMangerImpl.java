// Stand-in for the swipe library's item manager (com.daimajia.swipe.implments.SwipeItemAdapterMangerImpl):
// binds the SwipeLayout of each list row, keeps at most one row open (restored when its row is rebound)
// and closes rows on request.
package com.daimajia.swipe.implments;

import android.view.View;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;

import java.util.Map;
import java.util.WeakHashMap;

public class SwipeItemAdapterMangerImpl {
	private final SwipeAdapterInterface adapter;
	/** Row layouts seen so far and the position each one shows. */
	private final Map<SwipeLayout, Integer> shown = new WeakHashMap<SwipeLayout, Integer>();
	/**
	 * One open position is tracked, as in the library's default Single mode; there is no setMode
	 * for its Multiple mode, where several rows stay open.
	 */
	private int openPosition = -1;

	public SwipeItemAdapterMangerImpl(BaseAdapter adapter) {
		this.adapter = (SwipeAdapterInterface) adapter;
	}

	/** A newly inflated row for position. */
	public void initialize(View view, int position) {
		SwipeLayout layout = find(view, position);
		if (layout == null) return;
		layout.setOpenListener(new SwipeLayout.OpenListener() {
			@Override
			public void onOpenChanged(SwipeLayout l, boolean open) {
				Integer pos = shown.get(l);
				if (open) {
					openPosition = (pos == null) ? -1 : pos;
					for (SwipeLayout other : shown.keySet().toArray(new SwipeLayout[0])) {
						if (other != l) other.close();
					}
				} else if (pos != null && pos == openPosition) {
					openPosition = -1;
				}
			}
		});
		bind(layout, position);
	}

	/** A recycled row now showing position. */
	public void updateConvertView(View view, int position) {
		SwipeLayout layout = find(view, position);
		if (layout != null) bind(layout, position);
	}

	/** Closes every row. */
	public void closeAllItems() {
		openPosition = -1;
		for (SwipeLayout layout : shown.keySet().toArray(new SwipeLayout[0])) layout.close();
	}

	private SwipeLayout find(View view, int position) {
		View v = (view == null) ? null : view.findViewById(adapter.getSwipeLayoutResourceId(position));
		return (v instanceof SwipeLayout) ? (SwipeLayout) v : null;
	}

	private void bind(SwipeLayout layout, int position) {
		boolean reopen = position == openPosition;
		shown.put(layout, position);
		if (reopen) layout.open();
		else layout.close();
	}
}
