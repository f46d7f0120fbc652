package com.cyraren.TabbyFree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Random;

/**
 * Scripts and plays back a guide finger on the Sheet. A load method fills sequence with SheetTouch
 * steps, and performSequence later replays them one step per dt while draw shows the finger.
 */
public class TouchGuide {
	
	private boolean cancel = true;
	boolean show = false;
	boolean performing = false;
	boolean fingerDown = false;
	Sheet sheet;
	
	private int undos;
	
	int bordCol = 0xff80ff80;
	
	int fillCol = 0x80a0ffa0;
	
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	final int dt = 25;
	final float dtPerSec = 1000f / dt;
	final float secPerDt = dt/1000f;
	/**
	 * A wait of this many dt is stored as a single sleep entry instead of one entry per dt, which
	 * keeps the sequence short.
	 */
	final int waitUnit = 10; //number of dt.
	final float waitUnitSec = secPerDt * waitUnit;
	/**
	 * This is one wait unit less one dt: 0.25 - 0.025 = 0.225 s. waitAt follows each sleep with a
	 * short stationary move, and those moves also pause for dt.
	 */
	final float waitUnitSecAdj = 0.22500001f;
	
	final Random gen = new Random();
	
	float zDown = 0;
	/**
	 * This is the height the finger is drawn at when lifted. draw subtracts z from y, so the
	 * pointer rises above the spot as z grows.
	 */
	float zUp; //set in constructor with desired radius.
	
	ArrayList<SheetTouch> sequence = new ArrayList<SheetTouch>();
	
	/**
	 * Loading and performing both hold this lock, so a new sequence cannot be built while one is
	 * playing.
	 */
	final Object sequenceLock = new Object(); //Use for synchronizing adding/performing.
	
	//Sequence order per Tabby.
	
	final int set_note = 0;
	final int scroll_lr1 = 1;
	final int scroll_lr2 = 2;
	final int select = 3;
	final int move_hotkeys = 4;
	final int copy_string = 5;
	final int play_from = 6;
	final int edit_tracks = 7;
	final int play_song1 = 8;
	final int play_song2 = 9;	
	
	//Hand colors for finger:
	
	final int numHandColors = 4;
	/**
	 * This starts at 3 so that the first cyclic step, (3+1)%4, lands on 0.
	 */
	int nowHandColor = 3;
	
	final Paint ringDPaint = new Paint();
	final Paint ringPaint = new Paint();
	/**
	 * These are 4x5 color matrices with rows R, G, B, A. The alpha scale in the last row (.5 here,
	 * 1 in the ring matrix) is what separates the dimmed finger-up look from the finger-down look.
	 */
	final float[] ringDMatrix = new float[] { 1f, 0, 0, 0, 0, 0, 1f,
		    0, 0, 0, 0, 0, 1f, 0, 0, 0, 0, 0, .5f, 0 };  
	final ColorMatrixColorFilter ringDFilter = new ColorMatrixColorFilter(ringDMatrix);
	final float[] ringMatrix = new float[] { 1f, 0, 0, 0, 0, 0, 1f,
		    0, 0, 0, 0, 0, 1f, 0, 0, 0, 0, 0, 1f, 0 };  
	final ColorMatrixColorFilter ringFilter = new ColorMatrixColorFilter(ringMatrix);
	/**
	 * An alpha scale of 0 draws nothing. This is how the ring stays hidden until
	 * setHandColorRandom swaps it out.
	 */
	final float[] invisMatrix = new float[] { 1f, 0, 0, 0, 0, 0, 1f,
			0, 0, 0, 0, 0, 1f, 0, 0, 0, 0, 0, 0, 0 };
	final ColorMatrixColorFilter invisFilter = new ColorMatrixColorFilter(invisMatrix);
	
	//Prep paints for 4 colors (plus a rare purple):
	
	final Paint fingerPaint = new Paint();
	final Paint fingdimmer = new Paint();
	
	final float[] brownDMatrix = new float[] { .4f, 0, 0, 0, 0, 0, .3f,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, .5f, 0 };  
	final ColorMatrixColorFilter brownDFilter = new ColorMatrixColorFilter(brownDMatrix);
	final float[] brownMatrix = new float[] { .4f, 0, 0, 0, 0, 0, .3f,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1f, 0 };  
	final ColorMatrixColorFilter brownFilter = new ColorMatrixColorFilter(brownMatrix);
	
	final float[] purpleDMatrix = new float[] { .7f, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, .7f, 0, 0, 0, 0, 0, .5f, 0 };  
	final ColorMatrixColorFilter purpleDFilter = new ColorMatrixColorFilter(purpleDMatrix);
	final float[] purpleMatrix = new float[] { .7f, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, .7f, 0, 0, 0, 0, 0, 1f, 0 };  
	final ColorMatrixColorFilter purpleFilter = new ColorMatrixColorFilter(purpleMatrix);	
	
	final float[] yellowDMatrix = new float[] { 1f, 0, 0, 0, 0, 0, 1f,
	    0, 0, 0, 0, 0, .45f, 0, 0, 0, 0, 0, .5f, 0 };  
	final ColorMatrixColorFilter yellwDFilter = new ColorMatrixColorFilter(yellowDMatrix);
	final float[] yellowMatrix = new float[] { 1f, 0, 0, 0, 0, 0, 1f,
	    0, 0, 0, 0, 0, .45f, 0, 0, 0, 0, 0, 1f, 0 };  
	final ColorMatrixColorFilter yellowFilter = new ColorMatrixColorFilter(yellowMatrix);
	
