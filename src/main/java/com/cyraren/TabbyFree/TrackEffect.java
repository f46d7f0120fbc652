package com.cyraren.TabbyFree;

/**
 * An effect stored on a sheet, holding both its display tick and its tick within the sheet.
 */
public class TrackEffect {
	int realTick;//this is the tick under which the effect will be displayed...
	//ALTHOUGH the tick within sheet may be different
	int sheetTick;
	int val;
	public TrackEffect(int realTick, int sheetTick, int val) {
		this.realTick = realTick;
		this.sheetTick = sheetTick;
		this.val = val;
	}
	/**
	 * Copies field by field so edits to the copy leave the original unchanged.
	 */
	public TrackEffect copy() {
		return new TrackEffect(realTick, sheetTick, val);
	}
}
