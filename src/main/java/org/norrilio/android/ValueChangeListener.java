/*
 * Single-method callback that receives the Asset whose value changed.
 */
package org.norrilio.android;

public interface ValueChangeListener {
	void onValueChanged(Asset asset);
}