	final float[] redDMatrix = new float[] { 1f, 0, 0, 0, 0, 0, .5f,
	    0, 0, 0, 0, 0, .5f, 0, 0, 0, 0, 0, .5f, 0 };  
	final ColorMatrixColorFilter redDFilter = new ColorMatrixColorFilter(redDMatrix);
	final float[] redMatrix = new float[] { 1f, 0, 0, 0, 0, 0, .5f,
	    0, 0, 0, 0, 0, .5f, 0, 0, 0, 0, 0, 1f, 0 };  
	final ColorMatrixColorFilter redFilter = new ColorMatrixColorFilter(redMatrix);
	
	final Paint dimmer = new Paint();
	
    final float[] colorMatrix = new float[] { 0.7f, 0, 0, 0, 0, 0, 0.7f,
	    0, 0, 0, 0, 0, 0.7f, 0, 0, 0, 0, 0, 0.6f, 0 };
    final ColorMatrixColorFilter dimFilter = new ColorMatrixColorFilter(colorMatrix);
	
	float x, y, z;
	float r;

	Bitmap spot;
	
	public TouchGuide(int rad) {
	
		r = rad;
		zUp = rad*4f;
		
		Canvas c = new Canvas();
		
		// The square is 2*rad on a side, so the circle centered at (rad, rad) fills it.
		spot = Bitmap.createBitmap(rad*2, rad*2, Bitmap.Config.ARGB_4444);
				
		c.setBitmap(spot);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillCol);
		// The radius is reduced by the stroke width so that the border stroke drawn next stays
		// inside the bitmap.
		c.drawCircle(rad, rad, rad-Tabby.strokeW, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(bordCol);
		paint.setStrokeWidth(Tabby.strokeW);
		c.drawCircle(rad, rad, rad-Tabby.strokeW, paint);
		
		dimmer.setColorFilter(dimFilter);
		
		//Rings start out invisible:
		
		ringPaint.setColorFilter(invisFilter);
		ringDPaint.setColorFilter(invisFilter);
	}
	
	public void init(Sheet s) {
		
		sheet = s;
	}
	
	public boolean loadSequence(int seqNum) {
		
		boolean loaded = false;
		
		// This refuses to replace the steps while they are playing and returns false. Any seqNum
		// outside 0..9 also returns false and leaves the sequence empty.
		if (performing) return loaded;
		
		sequence.clear();
		
		// undos counts entries marked undo, plus tracks added while loading. It is handed to
		// finishGuide once the performance ends.
		undos = 0;
		
		synchronized (sequenceLock) {
			
			if (seqNum == set_note) {
				
				loadSetNoteSequence();
				loaded = true;
			} else if (seqNum == scroll_lr1) {
				
				loadScrollLeftRight1Seq();
				loaded = true;
			} else if (seqNum == scroll_lr2) {
				
				loadScrollLeftRight2Seq();
				loaded = true;
			} else if (seqNum == select) {
				
				loadSelectorSequence();
				loaded = true;
			} else if (seqNum == move_hotkeys) {
				
				loadHotkeySeq();
				loaded = true;
			} else if (seqNum == copy_string) {
				
				loadCopyStringSeq();
				loaded = true;
			} else if (seqNum == play_from) {
				
				loadPlayFromSeq();
				loaded = true;
			} else if (seqNum == edit_tracks) {
				
				loadEditTracksSeq();
				loaded = true;
			} else if (seqNum == play_song1) {
				
				loadDemo1Seq();
				loaded = true;
			} else if (seqNum == play_song2) {
				
				loadDemo2Seq();
				loaded = true;				
			} 			
		}
		return loaded;
	}
	
	private float getXFromTick(int tick) {
		// Example: tick 3 gives 2.5 * tickW, which is half a tick to the left of the tick's own
		// edge at 3 * tickW.
		return (((float)tick-.5f) * sheet.tickW);
	}
	
	private int getTickFromScreenPos(float xDec) {
		// The fraction of the screen width is truncated to a whole tick. Example: .8 with 20 ticks
		// per screen gives tick 16.
		return (int)(xDec * sheet.ticksPerScreen);
	}
	
	private float getXFromScreenPos(float xDec) {
		
		return getXFromTick(getTickFromScreenPos(xDec));
	}
	
	private float getYFromString(int string) {
		
		// String 0 sits one stringH below masterOffset, and each higher string index sits one
		// stringH lower.
		return sheet.stringH * (string+1) + sheet.masterOffset;
	}
	
	private void loadDemo1Seq() {
		
		// Playback is stopped before the demo song is loaded, so the song is not swapped while it
		// plays.
		if (sheet.playing.get()) sheet.stop(true);
		sheet.tabby.loadDemo1();
		//continue with the shared demo steps.
		loadDemoSeq();
	}
	
	private void loadDemo2Seq() {
		
		if (sheet.playing.get()) sheet.stop(true);
		sheet.tabby.loadDemo2();
		//continue with the shared demo steps.
		loadDemoSeq();
		
	}
	
