// Stand-in for the swipe library's adapter interface (SwipeAdapterInterface): a(position) returns
// the id of the SwipeLayout inside a row.
package com.daimajia.swipe.d;

public interface a {
	int a(int position);
}
