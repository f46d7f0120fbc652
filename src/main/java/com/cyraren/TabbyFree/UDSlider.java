/*
 * Runs a vertical slider box at the right edge of the panel that picks the selected track of a
 * Sheet. pos is a fractional track index from 0 to numTracks-1, mapped linearly to the box's top
 * over trackL pixels. touch drags the box or flings it with a velocity. advanceState, called each
 * frame, applies that velocity with friction and then glides pos to the nearest whole track. stop
 * settles pos and selects the track through sheet.trackOrders.
 */
package com.cyraren.TabbyFree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.MotionEvent;

public class UDSlider {
	Sheet sheet;
	int w;
	int h;
	int minH;
	/**
	 * The pixel range the box's top can move through.
	 */
	float trackL;
	boolean touchingSlider = false;
	boolean spinning = false;
	boolean rounding = false;
	float vel = 0;
	float spinThresh = 0.05f;
	float friction = 0.1f;
	int touchOff;
	float pos = 0;
	int roundTickCount;
	int roundTickLen;
	float targetPos;
	float oldPos = 0;
	long touchTime = -1;
	long lastTouchTime;
	float touchProx;
	final Rect rect = new Rect();
	final Paint paint = new Paint();
	final int color = 0xffa0ffa0;
	public UDSlider() {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(Tabby.strokeW);
		paint.setColor(color);
	}
	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
		if (Tabby.portrait) minH = sheet.screenWi/15;
		else minH = sheet.screenHi/15;
	}
	/**
	 * The box height is h - w, and the track length is the panel height minus the box height minus
	 * w. For example, panelHi 800, w 40 and h 200 give a box 160 high and trackL 600.
	 */
	public void setDim(int w, int h) {
		int htemp = h - w;
		setW(w);
		setH(htemp);
		trackL = Tabby.panelHi - htemp - w;
	}
	private void setW(int w) {
		this.w = w;
	}
	private void setH(int h) {
		this.h = h;
	}
	public void setYPos(int y) {
		rect.set(Tabby.panelWi - w, y, Tabby.panelWi, y+h);
	}
	/**
	 * top 300, trackL 600 and 5 tracks give pos 2.0.
	 */
	private void setPosFromY() {
		pos = (rect.top/trackL)*(sheet.numTracks-1f);
	}
	public void setRectFromPos() {
		int y = (int)(trackL*pos/(sheet.numTracks-1f));
		setYPos(y);
	}
	public void moveToPos(float nextPos) {
		pos = nextPos;
		setRectFromPos();
		// The index is truncated, so pos 2.7 selects trackOrders entry 2.
		sheet.setSelTrack(sheet.trackOrders.get((int)pos));
	}
	public boolean contains(float tx, float ty) {
		return (tx > rect.left-touchProx && tx < rect.right+touchProx && ty > rect.top-touchProx && ty < rect.bottom+touchProx);
	}
	public void touch(float ty, int tact) {
		// With fewer than two tracks there is nothing to slide through, and the pos mapping would
		// divide by zero.
		if (sheet.numTracks < 2) return;
		if (tact == MotionEvent.ACTION_DOWN) {
			touchingSlider = true;
			// Timestamps of -1 mark that no move has happened yet, so a release without a move
			// gives vel 0.
			touchTime = lastTouchTime = -1;
			// Keeps the finger's offset inside the box so the box does not jump on the first move.
			touchOff = (int)ty - rect.top;
		} else if (tact == MotionEvent.ACTION_UP || tact == MotionEvent.ACTION_CANCEL) {
			if (!touchingSlider) return;
			// Velocity is tracks per millisecond over the last move interval, times 50. For
			// example, 0.5 tracks in 20 ms gives 1.25 per step; anything under spinThresh 0.05
			// rounds instead of spinning.
			if (lastTouchTime != -1 && touchTime != lastTouchTime) vel = ((pos-oldPos)/(float)(touchTime-lastTouchTime))*50;//times 50 just to adjust
			else vel = 0;
			if (Math.abs(vel) < spinThresh) roundWheel();
			else {
				touchingSlider = false;
				spinning = true;
			}
		} else {
			// Only a drag that began with ACTION_DOWN moves the box; shifting the timestamps on
			// each move makes a release use the latest interval.
			if (touchingSlider) {
				oldPos = pos;
				moveSlider((int)ty);
				lastTouchTime = touchTime;
				touchTime = System.currentTimeMillis();
			}
		}
	}
	private void moveSlider(int ty) {
		int top = ty - touchOff;
		if (top < 0) top = 0;
		else if (top > (int)trackL) top = (int)trackL;
		setYPos(top);
		setPosFromY();
	}
	/**
	 * Unless still touching, pos snaps to the nearest whole track first. If looking up the track
	 * throws, track 0 is selected and the sheet is asked to update the slider.
	 */
	public void stop(boolean stillTouching) {
		spinning = false;
		rounding = false;
		vel = 0;
		touchingSlider = stillTouching;
		if (!stillTouching) {
			pos = Math.round(pos);
			setRectFromPos();
		}
		try {
			sheet.setSelTrack(sheet.trackOrders.get((int)pos));
		} catch (Exception e) {
			sheet.setSelTrack(0);
			sheet.updateUDslider(true);
		}
	}
	/**
	 * Glides to the nearest whole track in steps of about 0.1. For example, pos 2.37 has target 2
	 * and distance -0.37, so it takes round(3.7) = 4 steps of -0.0925 each.
	 */
	private void roundWheel() {
		targetPos = Math.round(pos);
		float dist = targetPos - pos;

		roundTickLen = Math.round(Math.abs(dist)/0.1f);
		if (roundTickLen == 0) stop(false);
		else {
			vel = dist/roundTickLen;

			spinning = true;
			roundTickCount = 0;
			rounding = true;
		}
	}
	public void advanceState() {
		if (spinning) {
			pos += vel;
			if (rounding) {
				//basically this is going to wind the wheel inward to pos with roundTickLen ticks
				roundTickCount++;
				if (roundTickCount >= roundTickLen) {
					stop(false);
					return;
				}
			} else {
				// Friction takes 0.1 per step, and the wheel switches to rounding once velocity
				// crosses zero. For example, vel 0.25 moves pos, then becomes 0.15, then 0.05,
				// then -0.05, which triggers roundWheel.
				if (vel > 0) {
					vel -= friction;
					if (vel < 0) roundWheel();
				} else if (vel < 0) {
					vel += friction;
					if (vel > 0) roundWheel();
				}
			}

			// Hitting either end clamps pos there and stops the wheel.
			if (pos < 0) {
				pos = 0;
				stop(false);
			} else if (pos > sheet.numTracks-1f) {
				pos = sheet.numTracks-1f;
				stop(false);
			}
			setRectFromPos();
		}
	}
	public void draw(Canvas c) {
		c.drawRect(rect, paint);
	}
}