	private void loadDemoSeq() {
		
		// This must run before the coordinates below are read, because they come from the play
		// label and tLabels.
		sheet.controls.saveStateAndClearForPlay();
		
		//Start out high and right.  Immediate move to filled initial location.
		float x0 = getXFromScreenPos(.8f);
		float y0 = getYFromString(3);
		//Move to play button on green bar at zUp.
		float x1 = sheet.controls.playL.bmp.getWidth()/2;
		float y1 = sheet.controls.tLabels.y + sheet.controls.playL.bmp.getHeight()/2;
		//Slide the up/down slider from top to bottom.
		float x2 = sheet.screenW - sheet.udSlider.w/2;
		float y2 = sheet.udSlider.h/2+sheet.udSlider.rect.top;
		float x3 = x2;
		float y3 = sheet.screenH - sheet.udSlider.h/2;
		float x4 = x3;
		float y4 = y2;
		
		//Go to and tap play.
		goToAndTap(x0,y0,x1,y1,1.5f,false);
		waitAt(x1,y1,zUp,.3f);
		//Go to top udSlider, down, slide to bottom, up.
		moveFromTo(x1,y1,x2,y2,zUp,zUp,1.5f);
		moveFromTo(x2,y2,x2,y2,zUp,zDown,.3f);
		touchDownAt(x2,y2);
		waitAt(x2,y2,zDown,.3f);
		moveFromTo(x2,y2,x3,y3,zDown,zDown,3f);
		// The long hold at the bottom of the slider gives the song time to play before the slide
		// back up.
		waitAt(x3,y3,zDown,7f);
		//Slide back up - go up at x4,y4.
		moveFromTo(x3,y3,x4,y4,zDown,zDown,6f);
		waitAt(x4,y4,zDown,.5f);
		liftOffAt(x4,y4);
		moveFromTo(x4,y4,x4,y4,zDown,zUp,.3f);
	}
	
	private void loadPlayFromSeq() {
		
		if (sheet.playing.get()) sheet.stop(true);
		sheet.tabby.loadDemo1();
		sheet.controls.saveStateAndClearForPlay();
		
		//Start out high and right.  Immediate move to filled initial location.
		float x0 = getXFromScreenPos(.8f);
		float y0 = getYFromString(3);
		//Move to 30% on the same string.
		float x1 = getXFromScreenPos(.3f);
		float y1 = getYFromString(3);
		//Move to play button at zUp.
		float x2 = sheet.controls.playL.bmp.getWidth()/2;
		float y2 = sheet.controls.tLabels.y + sheet.controls.playL.bmp.getHeight()/2;
		//Move right to 65%, same string.
		float x3 = getXFromScreenPos(.65f);
		float y3 = y0;
		//Selection start at 30%, string 0:
		float x4 = x1;
		float y4 = getYFromString(0);
		//Selection end by the udSlider, string 5:
		float x5 = sheet.screenW - sheet.udSlider.w;
		float y5 = getYFromString(5);
		//Then slide further left:
		float x6 = sheet.screenW - sheet.udSlider.w*3;
		float y6 = y5;
				
		//Make a selection.
		goToAndMakeSelectionFromTo(x0,y0,x1,y1,x1,y1,.8f,.5f);
		//Play from there.
		goToAndTap(x1,y1,x2,y2,.6f,false);
		waitAt(x2,y2,zUp,5f);
		//Stop
		goToAndTap(x2,y2,x2,y2,.2f,false);
		waitAt(x2,y2,zUp,.5f);
		goToAndTap(x2,y2,x3,y3,.4f,false);
		waitAt(x3,y3,zUp,.3f);
		//Select a range and stay down at its end:
		goToAndMakeSelectionFromToStayDown(x3,y3,x4,y4,x5,y5,.6f,.6f);
		moveFromTo(x5,y5,x5,y5,zDown,zDown,2f);
		//Slide left and lift off.
		moveFromTo(x5,y5,x6,y6,zDown,zDown,.5f);
		liftOffAt(x6,y6);
		moveFromTo(x6,y6,x6,y6,zDown,zUp,.3f);
		//Tap play again and let it run.
		goToAndTap(x6,y6,x2,y2,.5f,false);
		waitAt(x2,y2,zUp,4f);
	}
	
	private void loadEditTracksSeq() {
		
		int nt = sheet.numTracks;
		// This adds tracks until there are 7. Each added track counts as one undo, so finishGuide
		// can remove them afterwards.
		for (int i=0; i<(7-nt); i++) {
			sheet.addTrack(sheet.undoStack);
			undos++;
		}
		sheet.ets.setTrackOrder();
		sheet.ets.setTouched(false);
		// This assumes that the added tracks all went through addTrack, so numTracks is now at
		// least 7.
		sheet.ets.selTNum = sheet.numTracks;
			
		sheet.controls.saveStateAndClearForEditTracks();
		
		//Start out high and right.  Immediate move to filled initial location.
		float x0 = getXFromScreenPos(.8f);
		float y0 = getYFromString(3);
		//Move to tracks button at zUp.
		float x1 = sheet.controls.tracksL.bmp.getWidth()/2;
		float y1 = sheet.controls.tLabels.y + sheet.controls.tracksL.bmp.getHeight()/2;
		
		//Center of the first track's name label.
		float x2 = sheet.etClipL + sheet.ets.labX + sheet.editTracksW/2f;
		// This needs trackOrders to hold at least 4 entries, which the loop above ensures when
		// adding tracks raises numTracks.
		float y2 = sheet.tracks.get(sheet.trackOrders.get(0)).miniNameLabelY +
				sheet.tracks.get(sheet.trackOrders.get(0)).miniNameLabel.getHeight()/2;
		//Name label of the fourth track in order.
		float x3 = x2;
		float y3 = sheet.tracks.get(sheet.trackOrders.get(3)).miniNameLabelY +
				sheet.tracks.get(sheet.trackOrders.get(3)).miniNameLabel.getHeight()/2;
		//Mute button on that row.
		float x4 = sheet.ets.muteX + sheet.tracks.get(0).miniNameLabel.getHeight()/2;
		float y4 = y3;
		//Tap solo for first track:
		float x5 = sheet.ets.soloX + sheet.tracks.get(0).miniNameLabel.getHeight()/2;
		float y5 = y2;
		
		goToAndTap(x0,y0,x1,y1,.8f,false);
		
		goToAndMakeSelectionFromTo(x1,y1,x2,y2,x3,y3,.6f,.6f);
		waitAt(x3,y3,zUp,.3f);
		//Move down, slide up for x2,y2.
		moveFromTo(x3,y3,x3,y3,zUp,zDown,.3f);
		touchDownAt(x3,y3);
		moveFromTo(x3,y3,x2,y2,zDown,zDown,.5f);
		waitAt(x2,y2,zDown,.2f);
		//Slide back down:
		moveFromTo(x2,y2,x3,y3,zDown,zDown,.5f);
		waitAt(x3,y3,zDown,.2f);
		liftOffAt(x3,y3);
		moveFromTo(x3,y3,x3,y3,zDown,zUp,.3f);
		waitAt(x3,y3,zUp,.3f);
		
		goToAndTap(x3,y3,x4,y4,.6f,false);
		goToAndTap(x4,y4,x5,y5,.5f,false);
		goToAndTap(x5,y5,x5,y5,.2f,false);
		waitAt(x5,y5,zUp,.5f);
	}
	
