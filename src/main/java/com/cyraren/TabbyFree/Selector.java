/*
 * Keeps a rectangular selection on a grid of six strings (rows 0 to 5) by ticks (columns), from
 * which draw paints a translucent box. setToShow opens it as one cell, and touch lets the user
 * drag its edges, driven by the moving flags that choose which edges follow the finger. Start, end
 * and span on each axis are kept in step so that end = start + span - 1. saveState and popState
 * keep a snapshot of start and span and restore it through setBounds.
 */
package com.cyraren.TabbyFree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.MotionEvent;

public class Selector {
	public boolean show = false;
	public boolean touching = false;
	boolean movingTop;
	boolean movingBottom;
	boolean movingLeft;
	boolean movingRight;
	final Paint borderPaint = new Paint();
	final int borderCol = 0xffa0a0ff;
	final Paint fillPaint = new Paint();
	final int fillCol = 0x80a0a0ff;
	/**
	 * The s-prefixed fields are the snapshot written by saveState and restored by popState.
	 */
	int startTick, startString, endTick, endString, sstick, ssstring, stickspan, sstringspan;
	float left, right, top, bottom;
	public Selector() {
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setColor(borderCol);
		borderPaint.setStrokeWidth(Tabby.strokeW);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setColor(fillCol);
	}
	int tickSpan, stringSpan;
	/**
	 * Starts a one-cell selection and sets movingBottom and movingRight, so later move events grow
	 * it down and right without a new ACTION_DOWN hit test. For example, setToShow(2, 7) then a
	 * move to string 4, tick 10 gives strings 2 to 4 and ticks 7 to 10.
	 */
	public void setToShow(int tstring, int ttick) {
		show = true;
		if (tstring < 0) startString = 0;
		else startString = tstring;
		// Clamps to string 5, as moveTop and moveBottom do.
		if (startString > 5) startString = 5;
		if (ttick < 0) startTick = 0;
		else startTick = ttick;
		endString = startString;
		stringSpan = endString - startString + 1;
		tickSpan = 1;
		endTick = startTick + tickSpan - 1;
		movingBottom = movingRight = true;
	}
	/**
	 * Only starts and spans are kept; popState derives the ends again.
	 */
	public void saveState() {
		sstick = startTick;
		ssstring = startString;
		stickspan = tickSpan;
		sstringspan = stringSpan;
	}
	public void popState() {
		setBounds(ssstring, sstringspan, sstick, stickspan);
	}
	/**
	 * Takes a start and a span per axis and derives the inclusive end, with no clamping: ss 1 with
	 * sspan 3 covers strings 1, 2 and 3.
	 */
	public void setBounds(int ss, int sspan, int st, int tspan) {
		startString = ss;
		stringSpan = sspan;
		endString = startString + stringSpan - 1;
		startTick = st;
		tickSpan = tspan;
		endTick = startTick + tickSpan - 1;
	}
	/**
	 * Shifts the selection sideways and keeps its width.
	 */
	public void setStartTick(int st) {
		startTick = st;
		endTick = startTick + tickSpan - 1;
	}
	/**
	 * Moves the left edge while the end stays fixed. Passing the end collapses the selection to
	 * one tick and hands the drag to the right edge: with endTick 5 and ntick 8, the span is -2,
	 * so both ends become 8 and the right edge now moves.
	 */
	private void moveLeft(int ntick) {
		startTick = ntick;
		if (startTick < 0) startTick = 0;
		tickSpan = endTick - startTick + 1;
		if (tickSpan < 1) {
			endTick = startTick;
			tickSpan = 1;
			movingLeft = false;
			movingRight = true;
		}
	}
	/**
	 * Mirrors moveLeft for the top edge, also clamped to strings 0 to 5.
	 */
	private void moveTop(int nstr) {
		startString = nstr;
		if (startString < 0) startString = 0;
		if (startString > 5) startString = 5;
		stringSpan = endString - startString + 1;
		if (stringSpan < 1) {
			endString = startString;
			stringSpan = 1;
			movingTop = false;
			movingBottom = true;
		}
	}
	/**
	 * Crossing left of the start pins the end to the start; the drag only switches to the left
	 * edge when that tick is above 0.
	 */
	private void moveRight(int ntick) {
		endTick = ntick;
		if (endTick < startTick) {
			endTick = startTick;
			if (endTick > 0) {
				movingRight = false;
				movingLeft = true;
			}
		}
		// The span is inclusive: ticks 3 to 6 give 4.
		tickSpan = endTick - startTick + 1;
	}
	/**
	 * Mirrors moveRight for strings; the end is clamped to 5 only after the crossing check.
	 */
	private void moveBottom(int nstr) {
		endString = nstr;
		if (endString < startString) {
			endString = startString;
			if (endString > 0) {
				movingTop = true;
				movingBottom = false;
			}
		}
		if (endString > 5) endString = 5;
		stringSpan = endString - startString + 1;
	}
	public void hide() {
		show = false;
	}
	/**
	 * Each edge's hit zone is two cells deep, its own edge cell plus one outside it, and reaches
	 * one cell past the other axis so that a corner grabs two edges. With startTick 4 and strings
	 * 1 to 3, ticks 3 or 4 on strings 0 to 4 hit the left edge.
	 */
	private boolean lbContains(int tstr, int tpos) {
		if (tstr < startString - 1 || tstr > endString + 1) return false;
		return (tpos >= startTick - 1 && tpos <= startTick);
	}
	private boolean rbContains(int tstr, int tpos) {
		if (tstr < startString - 1 || tstr > endString + 1) return false;
		return (tpos >= endTick && tpos <= endTick + 1);
	}
	private boolean tbContains(int tstr, int tpos) {
		if (tpos < startTick - 1 || tpos > endTick + 1) return false;
		return (tstr >= startString - 1 && tstr <= startString);
	}
	private boolean bbContains(int tstr, int tpos) {
		if (tpos < startTick - 1 || tpos > endTick + 1) return false;
		return (tstr >= endString && tstr <= endString + 1);
	}
	/**
	 * ACTION_DOWN chooses the grabbed edges, testing right and bottom first so their zones win
	 * where zones overlap in a narrow selection. UP and CANCEL release the edges. Every other
	 * action, and DOWN itself, moves the grabbed edges to the touched cell.
	 */
	public boolean touch(int tstr, int tpos, int tact) {
		if (tact == MotionEvent.ACTION_DOWN) {
			movingLeft = movingRight = movingTop = movingBottom = false;
			movingRight = rbContains(tstr, tpos);
			if (!movingRight) movingLeft = lbContains(tstr, tpos);
			movingBottom = bbContains(tstr, tpos);
			if (!movingBottom) movingTop = tbContains(tstr, tpos);
			if (movingLeft || movingRight || movingTop || movingBottom) touching = true;
			else touching = false;
		} else if (tact == MotionEvent.ACTION_UP || tact == MotionEvent.ACTION_CANCEL) {
			movingLeft = movingRight = movingTop = movingBottom = false;
			touching = false;
			return false;
		}

		if (movingLeft) moveLeft(tpos);
		else if (movingRight) moveRight(tpos);

		if (movingTop) moveTop(tstr);
		else if (movingBottom) moveBottom(tstr);

		// True means no edge is held, so the event is not the selector's.
		return !(movingLeft || movingTop || movingBottom || movingRight);
	}
	/**
	 * leftPos and topPos are scroll offsets in ticks and strings, and mo is an extra vertical
	 * shift. For example, startTick 10, leftPos 8 and tickW 20 give left 40, and tickSpan 3 gives
	 * right 100.
	 */
	public void draw(Canvas c, float leftPos, float topPos, float tickW, float stringH, float mo) {
		if (!show) return;
		top = (startString - topPos)*stringH + mo;
		left = (startTick - leftPos)*tickW;
		right = left + tickSpan*tickW;
		bottom = top + stringSpan*stringH;
		// The fill is drawn before the border so the outline lies on top of the translucent fill.
		c.drawRect(left, top, right, bottom, fillPaint);
		c.drawRect(left, top, right, bottom, borderPaint);
	}
}
