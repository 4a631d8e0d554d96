// Stand-in for the swipe library's adapter interface (com.daimajia.swipe.interfaces.SwipeAdapterInterface):
// getSwipeLayoutResourceId(position) returns the id of the SwipeLayout inside a row.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {
	int getSwipeLayoutResourceId(int position);
}