	private void loadCopyStringSeq() {
		
		sheet.controls.saveStateAndClearForCopyPaste();
		
		//Start out high and right.  Immediate move to filled initial location.
		float x0 = getXFromScreenPos(.8f);
		float y0 = getYFromString(3);
		//Move to 25% on string 3.
		float x1 = getXFromScreenPos(.25f);
		float y1 = getYFromString(3);
		//Slide up to string 1 to set the note.
		float x2 = x1;
		float y2 = getYFromString(1);
		//Same at 45%:
		float x3 = getXFromScreenPos(.45f);
		float y3 = y1;
		float x4 = x3;
		float y4 = y2;
		//Same at 65%:
		float x5 = getXFromScreenPos(.65f);
		float y5 = y1;
		float x6 = x5;
		float y6 = y2;
		//Selection across the set notes:
		float x7 = x1;
		float y7 = y1;
		float x8 = x5;
		float y8 = y1;
		//Copy selection (zUp):
		float x9 = sheet.controls.copyL.bmp.getWidth()/2;
		float y9 = sheet.controls.tLabels.y + sheet.controls.copyL.bmp.getHeight()/2;
		//Tap string 1 at 75%:
		float x10 = getXFromScreenPos(.75f);
		float y10 = getYFromString(1);
		//Paste button.
		float x11 = sheet.controls.pasteL.bmp.getWidth()/2;
		float y11 = sheet.controls.bLabels.y + sheet.controls.pasteL.bmp.getHeight()/2; 
		//Selection on string 2, then paste.
		float x12 = x1;
		float y12 = getYFromString(2);
		float x13 = x5;
		float y13 = y12;
		float x14 = x11;
		float y14 = y11;
		//Selection on string 1, then paste.
		float x15 = x1;
		float y15 = y10;
		float x16 = x5;
		float y16 = y10;
		float x17 = x11;
		float y17 = y14;
		//Spot out of the way, lower down:
		float xOut = getXFromScreenPos(.5f);
		float yOut = getYFromString(5);
		
		goToAndSetNote(x0,y0,x1,y1,x2,y2,.8f,.35f);
		//Next slot to the right:
		goToAndSetNote(x2,y2,x3,y3,x4,y4,.4f,.3f);
		//And the next:
		goToAndSetNote(x4,y4,x5,y5,x6,y6,.4f,.3f);
		
		//Make selection.
		goToAndMakeSelectionFromTo(x6,y6,x7,y7,x8,y8,.6f,.6f);
		//Tap copy.
		goToAndTap(x8,y8,x9,y9,.5f,false);
		
		//Tap a spot on string 1, then paste.
		goToAndTap(x9,y9,x10,y10,.5f,false);		
		// The lift of this paste tap is marked undo, so each paste in this sequence adds one to
		// undos.
		goToAndTap(x10,y10,x11,y11,.5f,true);
		//Select on string 2.
		goToAndMakeSelectionFromTo(x11,y11,x12,y12,x13,y13,.4f,.6f);
		
		//Paste again:
		goToAndTap(x13,y13,x14,y14,.5f,true);
		//Move down out of the way.
		goToAndTap(x14,y14,xOut,yOut,.5f,false);
		goToAndMakeSelectionFromTo(xOut,yOut,x15,y15,x16,y16,.4f,.6f);
		//Paste.  Pause.
		goToAndTap(x16,y16,x17,y17,.4f,true);
		
		waitAt(x17,y17,zUp,.5f);	
	}
	
	
	private void loadHotkeySeq() {
		
		// Edit mode is set before the labels are read, because the drag steps below act on the
		// labels in edit mode.
		sheet.controls.setEditMode(true);
		//Pick the label row with more than 4 labels, and the row to drag to.
		Controls.LArrayList labs, toLabs;
		// The chosen row must hold at least two labels, since labs.get(1) is read below. toLabs
		// needs at least one.
		if (sheet.controls.tLabels.size() > 4) {
			labs = sheet.controls.tLabels;
			toLabs = sheet.controls.uLabels;
		} else if (sheet.controls.uLabels.size() > 4) {
			labs = sheet.controls.uLabels;
			toLabs = sheet.controls.tLabels;
		} else {
			labs = sheet.controls.bLabels;
			toLabs = sheet.controls.uLabels;
		}
		// The offsets are reset so that the label x positions read below match what is on screen.
		labs.loff = 0;
		toLabs.loff = 0;
		
		//Start centered on the target row:
		float x0 = sheet.screenW/2f,
				y0 = toLabs.get(0).y;
		//Go to the second label:
		float x1 = labs.get(1).x + labs.get(1).bmp.getWidth()/2,
				y1 = labs.get(0).y + labs.get(0).bmp.getHeight()*.7f;
		//Drag left, then back:
		float x2 = 2.2f*sheet.udSlider.w,
				y2 = y1;
		float x3 = x1,
				y3 = y1;
		//Then the first label, dragged to the other row:
		float x4 = labs.get(0).x + labs.get(0).bmp.getWidth()/2,
				y4 = y1;
		float x5 = x4,
				y5 = toLabs.get(0).y + labs.get(0).bmp.getHeight()/2;
		//Swing to the far left, to the right, and back:
		float x6 = 0,
				y6 = y5;
		float x7 = getXFromScreenPos(.8f),
				y7 = y6;
		float x8 = x6,
				y8 = y7;
		//Pick the first label up again and drag it back to its row at the far left:
		float x9 = labs.get(0).x + labs.get(0).bmp.getWidth()/2,
				y9 = y8;
		float x10 = 0,
				y10 = y1;
		
		moveFromTo(x0,y0,x0,y0,zUp,zUp,.1f);
		moveFromTo(x0,y0,x1,y1,zUp,zUp,1f);
		waitAt(x1,y1,zUp,.3f);
		moveFromTo(x1,y1,x1,y1,zUp,zDown,.2f);
		touchDownAt(x1,y1);
		waitAt(x1,y1,zDown,.4f);
		moveFromTo(x1,y1,x2,y2,zDown,zDown,.8f);
		waitAt(x2,y2,zDown,.4f);
		moveFromTo(x2,y2,x3,y3,zDown,zDown,.8f);
		liftOffAt(x3,y3);
		moveFromTo(x3,y3,x4,y4,zDown,zUp,.8f);
		//Stop when place finger.
		moveFromTo(x4,y4,x4,y4,zUp,zDown,.2f);
		touchDownAt(x4,y4);
		waitAt(x4,y4,zDown,.3f);
		moveFromTo(x4,y4,x5,y5,zDown,zDown,.6f);
		waitAt(x5,y5,zDown,.4f);
		moveFromTo(x5,y5,x6,y6,zDown,zDown,.2f);
		waitAt(x6,y6,zDown,.3f);
		moveFromTo(x6,y6,x7,y7,zDown,zDown,1f);
		waitAt(x7,y7,zDown,.2f);
		moveFromTo(x7,y7,x8,y8,zDown,zDown,.8f);
		waitAt(x8,y8,zDown,.2f);
		liftOffAt(x8,y8);
		moveFromTo(x8,y8,x9,y9,zDown,zUp,.3f);
		waitAt(x9,y9,zUp,.5f);
		
		moveFromTo(x9,y9,x9,y9,zUp,zDown,.3f);
		touchDownAt(x9,y9);
		waitAt(x9,y9,zDown,.3f);
		moveFromTo(x9,y9,x10,y10,zDown,zDown,.5f);
		waitAt(x10,y10,zDown,.2f);
		//Off at the end.
		liftOffAt(x10,y10);
		moveFromTo(x10,y10,x10,y10,zDown,zUp,.3f);
	}
	
