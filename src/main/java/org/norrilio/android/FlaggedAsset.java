/*
 * Holds one asset with its tick, cross or none flag, an optional note, flag date and highlight;
 * every constructor starts the note as null.
 */
package org.norrilio.android;

public class FlaggedAsset {
	enum FlagState { TICK, CROSS, NONE };
	Asset asset;
	FlagState state;
	String note;
	DateValue flagDate;
	boolean highlighted;
	// Construction
	FlaggedAsset() {
		asset = null;
		state = FlagState.NONE;
		note = null;
		flagDate = null;
		highlighted = false;
	}
	FlaggedAsset(Asset a, FlagState s) {
		asset = a;
		state = s;
		note = null;
		flagDate = null;
		highlighted = false;
	}
	FlaggedAsset(Asset a, FlagState s, DateValue f) {
		asset = a;
		state = s;
		note = null;
		flagDate = f;
		highlighted = false;
	}
	FlaggedAsset(Asset a, FlagState s, boolean h) {
		asset = a;
		state = s;
		note = null;
		flagDate = null;
		highlighted = h;
	}
};