	private void loadScrollLeftRight2Seq() {
		
		//Go to center at string 3:
		float x0 = getXFromScreenPos(.5f),
				y0 = getYFromString(3);
		//somewhere right.  Then somewhere left.
		float x1 = getXFromScreenPos(.7f),
				x2 = getXFromScreenPos(.3f),
		//Final stop:
			x3 = 1.6f*sheet.udSlider.w,
				x4 = 1.0f*sheet.udSlider.w;
		
		//start at center; double-tap down and right:
		moveFromTo(x0,y0,x0,y0,zUp,zUp,.1f);
		waitAt(x0,y0,zUp,.1f);
		moveFromTo(x0,y0,x0,y0,zUp,zDown,.2f);
		touchDownAt(x0,y0);
		waitAt(x0,y0,zDown,.05f);
		liftOffAt(x0,y0);
		moveFromTo(x0,y0,x1,y0,zDown,zUp,.09f);
		moveFromTo(x1,y0,x1,y0,zUp,zDown,.09f);
		touchDownAt(x1,y0);
		waitAt(x1,y0,zDown,.2f);
		moveFromTo(x1,y0,x2,y0,zDown,zDown,1.0f);
		//Go back to far left emptiness:
		waitAt(x2,y0,zDown,.5f);
		moveFromTo(x2,y0,x0,y0,zDown,zDown,1.0f);
		waitAt(x0,y0,zDown,.2f);
		moveFromTo(x0,y0,x3,y0,zDown,zDown,1.0f);
		waitAt(x3,y0,zDown,.75f);
		moveFromTo(x3,y0,x4,y0,zDown,zDown,.3f);
		//Pause again and go up:
		waitAt(x4,y0,zDown,.75f);
		liftOffAt(x4,y0);
		moveFromTo(x4,y0,x4,y0,zDown,zUp,.25f);	
		waitAt(x4,y0,zUp,.4f);		
	}
	
//From far left...
private void loadScrollLeftRight1Seq() {
		
		//Go to center at string 3:
		float x0 = getXFromScreenPos(.5f),
				y0 = getYFromString(3);
		//somewhere right, over slider, and retreat left (for reset):
		float x1 = 1.6f*sheet.udSlider.w,
				x2 = 1.0f*sheet.udSlider.w,
				x3 = 0.4f*sheet.udSlider.w;
		
		//start at center; touch down and drag:
		moveFromTo(x0,y0,x0,y0,zUp,zUp,.1f);
		waitAt(x0,y0,zUp,.1f);
		moveFromTo(x0,y0,x0,y0,zUp,zDown,.2f);
		touchDownAt(x0,y0);
		waitAt(x0,y0,zDown,.2f);
		moveFromTo(x0,y0,x1,y0,zDown,zDown,1.0f);
		waitAt(x1,y0,zDown,.3f);
		moveFromTo(x1,y0,x2,y0,zDown,zDown,.2f);
		waitAt(x2,y0,zDown,.4f);
		moveFromTo(x2,y0,x3,y0,zDown,zDown,.2f);
		waitAt(x3,y0,zDown,.3f);
		//lift...
		liftOffAt(x3,y0);
		moveFromTo(x3,y0,x3,y0,zDown,zUp,.2f);
		moveFromTo(x3,y0,x0,y0,zUp,zUp,.5f);
		waitAt(x0,y0,zUp,.3f);
		moveFromTo(x0,y0,x0,y0,zUp,zDown,.2f);
		touchDownAt(x0,y0);
		waitAt(x0,y0,zDown,.25f);
		liftOffAt(x0,y0);
		moveFromTo(x0,y0,x0,y0,zDown,zUp,.5f);
		
	}
	
	private void loadSelectorSequence() {
		
		//Select from string 2 to string 5.
		float x0 = getXFromScreenPos(.4f),
				y0 = getYFromString(2),
				x1 = getXFromScreenPos(.6f),
				y1 = getYFromString(5),
		//Then go to string 4, on either side:
				x2 = x0,
				y2 = getYFromString(4),
				x3 = getXFromScreenPos(.2f),
				y3 = y2,
				x4 = getXFromScreenPos(.8f),
				y4 = y2;
		
		moveFromTo(x0,y0,x0,y0,zUp,zUp,.1f);
		waitAt(x0,y0,zUp,.1f);
		moveFromTo(x0,y0,x0,y0,zUp,zDown,.2f);
		touchDownAt(x0,y0);
		waitAt(x0,y0,zDown,1.2f);
		moveFromTo(x0,y0,x1,y1,zDown,zDown,1f);
		liftOffAt(x1,y1);
		moveFromTo(x1,y1,x2,y2,zDown,zUp,1f);
		moveFromTo(x2,y2,x2,y2,zUp,zDown,.25f);
		touchDownAt(x2,y2);
		waitAt(x2,y2,zDown,.2f);
		moveFromTo(x2,y2,x3,y3,zDown,zDown,.5f);
		liftOffAt(x3,y3);
		moveFromTo(x3,y3,x4,y4,zDown,zUp,1f);
		moveFromTo(x4,y4,x4,y4,zUp,zDown,.3f);
		touchDownAt(x4,y4);
		waitAt(x4,y4,zDown,.25f);
		liftOffAt(x4,y4);
		moveFromTo(x4,y4,x4,y4,zDown,zUp,.3f);
	}
	
	private void loadSetNoteSequence() {
		
		//Start right of center on string 4.
		float x0 = getXFromScreenPos(.75f);
		float y0 = getYFromString(4);
		//Slide to center, then set a note by sliding up to strings 3 and 1:
		float x1 = getXFromScreenPos(.5f);
		float y1 = getYFromString(4);
		float y2 = getYFromString(3);
		float y3 = getYFromString(1);
		
		float x5 = getXFromScreenPos(.6f);
		float y5 = y1;
		float x5p5 = (x1+x5)/2;
		float y5p5 = (y3+y5)/2;
		
		moveFromTo(x0,y0,x0,y0,zUp,zUp,.1f);
		waitAt(x0,y0,zUp,.1f);
		moveFromTo(x0,y0,x0,y0,zUp,zDown,.2f);
		touchDownAt(x0,y0);
		moveFromTo(x0,y0,x1,y1,zDown,zDown,1.0f);
		liftOffAt(x1,y1);
		moveFromTo(x1,y1,x1,y1,zDown,zUp,.25f);
		waitAt(x1,y1,zUp,.25f);
		moveFromTo(x1,y1,x1,y1,zUp,zDown,.25f);
		touchDownAt(x1,y1);
		waitAt(x1,y1,zDown,.25f);
		
		moveFromTo(x1,y1,x1,y2,zDown,zDown,.1f, true);
		moveFromTo(x1,y2,x1,y3,zDown,zDown,.07f);
		liftOffAt(x1,y3);
		
		moveFromTo(x1,y3,x5p5,y5p5,zDown,zUp,.2f);
		moveFromTo(x5p5,y5p5,x5,y5,zUp,zDown,.2f);
		touchDownAt(x5,y5);
		moveFromTo(x5,y5,x5,y3,zDown,zDown,1.0f);
		waitAt(x5,y3,zDown,.5f);
		moveFromTo(x5,y3,x5,y5,zDown,zDown,1.0f);
		liftOffAt(x5,y5);
		moveFromTo(x5,y5,x5,y5,zDown,zUp,.5f);
	}
	
	//Tap a spot, then touch down there and slide to set a note.
	private void goToAndSetNote(float x1, float y1, float x2, float y2, float x3, float y3,
			float time1, float time2) {
		
		goToAndTap(x1,y1,x2,y2,time1,false);
		moveFromTo(x2,y2,x2,y2,zUp,zDown,.3f);
		touchDownAt(x2,y2);
		moveFromTo(x2,y2,x3,y3,zDown,zDown,time2,true);
		waitAt(x3,y3,zDown,.2f);
		liftOffAt(x3,y3);
		moveFromTo(x3,y3,x3,y3,zDown,zUp,.3f);
		waitAt(x3,y3,zUp,.5f);		
	}
	
	private void goToAndTap(float x0, float y0, float x1, float y1, float time, boolean undo) {
		
		moveFromTo(x0,y0,x1,y1,zUp,zUp,time);
		waitAt(x1,y1,zUp,.3f);
		moveFromTo(x1,y1,x1,y1,zUp,zDown,.3f);
		touchDownAt(x1,y1);
		moveFromTo(x1,y1,x1,y1,zDown,zDown,.2f);
		liftOffAt(x1,y1,undo);
		moveFromTo(x1,y1,x1,y1,zDown,zUp,.3f);	
	}
	
	//Selection between points, finger stays down at the end:
	private void goToAndMakeSelectionFromToStayDown(float x0, float y0, float x1, float y1, float x2, float y2, float time1, float time2) {
		moveFromTo(x0,y0,x1,y1,zUp,zUp,time1);
		waitAt(x1,y1,zUp,.3f);
		moveFromTo(x1,y1,x1,y1,zUp,zDown,.3f);
		touchDownAt(x1,y1);
		moveFromTo(x1,y1,x1,y1,zDown,zDown,.2f);
		waitAt(x1,y1,zDown,1);
		//Now go from...
		moveFromTo(x1,y1,x2,y2,zDown,zDown,time2);
	}
	
	//Selection between points:
	private void goToAndMakeSelectionFromTo(float x0, float y0, float x1, float y1, float x2, float y2, float time1, float time2) {
		moveFromTo(x0,y0,x1,y1,zUp,zUp,time1);
		waitAt(x1,y1,zUp,.3f);
		moveFromTo(x1,y1,x1,y1,zUp,zDown,.3f);
		touchDownAt(x1,y1);
		moveFromTo(x1,y1,x1,y1,zDown,zDown,.2f);
		waitAt(x1,y1,zDown,1);
		//Now go from...
		moveFromTo(x1,y1,x2,y2,zDown,zDown,time2);
		waitAt(x2,y2,zDown,.2f);
		liftOffAt(x2,y2);
		moveFromTo(x2,y2,x2,y2,zDown,zUp,.3f);
	}
	
	// Touch actions from sequence:
	
	private void waitAt(float x0, float y0, float z0, float sec) {
	
		// Waits are rounded down to whole units of 10 dt, which is 0.25 s. Example: .3f gives
		// 0.3*40/10 = 1.2, so 1 unit. Anything under .25f adds no wait at all.
		int waits = (int)(sec * dtPerSec / (float)waitUnit);
		for (int i=0; i<waits; i++) {
			
			// The position fields hold no location here.
			sequence.add(new SheetTouch(waitUnitSecAdj,waitUnitSecAdj,waitUnitSecAdj,-1)); //tx is the wait in seconds.
			moveFromTo(x0,y0,x0,y0,z0,z0,secPerDt);
		}
	}
	
	private void touchDownAt(float tx, float ty) {
		touchDownAt(tx,ty,false);
	}
	
	private void touchDownAt(float tx, float ty, boolean undo) {
		
		sequence.add(new SheetTouch(tx,ty,zDown,0, undo));
	}
	
	private void liftOffAt(float tx, float ty) {
		liftOffAt(tx,ty,false);
	}
	
	private void liftOffAt(float tx, float ty, boolean undo) {
		
		sequence.add(new SheetTouch(tx,ty,zUp,1, undo));
	}
	
	private void moveFromTo(float tx1, float ty1, float tx2, float ty2, float tz1, float tz2, float sec) {
		moveFromTo(tx1,ty1,tx2,ty2,tz1,tz2,sec,false);
	}
	
	private void moveFromTo(float tx1, float ty1, float tx2, float ty2, float tz1, float tz2, float sec, boolean undo) {
		
		//Want dt value to sequence sendTouch calls close enough, so just calc:
		int time = (int)(sec * dtPerSec);
		float dx = tx2-tx1, dy=ty2-ty1, dz=tz2-tz1;
		for (int i=0; i<=time; i++) {
			
			//Uniform steps:
			float sx = (float)i/(float)time * dx + tx1,
					sy = (float)i/(float)time * dy + ty1,
					sz = (float)i/(float)time * dz + tz1;
			// Only the first step carries the undo flag, so a whole move counts as a single undo.
			if (i==0)
				sequence.add(new SheetTouch(sx,sy,sz,2, undo));
			else
				sequence.add(new SheetTouch(sx,sy,sz,2));
		}
	}
	
	public boolean cancelPerformance() {
		
		boolean cancelled = false;
		// This returns true only while a performance is running. cancel is true both before the
		// first run and after each run ends.
		if (!cancel) {
			cancel = true;
			cancelled = true;
		}
		return cancelled;
	}
	
	//Blocks until the sequence completes or is cancelled.
	public void performSequence() {
		
		cancel = false;
		// The view is scrolled back to the start before playing, because every scripted x was
		// computed from the unscrolled screen positions.
		sheet.scrollAndRepositionPosMarker(0, sheet.tracks.get(sheet.selTrack.get()).numStrings + 1, 0);
		fingerDown = false;
		
		synchronized (sequenceLock) {
			
			performing = true;
			for (int i=0; i<sequence.size(); i++) {

				//Cancelled: stop here.
				if (cancel) {
					//Make sure finger lifts off where it is.
					sendTouch(x,y,zUp,1);
					break;
				}
				//Waits sleep on their own; only sent touches pause for dt.
				if (sendTouch(sequence.get(i))) {
					try {
						Thread.sleep(dt);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// This resets on every exit, whether the run finished or was cancelled.
			// cancelPerformance then returns false until the next run.
			cancel = true;
			show = false;
			performing = false;
		}
		// This is called outside the lock, after performing has already gone false.
		sheet.tabby.finishGuide(undos);
	}
	
	//Make a touch object to make sequence creation cleaner.
	//tact: 0 down, 1 up, 2 move, -1 wait.
	private class SheetTouch {
		float tx, ty, tz;
		int tact;
		boolean undo = false;
		
		SheetTouch(float x, float y, float z, int action) {
			
			tx = x;
			ty = y;
			tz = z;
			tact = action;
		}
		
		SheetTouch(float x, float y, float z, int action, boolean u) {
			
			this(x,y,z,action);
			undo = u;
		}
	}
	
	/*
	 * General definition:  tact < 0 represents waiting, and tx holds the
	 * time to wait in seconds.
	 */
	
	private boolean sendTouch(SheetTouch sheetTouch) {
		
		// The undo is counted before a wait or a send, so cancelled sequences count only the steps
		// that were actually reached.
		if (sheetTouch.undo) undos++;
		boolean didSend = true;
		
		if (sheetTouch.tact < 0) {
			
			didSend = false;
			//Just wait the given longer chunk instead:
			try {
				Thread.sleep((long)(sheetTouch.tx*1000f));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			
			sendTouch(sheetTouch.tx,sheetTouch.ty,sheetTouch.tz,sheetTouch.tact);
		}
		return didSend;
	}
	
	private void sendTouch(float tx, float ty, float tz, int tact) {
		
		// On lift, x, y and z keep their last values, so the finger is drawn dimmed where it left.
		if (tact==1) {
			
			//Remember, it's going up, can clean up on this action.
			fingerDown = false;
		} else {
			
			//Even if going right up, want to do this so a chance to be detectable (of hand, shadow)
			show = true;
			if (tact==0) {
			    fingerDown = true;
			}
			x = tx;
			y = ty;
			z = tz;
		}
		// While the finger is up, moves only shift the drawn finger. The sheet sees only moves
		// made while down, plus downs and the lift.
		if (fingerDown || tact==1)
			sheet.touch(tx, ty, tact);
	}
	
	public void setHandColorRandom() {
		setHandColorRandom(false);
	}
	
	public void setHandColorRandom(boolean rand) {
		
		//Mostly cycle through the four colors; rarely purple or a visible ring:
		int hc=0;
		// Without rand, hc stays 0, so the colors always cycle in order: white, brown, yellow,
		// red.
		if (rand) hc = gen.nextInt(1000);
		// Out of 1000 draws, 995 cycle the color, 4 (995..998) give purple without moving
		// nowHandColor, and 1 (999) shows the ring.
		if (hc < 995) { //White, brown, yellow, red.
		    //White uses no matrix.
			nowHandColor = (nowHandColor+1) % numHandColors;
		    if (nowHandColor==0){
		    	fingdimmer.setColorFilter(dimFilter);
		    	fingerPaint.setColorFilter(null);
		    } else if (nowHandColor==1){
		    	fingdimmer.setColorFilter(brownDFilter);
		    	fingerPaint.setColorFilter(brownFilter);
		    } else if (nowHandColor==2) {
		    	fingdimmer.setColorFilter(yellwDFilter);
		    	fingerPaint.setColorFilter(yellowFilter);
		    } else if (nowHandColor==3){
		    	fingdimmer.setColorFilter(redDFilter);
		    	fingerPaint.setColorFilter(redFilter);
		    }
		} else if (hc < 999) {
			fingdimmer.setColorFilter(purpleDFilter);
			fingerPaint.setColorFilter(purpleFilter);
		} else if (hc==999) {
			ringPaint.setColorFilter(ringFilter);
			ringDPaint.setColorFilter(ringDFilter);
		}
	}
	
	public void draw(Canvas c) {
		
		// show stays set after a lift, so the finger remains visible until performSequence ends
		// and clears it.
		if (show) {
			if (fingerDown) {
				c.drawBitmap(spot, x-r, y-r, null);
				c.drawBitmap(sheet.pointer, x, y-z-sheet.pointerTipY, fingerPaint);
				c.drawBitmap(sheet.bling, x, y-z-sheet.pointerTipY, ringPaint);
			} else {
				c.drawBitmap(spot, x-r, y-r, dimmer);
				c.drawBitmap(sheet.pointer, x, y-z-sheet.pointerTipY, fingdimmer);
				c.drawBitmap(sheet.bling, x, y-z-sheet.pointerTipY, ringDPaint);
			}
		}
	}
}
