package com.cyraren.TabbyFree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * The Class Controls.
 */
public class Controls {
    
    /** The sheet. */
    Sheet sheet;
    
    /** The edit mode. */
    boolean editMode = false;
    
    /** The last set portrait. */
    boolean lastSetPortrait;
    
    /** The touching controls. */
    boolean touchingControls = false;
    
    /** The touching top. */
    boolean touchingTop = false;
    
    /** The touching bottom. */
    boolean touchingBottom = false;
    
    /** The touching middle. */
    boolean touchingMiddle = false;
    
    /** The ts multi. */
    float tsMulti = 0.5f;
    
    /** The play lis play. */
    public boolean playLisPlay = true;
    
    /** The max slide vel. */
    float maxSlideVel = 1.5f;
    
    /** The slide vel. */
    float slideVel = 0f;
    
    /** The sliding top. */
    boolean slidingTop = false;
    
    /** The sliding top grab. */
    boolean slidingTopGrab = false;
    
    /** The sliding bottom. */
    boolean slidingBottom = false;
    
    /** The sliding bottom grab. */
    boolean slidingBottomGrab = false;
    
    /** The sliding middle. */
    boolean slidingMiddle = false;
    
    /** The sliding middle grab. */
    boolean slidingMiddleGrab = false;
    
    /** The screen paint. */
    final Paint screenPaint = new Paint();
    
    /** The screen col1. */
    final int screenCol1 = 0xC0000000;
    
    /** The screen col2. */
    final int screenCol2 = 0x90000000;
    
    /** The screen col3. */
    final int screenCol3 = 0x60000000;
    
    /** The screen col4. */
    final int screenCol4 = 0x30000000;
    
    /** The screen y1. */
    int screenY1;
    
    /** The screen y2. */
    int screenY2;
    
    /** The screen y3. */
    int screenY3;
    
    /** The screen y4. */
    int screenY4;
    
    /** The screen y5. */
    int screenY5;
    
    /** The screen y6. */
    int screenY6;
    
    /** The middle f paint. */
    final Paint middleFPaint = new Paint();
    
    /** The mid color matrix1. */
    final float[] midColorMatrix1 = new float[] {
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 0.63f, 0, 0,
            0, 0, 0, 1, 0
    };
    
    /** The mid CMC f1. */
    final ColorMatrixColorFilter midCMCF1 = new ColorMatrixColorFilter(midColorMatrix1);
    
    /** The text f paint. */
    final Paint textFPaint = new Paint();
    
    /** The text color matrix1. */
    final float[] textColorMatrix1 = new float[] {
            1, 0, 0, 0, 0,
            0, 0.63f, 0, 0, 0,
            0, 0, 0.63f, 0, 0,
            0, 0, 0, 1, 0
    };
    
    /** The text CMC f1. */
    final ColorMatrixColorFilter textCMCF1 = new ColorMatrixColorFilter(textColorMatrix1);
    
    /** The title f paint. */
    final Paint titleFPaint = new Paint();
    
    /** The title col matrix. */
    final float[] titleColMatrix = new float[] {
            0.63f, 0, 0, 0, 0,
            0, 0.63f, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0
    };
    
    /** The title CMC f1. */
    final ColorMatrixColorFilter titleCMCF1 = new ColorMatrixColorFilter(titleColMatrix);
    
    /** The bar f paint. */
    final Paint barFPaint = new Paint();
    
    /** The bar color matrix. */
    final float[] barColorMatrix = new float[] {
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0
    };
    
    /** The bar CMC f1. */
    final ColorMatrixColorFilter barCMCF1 = new ColorMatrixColorFilter(barColorMatrix);
    
    /** The float grab. */
    Label floatGrab;
    
    /** The float label. */
    Label floatLabel;
    
    /** The float label qx. */
    int floatLabelQX;
    
    /** The float label qy. */
    int floatLabelQY;
    
    /** The float label xoff. */
    float floatLabelXOff;
    
    /** The float label yoff. */
    float floatLabelYOff;
    
    /** The float label cx. */
    float floatLabelCX;
    
    /** The float label cy. */
    float floatLabelCY;
    
    /** The float label hw. */
    float floatLabelHW;
    
    /** The float label hh. */
    float floatLabelHH;
    
    /** The cancel id. */
    final int CANCEL_ID = -3;
    
    /** The title label id. */
    final int TITLE_L_ID = -2;
    
    /** The grab bar id. */
    final int GRAB_BAR_ID = -1;
    
    /** The tempo button id. */
    final int TEMPO_BUTTON_ID = 0;
    
    /** The play button id. */
    final int PLAY_BUTTON_ID = 1;
    
    /** The name button id. */
    final int NAME_BUTTON_ID = 2;
    
    /** The inst button id. */
    final int INST_BUTTON_ID = 3;
    
    /** The fx button id. */
    final int FX_BUTTON_ID = 4;
    
    /** The sfx button id. */
    final int SFX_BUTTON_ID = 5;
    
    /** The cut button id. */
    final int CUT_BUTTON_ID = 6;
    
    /** The copy button id. */
    final int COPY_BUTTON_ID = 7;
    
    /** The paste button id. */
    final int PASTE_BUTTON_ID = 8;
    
    /** The undo button id. */
    final int UNDO_BUTTON_ID = 9;
    
    /** The redo button id. */
    final int REDO_BUTTON_ID = 10;
    
    /** The save button id. */
    final int SAVE_BUTTON_ID = 11;
    
    /** The load button id. */
    final int LOAD_BUTTON_ID = 12;
    
    /** The sheet fx button id. */
    final int SHEETFX_BUTTON_ID = 13;
    
    /** The tuning button id. */
    final int TUNING_BUTTON_ID = 14;
    
    /** The edit tracks id. */
    final int EDIT_TRACKS_ID = 15;
    
    /** The add track id. */
    final int ADD_TRACK_ID = 16;
    
    /** The num buttons. */
    final int numButtons = 18;
    
    /** The BAR. */
    final String BAR = " |";
    
    /** The DOT. */
    final String DOT = " . ";
    
    /** The grab bar bmp. */
    Bitmap grabBarBmp;
    
    /** The play bmp. */
    Bitmap playBmp;
    
    /** The stop bmp. */
    Bitmap stopBmp;
    
    /** The cursor bmp. */
    Bitmap cursorBmp;
    
    /** The prev qy. */
    int prevQY = -2;
    
    /** The prev qx. */
    int prevQX = -2;
    
    /** The TEMPO. */
    final String TEMPO = "tempo ";
    
    /** The tempo l. */
    final Label tempoL = new Label(TEMPO, TEMPO_BUTTON_ID, barFPaint, true);
    
    /** The NAME. */
    final String NAME = "name";
    
    /** The name l. */
    final Label nameL = new Label(NAME, NAME_BUTTON_ID, barFPaint, true);
    
    /** The INST. */
    final String INST = "inst.";
    
    /** The inst l. */
    final Label instL = new Label(INST, INST_BUTTON_ID, barFPaint, true);
    
    /** The sheet fx text. */
    final String SHEET_FX = "tab-fx";
    
    /** The sheetfx l. */
    final Label sheetfxL = new Label(SHEET_FX, SHEETFX_BUTTON_ID, barFPaint, true);
    
    /** The FX. */
    final String FX = "track-fx";
    
    /** The fx l. */
    final Label fxL = new Label(FX, FX_BUTTON_ID, barFPaint, true);
    
    /** The SFX. */
    final String SFX = "string-fx";
    
    /** The sfx l. */
    final Label sfxL = new Label(SFX, SFX_BUTTON_ID, barFPaint, true);
    
    /** The TUNING. */
    final String TUNING = "tuning";
    
    /** The tuning l. */
    final Label tuningL = new Label(TUNING, TUNING_BUTTON_ID, barFPaint, true);
    
    /** The add track text. */
    final String ADD_TRACK = "+track";
    
    /** The add track l. */
    final Label addTrackL = new Label(ADD_TRACK, ADD_TRACK_ID, barFPaint, true);
    
    /** The LOAD. */
    final String LOAD = "load";
    
    /** The load l. */
    final Label loadL = new Label(LOAD, LOAD_BUTTON_ID, barFPaint, true);
    
    /** The num u labels. */
    int numULabels = 17;
    
    /** The u labels. */
    LArrayList uLabels = new LArrayList();
    
    /** The u lock. */
    final Object uLock = new Object();
    
    /** The UNTITLED. */
    final String UNTITLED = "untitled";
    
    /** The title l. */
    final Label titleL = new Label("", TITLE_L_ID, barFPaint, false);
    
    /** The UNDO. */
    final String UNDO = "undo";
    
    /** The undo l. */
    final Label undoL = new Label(UNDO, UNDO_BUTTON_ID, barFPaint, true);
    
    /** The REDO. */
    final String REDO = "redo";
    
    /** The redo l. */
    final Label redoL = new Label(REDO, REDO_BUTTON_ID, barFPaint, true);
    
    /** The TRACKS. */
    final String TRACKS = "tracks";
    
    /** The tracks l. */
    final Label tracksL = new Label(TRACKS, EDIT_TRACKS_ID, barFPaint, true);
    
    /** The num t labels. */
    int numTLabels = 7;
    
    /** The t labels. */
    LArrayList tLabels = new LArrayList();
    
    /** The t lock. */
    final Object tLock = new Object();
    
    /** The PLAY. */
    final String PLAY = "play";
    
    /** The STOP. */
    final String STOP = "stop";
    
    /** The play l. */
    final Label playL = new Label(PLAY, PLAY_BUTTON_ID, barFPaint, true);
    
    /** The SAVE. */
    final String SAVE = "save";
    
    /** The save l. */
    final Label saveL = new Label(SAVE, SAVE_BUTTON_ID, barFPaint, true);
    
    /** The CUT. */
    final String CUT = "cut";
    
    /** The cut l. */
    final Label cutL = new Label(CUT, CUT_BUTTON_ID, barFPaint, true);
    
    /** The COPY. */
    final String COPY = "copy";
    
    /** The copy l. */
    final Label copyL = new Label(COPY, COPY_BUTTON_ID, barFPaint, true);
    
    /** The PASTE. */
    final String PASTE = "paste";
    
    /** The paste l. */
    final Label pasteL = new Label(PASTE, PASTE_BUTTON_ID, barFPaint, true);
    
    /** The num b labels. */
    int numBLabels = 9;
    
    /** The b labels. */
    LArrayList bLabels = new LArrayList();
    
    /** The b lock. */
    final Object bLock = new Object();
    
    /** The num grab bars. */
    int numGrabBars = (numBLabels+numTLabels+numULabels+3)/2-1;
    
    /** The grab bars. */
    final Label[] grabBars = new Label[numGrabBars];
    
    /** The spare grabs. */
    final ArrayList<Label> spareGrabs = new ArrayList<Label>();
    
    /** The top and bottom y of the top labels. */
    int tLabelTopY, tLabelBotY;
    
    /** The max tloff. */
    int maxTloff;
    
    /** The top and bottom y of the middle labels. */
    int uLabelTopY, uLabelBotY;
    
    /** The max uloff. */
    int maxUloff;
    
    /** The top and bottom y of the bottom labels. */
    int bLabelTopY, bLabelBotY;
    
    /** The max bloff. */
    int maxBloff;
    
    /** The top y. */
    int topY;
    
    /** The bottom y. */
    int bottomY;
    
    /** The flqyi. */
    int flqyi;
    
    /** The flqxi. */
    int flqxi;
    
    /** The touch off. */
    float touchOff;
    
    /** The backup t. */
    LArrayList backupT;
    
    /** The backup b. */
    LArrayList backupB;
    
    /** The backup num t. */
    int backupNumT;
    
    /** The backup num b. */
    int backupNumB;
    
	/**
	 * Sets the sheet.
	 * 
	 * @param s the new sheet
	 */
	public void setSheet(Sheet s) {
    	sheet = s;
		screenPaint.setStyle(Paint.Style.FILL);
		
    	// The grab bars are built first because the three rows interleave them as separators.
    	// numGrabBars is (9+7+17+3)/2-1 = 17: 3 are used in the top row, 8 in the middle and 4 in
    	// the bottom, and the remaining 2 become spares.
    	for (int i=0;i<numGrabBars;i++)
    		grabBars[i] = new Label(DOT, GRAB_BAR_ID, null, false);
    	int grabBarPos = 0;
    	// Each row alternates label, grab bar, label. Labels sit at even indices and grab bars at
    	// odd ones. The drag and drop code relies on this.
    	tLabels.add(titleL);
    	tLabels.add(grabBars[grabBarPos++]);
    	tLabels.add(undoL);
    	tLabels.add(grabBars[grabBarPos++]);
    	tLabels.add(redoL);
    	tLabels.add(grabBars[grabBarPos++]);
    	tLabels.add(tracksL);
    	
    	uLabels.add(tempoL);
    	uLabels.add(grabBars[grabBarPos++]);
    	uLabels.add(nameL);
    	uLabels.add(grabBars[grabBarPos++]);
    	uLabels.add(instL);
    	uLabels.add(grabBars[grabBarPos++]);
    	uLabels.add(sheetfxL);
    	uLabels.add(grabBars[grabBarPos++]);
    	uLabels.add(fxL);
    	uLabels.add(grabBars[grabBarPos++]);
    	uLabels.add(sfxL);
    	uLabels.add(grabBars[grabBarPos++]);
    	uLabels.add(tuningL);
    	uLabels.add(grabBars[grabBarPos++]);
    	uLabels.add(addTrackL);
    	uLabels.add(grabBars[grabBarPos++]);
    	uLabels.add(loadL);
    	
    	bLabels.add(playL);
    	bLabels.add(grabBars[grabBarPos++]);
    	bLabels.add(saveL);
    	bLabels.add(grabBars[grabBarPos++]);
    	bLabels.add(cutL);
    	bLabels.add(grabBars[grabBarPos++]);
    	bLabels.add(copyL);
    	bLabels.add(grabBars[grabBarPos++]);
    	bLabels.add(pasteL);

    	// The spares supply a grab bar when a label is lifted from a row that has no neighbouring
    	// grab left to take with it.
    	while (grabBarPos<numGrabBars)
    		spareGrabs.add(grabBars[grabBarPos++]);
    	
    	// Set colour matrix for text to be reddish
    	textFPaint.setColorFilter(textCMCF1);
    	// Set colour matrix for all bars to leave colours unchanged
    	barFPaint.setColorFilter(barCMCF1);
    	// Set colour matrix for title to be bluish
    	titleFPaint.setColorFilter(titleCMCF1);
    	
    	middleFPaint.setColorFilter(midCMCF1);
    	
    	remakeLabels();
	}
    
    /**
     * Save state and clear for play.
     */
    @SuppressWarnings("unchecked")
	public void saveStateAndClearForPlay() { 
    	// The current lists are kept as backups and replaced with new ones, so popState can
    	// restore the exact previous rows, including their order and scroll.
    	backupT = tLabels;
    	backupB = bLabels;
    	backupNumT = numTLabels;
    	backupNumB = numBLabels;

    	// The list is swapped under the row's lock because draw iterates the same field under that
    	// lock.
    	synchronized(tLock) {
    		tLabels = new LArrayList();
    		tLabels.add(playL);
    		// With a single item, the next setLayouts sets maxTloff to 0, so this loff is clamped
    		// back to 0.
    		tLabels.loff = playL.x;
    		tLabels.y = backupT.y;
    		numTLabels = 1;
    	}
    	synchronized(bLock) {
    		bLabels = new LArrayList();
    		bLabels.y = backupB.y;
    		numBLabels = 0;
    	}
    	
    	// Layout must run after the swap so the new rows get positions and scroll limits.
    	setLayouts();
    }
    
    /**
     * Save state and clear for edit tracks.
     */
    @SuppressWarnings("unchecked")
	public void saveStateAndClearForEditTracks() {
    	backupT = tLabels;
    	backupB = bLabels;
    	backupNumT = numTLabels;
    	backupNumB = numBLabels;
    	synchronized(tLock) {
    		tLabels = new LArrayList();
    		tLabels.add(tracksL);
    		tLabels.loff = tracksL.x;
    		tLabels.y = backupT.y;
    		numTLabels = 1;
    	}
    	synchronized(bLock) {
    		bLabels = new LArrayList();
    		bLabels.y = backupB.y;
    		numBLabels = 0;
    	}
    	
    	setLayouts();
    }
    
    /**
     * Save state and clear for copy/paste.
     */
    @SuppressWarnings("unchecked")
	public void saveStateAndClearForCopyPaste() {
    	backupT = tLabels;
    	backupB = bLabels;
    	backupNumT = numTLabels;
    	backupNumB = numBLabels;
    	synchronized(tLock) {
    		tLabels = new LArrayList();
    		tLabels.add(copyL);
    		tLabels.loff = copyL.x;
    		tLabels.y = backupT.y;
    		numTLabels = 1;
    	}
    	synchronized(bLock) {
    		bLabels = new LArrayList();
    		bLabels.add(pasteL);
    		bLabels.loff = pasteL.x;
    		bLabels.y = backupB.y;
    		numBLabels = 1;
    	}
    	
    	setLayouts();
    }
    
    /**
     * Pop state.
     */
    @SuppressWarnings("unchecked")
	public void popState() {
    	// This restores only the rows backed up by the last saveStateAndClear call. Calling it
    	// before any save sets the lists to null.
    	synchronized(tLock) {
    		tLabels = backupT;
        	numTLabels = backupNumT;
    	}
    	synchronized(bLock) {
    		bLabels = backupB;
        	numBLabels = backupNumB;
    	}
    	setLayouts();
    }
    
    /**
     * Remake labels.
     */
    public void remakeLabels() {
    	// The band edges are set at a quarter, an eighth and a sixteenth of panelH, mirrored from
    	// panelHi. For example, panelH 800 gives screenY1 200, screenY3 100 and screenY5 50.
    	screenY1 = (int) (Tabby.panelH/4f);
		screenY2 = Tabby.panelHi-screenY1;
		screenY3 = (int) (Tabby.panelH/8f);
		screenY4 = Tabby.panelHi-screenY3;
		screenY5 = (int) (Tabby.panelH/16f);
		screenY6 = Tabby.panelHi-screenY5;
    	
    	// In portrait the text size is scaled by the width to height ratio. For example, panelW
    	// 480 and panelH 800 give tsMulti 0.3 instead of the landscape 0.5.
    	if (Tabby.portrait)
    		tsMulti = Tabby.panelW*0.5f/Tabby.panelH;
    	else
    		tsMulti = 0.5f;
    	
    	// The shared grab, play and stop bitmaps must exist before makeXLabels runs, because it
    	// assigns them to labels instead of rendering each one.
    	grabBarBmp = sheet.tabby.makeTrackLabel(DOT, sheet.textSize*tsMulti, barFPaint);
    	
    	playBmp = sheet.tabby.makeTrackLabel(PLAY, sheet.textSize*tsMulti, barFPaint);
    	stopBmp = sheet.tabby.makeTrackLabel(STOP, sheet.textSize*tsMulti, barFPaint);
    	cursorBmp = sheet.tabby.makeTrackLabel(BAR, sheet.textSize*tsMulti, middleFPaint);
    	
    	// Each row's labels are built before that row is laid out, because setPos reads the bitmap
    	// size to compute R, B, cx and cy.
    	makeXLabels(tLabels);
    	setTopLayout();
    	makeXLabels(uLabels);
    	setMiddleLayout();
    	makeXLabels(bLabels);
    	setBottomLayout();
    	makeXLabels(spareGrabs);
    	
    	// All three rows use the play bitmap's height as their row height, which defines the
    	// vertical band that accepts a dragged label.
    	uLabelBotY = uLabelTopY+playBmp.getHeight();
    	tLabelBotY = tLabelTopY+playBmp.getHeight();
    	bLabelBotY = bLabelTopY+playBmp.getHeight();
    	lastSetPortrait = Tabby.portrait;
    }
    
    /**
     * Make x labels.
     * 
     * @param ls the ls
     */
    private void makeXLabels(ArrayList<Label> ls) {
    	// The title label falls back to "untitled" when the sheet has no current tab name. The
    	// tempo label is rebuilt from the sheet's tempo.
    	for (int i=0;i<ls.size();i++)
    		if (ls.get(i).id==TITLE_L_ID) {
    			if (sheet.currentTabName!=null)
    				ls.get(i).make(titleL.text);
    			else
    				ls.get(i).make("untitled");
    		}
    		else if (ls.get(i).id==TEMPO_BUTTON_ID)
    			makeTempoLabel(sheet.tempo);
    		else if (ls.get(i).id==GRAB_BAR_ID) {
    			// draw is cleared while bmp is swapped so that the drawing loop, which checks
    			// draw, skips this label during the change.
    			ls.get(i).draw = false;
    			ls.get(i).bmp = grabBarBmp;
    			ls.get(i).draw = true;
    		}
    		else if (ls.get(i).id==PLAY_BUTTON_ID) {
    			ls.get(i).draw = false;
    			if (playLisPlay)
    				ls.get(i).bmp = playBmp;
    			else
    				ls.get(i).bmp = stopBmp;
    			ls.get(i).draw = true;
    		}
    		else
    			ls.get(i).make();
    }
    
    /**
     * Make tempo label.
     * 
     * @param t the t
     */
    private void makeTempoLabel(int t) {
		tempoL.make(TEMPO+Integer.toString(t));
    }
    
    /**
     * Update tempo label.
     * 
     * @param t the t
     */
    public void updateTempoLabel(int t) {
    	makeTempoLabel(t);
    	setLayouts();
    }
    
    /**
     * Update title label.
     * 
     * @param t the new title label
     */
    public void updateTitleLabel(String t) {
    	titleL.make(t);
    	setTopLayout();
    }
    
    /**
     * Sets the label to play.
     * 
     * @param ply the new play label
     */
    public void setPlayLabel(boolean ply) {
    	playLisPlay = ply;
    	// draw is cleared around the bitmap swap for the same reason as in Label.make.
    	playL.draw = false;
    	if (ply)
			playL.bmp = playBmp;
		else
			playL.bmp = stopBmp;
    	playL.draw = true;
    }
    
    /**
     * Sets the layouts.
     */
    public void setLayouts() {
    	setMiddleLayout();
    	setTopLayout();
    	setBottomLayout();
    }
    
    /**
     * Sets the layouts.
     * 
     * @param screenW the screen w
     * @param masterOffset the master offset
     * @param landscapeMasterO the landscape master o
     * @param tickW the tick w
     * @param stringH the string h
     * @param yB the y b
     * @param yM the y m
     */
    public void setLayouts(float screenW, float masterOffset, float landscapeMasterO, float tickW, float stringH, float yB, float yM) {

    	setTopLayout(screenW, masterOffset, landscapeMasterO, tickW);
    	setMiddleLayout(screenW, masterOffset, landscapeMasterO, tickW, stringH, yM);
    	setBottomLayout(screenW, masterOffset, landscapeMasterO, tickW, stringH, yB);
    }
    
    /**
     * Sets the top layout.
     */
    private void setTopLayout() {
    	setTopLayout(sheet.screenW, sheet.masterOffset, sheet.landscapeMasterO, sheet.tickW);
    }
    
    /**
     * Sets the top layout.
     * 
     * @param screenW the screen w
     * @param masterOffset the master offset
     * @param landscapeMasterO the landscape master o
     * @param tickW the tick w
     */
    private void setTopLayout(float screenW, float masterOffset, float landscapeMasterO, float tickW) {
    	// Layout chains the labels left to right. The first starts at screenW/20, and each next
    	// one starts half a tick width after the previous label's right edge, on the same y.
    	for (int i=0;i<numTLabels;i++)
    		if (i==0) {
    			tLabelTopY = (int) (masterOffset-landscapeMasterO);
        		tLabels.y = tLabelTopY;
        		tLabels.get(i).setPos((int) (screenW/20f), tLabelTopY);
    		}
    		else
    			tLabels.get(i).setPos((int) tickW/2+tLabels.get(i-1).R,tLabels.get(i-1).y);
    	
    	// The furthest scroll is the right edge of the third-from-last item, which is the label
    	// before the last grab bar. A list of three items or fewer cannot scroll, and any larger
    	// loff is clamped.
    	if (tLabels.size()-3>0)
    		maxTloff = tLabels.get(tLabels.size()-3).R;
    	else
    		maxTloff = 0;
    	if (tLabels.loff>maxTloff)
    		tLabels.loff = maxTloff;
    }
    
    /**
     * Sets the middle layout.
     */
    private void setMiddleLayout() {
    	// The middle row sits half a string height above the string at index numStrings/2-1 of
    	// track 0. For example, 6 strings use index 2. Track 0 must have at least 2 strings.
    	setMiddleLayout(sheet.screenW, sheet.masterOffset, sheet.landscapeMasterO, sheet.tickW, sheet.stringH, sheet.tracks.get(0).stringYs[sheet.tracks.get(0).numStrings/2-1]-0.5f*sheet.stringH);
    }
    
    /**
     * Sets the middle layout.
     * 
     * @param screenW the screen w
     * @param masterOffset the master offset
     * @param landscapeMasterO the landscape master o
     * @param tickW the tick w
     * @param stringH the string h
     * @param trackHalfy the track halfy
     */
    private void setMiddleLayout(float screenW, float masterOffset, float landscapeMasterO, float tickW, float stringH, float trackHalfy) {
    	for (int i=0;i<numULabels;i++)
    		if (i==0) {
    			uLabelTopY = (int) (Tabby.strokeW+1+masterOffset+stringH/2f+trackHalfy);
        		uLabels.y = uLabelTopY;
        		uLabels.get(i).setPos((int) (screenW/20f), uLabelTopY);
    		}
    		else
    			uLabels.get(i).setPos((int) tickW/2+uLabels.get(i-1).R, uLabels.get(i-1).y);
    	
    	if (uLabels.size()-3>0)
    		maxUloff = uLabels.get(uLabels.size()-3).R;
    	else
    		maxUloff = 0;
    	if (uLabels.loff>maxUloff)
    		uLabels.loff = maxUloff;
    }
    
    /**
     * Sets the bottom layout.
     */
    private void setBottomLayout() {
    	// The bottom row is placed below the last string of track 0.
    	setBottomLayout(sheet.screenW, sheet.masterOffset, sheet.landscapeMasterO, sheet.tickW, sheet.stringH, sheet.tracks.get(0).stringYs[sheet.tracks.get(0).numStrings-1]);
    }
    
    /**
     * Sets the bottom layout.
     * 
     * @param screenW the screen w
     * @param masterOffset the master offset
     * @param landscapeMasterO the landscape master o
     * @param tickW the tick w
     * @param stringH the string h
     * @param track0y the track0y
     */
    private void setBottomLayout(float screenW, float masterOffset, float landscapeMasterO, float tickW, float stringH, float track0y) {
    	for (int i=0;i<numBLabels;i++)
    		if (i==0) {
    			bLabelTopY = (int) (Tabby.strokeW+1+masterOffset+stringH/2f+track0y);
        		bLabels.y = bLabelTopY;
        		bLabels.get(i).setPos((int) (screenW/20f), bLabelTopY);
    		}
    		else
    			bLabels.get(i).setPos((int) tickW/2+bLabels.get(i-1).R,bLabels.get(i-1).y);
    	

    	if (bLabels.size()-3>0)
    		maxBloff = bLabels.get(bLabels.size()-3).R;
    	else
    		maxBloff = 0;
    	if (bLabels.loff>maxBloff)
    		bLabels.loff = maxBloff;
    }
    
    /**
     * Touch edit.
     * 
     * @param tx the tx
     * @param ty the ty
     * @param tact the tact
     */
    public void touchEdit(float tx, float ty, int tact) {
    	// On release, a dragged label is committed to the row and slot chosen during the drag, and
    	// all sliding and touched flags are cleared.
    	if (tact==MotionEvent.ACTION_UP || tact==MotionEvent.ACTION_CANCEL) {
			slidingBottom = false;
			slidingTop = false;
			slidingMiddle = false;
			
			if (floatGrab!=null) {
				// If the label was released outside every row, it returns to the row and slot it
				// was lifted from, which are kept in flqyi and flqxi.
				if (floatLabelQY==-1) {
					floatLabelQY = flqyi;
					floatLabelQX = flqxi;
				}
				// Row -1 means the label came from no tracked row, so it is appended to the middle
				// row.
				if (floatLabelQY==-1) {
					synchronized (uLock) {
						if (numULabels==0) {
							spareGrabs.add(floatGrab);
							if (floatLabel!=null) {
								numULabels++;
								uLabels.add(floatLabel);
							}
						}
						else {
							numULabels++;
							uLabels.add(floatGrab);
							if (floatLabel!=null) {
								numULabels++;
								uLabels.add(floatLabel);
							}
						}
					}
				}
				else if (floatLabelQY==0) {
					synchronized (tLock) {
						// An empty row needs no separator, so the grab bar goes back to the spares and
						// only the label is added.
						if (numTLabels==0) {
							spareGrabs.add(floatGrab);
							if (floatLabel!=null) {
								numTLabels++;
								tLabels.add(floatLabel);
							}
						}
						else {
							numTLabels += 2;
							// A slot of -2 means before the first label, so the label goes at index 0
							// followed by its grab bar. Otherwise the grab bar goes after the label at
							// index QX, followed by the dragged label. Both cases keep the label,
							// grab, label pattern.
							if (floatLabelQX==-2) {
								tLabels.add(floatLabelQX+2, floatLabel);
								tLabels.add(floatLabelQX+3, floatGrab);
							}
							else {
								tLabels.add(floatLabelQX+1, floatGrab);
								tLabels.add(floatLabelQX+2, floatLabel);
							}
						}
					}
				}
				else if (floatLabelQY==1) {
					synchronized (uLock) {
						if (numULabels==0) {
							spareGrabs.add(floatGrab);
							if (floatLabel!=null) {
								numULabels++;
								uLabels.add(floatLabel);
							}
						}
						else {
							numULabels += 2;
							if (floatLabelQX==-2) {
								uLabels.add(floatLabelQX+2, floatLabel);
								uLabels.add(floatLabelQX+3, floatGrab);
							}
							else {
								uLabels.add(floatLabelQX+1, floatGrab);
								uLabels.add(floatLabelQX+2, floatLabel);
							}
						}
					}
				}
				else if (floatLabelQY==2) {
					synchronized (bLock) {
						if (numBLabels==0) {
							spareGrabs.add(floatGrab);
							if (floatLabel!=null) {
								numBLabels++;
								bLabels.add(floatLabel);
							}
						}
						else {
							numBLabels += 2;
							if (floatLabelQX==-2) {
								bLabels.add(floatLabelQX+2, floatLabel);
								bLabels.add(floatLabelQX+3, floatGrab);
							}
							else {
								bLabels.add(floatLabelQX+1, floatGrab);
								bLabels.add(floatLabelQX+2, floatLabel);
							}
						}
					}
				}
			}
			// The drag state is reset, including floatLabelQY to -1, so the next drag starts with
			// no slot chosen.
			floatGrab = null;
			floatLabel = null;
			floatLabelQY = -1;
			setLayouts();
			
			for (int i=0;i<numBLabels;i++)
	    		bLabels.get(i).touched = false;
			for (int i=0;i<numTLabels;i++)
				tLabels.get(i).touched = false;
			for (int i=0;i<numULabels;i++)
				uLabels.get(i).touched = false;
		}
		else {
			if (tact==MotionEvent.ACTION_DOWN) {
				// The row is chosen once, on ACTION_DOWN, by testing the touch y against each
				// row's bottom edge from top to bottom. Later moves stay in that row. touchOff
				// records loff plus x, so scrolling follows the finger as touchOff - tx.
				if (tLabels.size()>0 && ty<tLabels.get(0).B) {
					touchingTop = true;
					touchingMiddle = false;
					touchingBottom = false;
					touchOff = tLabels.loff+tx;
				}
				else if (uLabels.size()>0 && ty<uLabels.get(0).B) {
					touchingMiddle = true;
					touchingTop = false;
					touchingBottom = false;
					touchOff = uLabels.loff+tx;
				}
				else {
					touchingBottom = true;
					touchingMiddle = false;
					touchingTop = false;
					touchOff = bLabels.loff+tx;
				}
			}
			if (floatLabel!=null) {
				floatLabel.x = (int) (tx-floatLabelXOff);
				floatLabel.y = (int) (ty-floatLabelYOff);
				floatLabelCX = floatLabel.x+floatLabelHW;
				floatLabelCY = floatLabel.y+floatLabelHH;
				// While dragging, the label's centre picks the row. Within the row, xp becomes the
				// last even index (a label, never a grab) whose centre is left of the dragged
				// centre. -2 means the dragged label is left of all of them.
				if (floatLabelCY<tLabelBotY && floatLabelCY>tLabelTopY) {
					int xp = -2;
					for (int i=0;i<numTLabels;i+=2) {
						if (floatLabelCX>=tLabels.get(i).cx-tLabels.loff)
							xp = i;
						else
							break;
					}
					floatLabelQY = 0;
					floatLabelQX = xp;
					vibrateOnNewQPos();
				}
				else if (floatLabelCY<uLabelBotY && floatLabelCY>uLabelTopY) {
					int xp = -2;
					for (int i=0;i<numULabels;i+=2) {
						if (floatLabelCX>=uLabels.get(i).cx-uLabels.loff)
							xp = i;
						else
							break;
					}
					floatLabelQY = 1;
					floatLabelQX = xp;
					vibrateOnNewQPos();
				}
				else if (floatLabelCY<bLabelBotY && floatLabelCY>bLabelTopY) {
					int xp = -2;
					for (int i=0;i<numBLabels;i+=2) {
						if (floatLabelCX>=bLabels.get(i).cx-bLabels.loff)
							xp = i;
						else
							break;
					}
					floatLabelQY = 2;
					floatLabelQX = xp;
					vibrateOnNewQPos();
				}
				else
					floatLabelQY = -1;
				// Holding a dragged label within twice the slider width of either edge scrolls
				// that row. The speed grows linearly to tickW*maxSlideVel at the screen edge. For
				// example, at tx = 0 slideVel is -1.5 tickW.
				if (floatLabelQY>-1) {
					if (tx<sheet.udSlider.w*2) {
						slideVel = -sheet.tickW*maxSlideVel*(1-tx/(sheet.udSlider.w*2));
						slidingTopGrab = floatLabelQY==0;
						slidingMiddleGrab = floatLabelQY==1;
						slidingBottomGrab = floatLabelQY==2;
					}
					else if (tx>sheet.screenW-sheet.udSlider.w*2) {
						slideVel = sheet.tickW*maxSlideVel*(tx-(sheet.screenW-sheet.udSlider.w*2))/(sheet.udSlider.w*2);
						slidingTopGrab = floatLabelQY==0;
						slidingMiddleGrab = floatLabelQY==1;
						slidingBottomGrab = floatLabelQY==2;
					}
					else {
						slidingTopGrab = false;
						slidingMiddleGrab = false;
						slidingBottomGrab = false;
					}
				}
				else {
					slidingBottomGrab = false;
					slidingTopGrab = false;
					slidingMiddleGrab = false;
				}
			}
			if (touchingTop) {
				for (int i=0;i<numTLabels;i++) {
					// A touch that has started sliding the row, or that is carrying a label,
					// cannot mark labels as touched. Touching a grab bar turns the touch into a
					// row slide.
					tLabels.get(i).touched = !slidingTop && floatLabel==null && tLabels.get(i).contains(tx, ty, tLabels.loff);
					slidingTop = slidingTop||(tLabels.get(i).id==GRAB_BAR_ID && tLabels.get(i).touched);
					if (tLabels.get(i).touched && tLabels.get(i).id!=GRAB_BAR_ID && floatLabel==null) {
						floatLabelXOff = tx-(tLabels.get(i).x-tLabels.loff);
						floatLabelYOff = ty-tLabels.get(i).y;
						floatLabel = tLabels.get(i);
						floatLabelQY = 0;
						// Lifting the label at index i records slot i-2, the label before it, so
						// dropping it in place rebuilds the same order.
						floatLabelQX = i-2;
						flqyi = 0;
						flqxi = i-2;
						vibrateOnNewQPos();
						// The half sizes let the drag track the label's centre, not its corner.
						floatLabelHW = floatLabel.bmp.getWidth()/2;
						floatLabelHH = floatLabel.bmp.getHeight()/2;
						// The label and one neighbouring grab bar are removed together to keep the
						// alternating pattern. The preceding grab bar is taken if there is one,
						// otherwise the following one. A row left empty takes a spare grab
						// instead.
						synchronized (tLock) {
							tLabels.remove(i);
							numTLabels--;
							if (tLabels.size()>0) {
								numTLabels--;
								if (i>0) {
									floatGrab = tLabels.get(i-1);
									tLabels.remove(i-1);
								}
								else {
									floatGrab = tLabels.get(i);
									tLabels.remove(i);
								}
							}
							else {
								floatGrab = spareGrabs.get(0);
								spareGrabs.remove(0);
							}
						}
					}
				}
			}
			else if (touchingMiddle) {
				for (int i=0;i<numULabels;i++) {
					uLabels.get(i).touched = !slidingMiddle && floatLabel==null && uLabels.get(i).contains(tx, ty, uLabels.loff);
					slidingMiddle = slidingMiddle||(uLabels.get(i).id==GRAB_BAR_ID && uLabels.get(i).touched);
					if (uLabels.get(i).touched && uLabels.get(i).id!=GRAB_BAR_ID && floatLabel==null) {
						floatLabelXOff = tx-(uLabels.get(i).x-uLabels.loff);
						floatLabelYOff = ty-uLabels.get(i).y;
						floatLabel = uLabels.get(i);
						floatLabelQY = 1;
						floatLabelQX = i-2;
						flqyi = 1;
						flqxi = i-2;
						vibrateOnNewQPos();
						floatLabelHW = floatLabel.bmp.getWidth()/2;
						floatLabelHH = floatLabel.bmp.getHeight()/2;
						synchronized (uLock) {
							uLabels.remove(i);
							numULabels--;
							if (uLabels.size()>0) {
								numULabels--;
								if (i>0) {
									floatGrab = uLabels.get(i-1);
									uLabels.remove(i-1);
								}
								else {
									floatGrab = uLabels.get(i);
									uLabels.remove(i);
								}
							}
							else {
								floatGrab = spareGrabs.get(0);
								spareGrabs.remove(0);
							}
						}
					}
				}
			}
			else {
				for (int i=0;i<numBLabels;i++) {
					bLabels.get(i).touched = !slidingBottom && floatLabel==null && bLabels.get(i).contains(tx, ty, bLabels.loff);
					slidingBottom = slidingBottom||(bLabels.get(i).id==GRAB_BAR_ID && bLabels.get(i).touched);
					if (bLabels.get(i).touched && bLabels.get(i).id!=GRAB_BAR_ID && floatLabel==null) {
						floatLabelXOff = tx-(bLabels.get(i).x-bLabels.loff);
						floatLabelYOff = ty-bLabels.get(i).y;
						floatLabel = bLabels.get(i);
						floatLabelQY = 2;
						floatLabelQX = i-2;
						flqyi = 2;
						flqxi = i-2;
						vibrateOnNewQPos();
						floatLabelHW = floatLabel.bmp.getWidth()/2;
						floatLabelHH = floatLabel.bmp.getHeight()/2;
						synchronized (bLock) {
							bLabels.remove(i);
							numBLabels--;
							if (bLabels.size()>0) {
								numBLabels--;
								if (i>0) {
									floatGrab = bLabels.get(i-1);
									bLabels.remove(i-1);
								}
								else {
									floatGrab = bLabels.get(i);
									bLabels.remove(i);
								}
							}
							else {
								floatGrab = spareGrabs.get(0);
								spareGrabs.remove(0);
							}
						}
					}
				}
			}
			// The row slides only while a grab bar is held. Touching a label alone does not
			// scroll.
			if (slidingBottom) {
				moveBottomControls(tx);
			}
			else if (slidingTop) {
				moveTopControls(tx);
			}
			else if (slidingMiddle) {
				moveMiddleControls(tx);
			}
		}
    }
    
    /**
     * Vibrate on new q pos.
     */
    private void vibrateOnNewQPos() {
    	if (prevQY!=floatLabelQY || prevQX!=floatLabelQX) {
    		sheet.tabby.vibrate();
    		prevQY=floatLabelQY;
    		prevQX=floatLabelQX;
    	}
    }
    
    /**
     * Touch.
     * 
     * @param tx the tx
     * @param ty the ty
     * @param tact the tact
     * @return the int
     */
    public int touch(float tx, float ty, int tact) {
		// On release, the id of a label is returned only if it was touched and the finger is still
		// inside it, so sliding off a label cancels the press. The middle row is not checked here.
		if (tact==MotionEvent.ACTION_UP || tact==MotionEvent.ACTION_CANCEL) {
			slidingBottom = false;
			slidingTop = false;
			touchingControls = false;
			for (int i=0;i<numTLabels;i++)
				if (tLabels.get(i).touched) {
					if (tLabels.get(i).contains(tx, ty, tLabels.loff)) {
						for (int j=0;j<numBLabels;j++)
				    		bLabels.get(j).touched = false;
						for (int j=0;j<numTLabels;j++)
							tLabels.get(j).touched = false;
					    return tLabels.get(i).id;
					}
				}
			for (int i=0;i<numBLabels;i++)
				if (bLabels.get(i).touched) {
					if (bLabels.get(i).contains(tx, ty, bLabels.loff)) {
						for (int j=0;j<numBLabels;j++)
				    		bLabels.get(j).touched = false;
						for (int j=0;j<numTLabels;j++)
							tLabels.get(j).touched = false;
						return bLabels.get(i).id;
					}
				}
			// CANCEL_ID is returned when a release lands on no touched label. -1 is returned for
			// every non-release event.
			return CANCEL_ID;
		}
		else {
			if (tact==MotionEvent.ACTION_DOWN) {
				// Outside edit mode only the top and bottom rows respond. Any touch not above the
				// top row's bottom edge goes to the bottom row.
				touchingTop = tLabels.size()>0 && ty<tLabels.get(0).B;
				if (touchingTop)
					this.touchOff = tLabels.loff+tx;
				else
					this.touchOff = bLabels.loff+tx;
			}
			if (touchingTop) {
				for (int i=0;i<numTLabels;i++) {
					tLabels.get(i).touched = !slidingTop && tLabels.get(i).contains(tx, ty, tLabels.loff);
					slidingTop = slidingTop||(tLabels.get(i).id==GRAB_BAR_ID && tLabels.get(i).touched);
					if (tLabels.get(i).touched) {
					}
				}
			}
			else {
				for (int i=0;i<numBLabels;i++) {
					bLabels.get(i).touched = !slidingBottom && bLabels.get(i).contains(tx, ty, bLabels.loff);
					slidingBottom = slidingBottom||(bLabels.get(i).id==GRAB_BAR_ID && bLabels.get(i).touched);
					if (bLabels.get(i).touched) {
					}
				}
			}
			if (slidingBottom) {
				moveBottomControls(tx);
			}
			else if (slidingTop) {
				moveTopControls(tx);
			}
			else if (slidingMiddle) {
				moveMiddleControls(tx);
			}
			// touchingControls is true while any label in the active row is touched.
			touchingControls = false;
			if (touchingTop) {
				for (int i=0;i<numTLabels;i++) {
					touchingControls = touchingControls||tLabels.get(i).touched;
				}
			}
			else {
				for (int i=0;i<numBLabels;i++) {
					touchingControls = touchingControls||bLabels.get(i).touched;
				}
			}
		}
		return -1;
	}
    
    /**
     * Move top controls.
     * 
     * @param tx the tx
     */
    private void moveTopControls(float tx) {
		// Near a screen edge the row scrolls by slideVel in advanceState. Elsewhere the row
		// follows the finger directly.
		if (!moveControls(tx)) {
    		moveTopControlsTo(touchOff-tx);
    	}
	}
    
    /**
     * Move top controls to.
     * 
     * @param nextLoff the next loff
     * @return true, if successful
     */
    private boolean moveTopControlsTo(float nextLoff) {
    	// The offset is clamped to 0 through maxTloff. The result is false when clamped, so
    	// advanceState stops shifting touchOff at the ends.
    	boolean rbool = true;
    	if (nextLoff<0) {
    		rbool = false;
    		nextLoff = 0;
    	}
    	else if (nextLoff>maxTloff) {
    		rbool = false;
    		nextLoff = maxTloff;
    	}
    	tLabels.loff = nextLoff;
    	return rbool;
    }
    
    /**
     * Move middle controls.
     * 
     * @param tx the tx
     */
    private void moveMiddleControls(float tx) {
		if (!moveControls(tx)) {
    		moveMiddleControlsTo(touchOff-tx);
    	}
	}
    
    /**
     * Move middle controls to.
     * 
     * @param nextLoff the next loff
     * @return true, if successful
     */
    private boolean moveMiddleControlsTo(float nextLoff) {
    	boolean rbool = true;
    	if (nextLoff<0) {
    		rbool = false;
    		nextLoff = 0;
    	}
    	else if (nextLoff>maxUloff) {
    		rbool = false;
    		nextLoff = maxUloff;
    	}
    	uLabels.loff = nextLoff;
    	return rbool;
    }
    
    /**
     * Move bottom controls.
     * 
     * @param tx the tx
     */
    private void moveBottomControls(float tx) {
		if (!moveControls(tx)) {
    		moveBottomControlsTo(touchOff-tx);
    	}
	}
    
    /**
     * Move bottom controls to.
     * 
     * @param nextLoff the next loff
     * @return true, if successful
     */
    private boolean moveBottomControlsTo(float nextLoff) {
    	boolean rbool = true;
    	if (nextLoff<0) {
    		rbool = false;
    		nextLoff = 0;
    	}
    	else if (nextLoff>maxBloff) {
    		rbool = false;
    		nextLoff = maxBloff;
    	}
    	bLabels.loff = nextLoff;
    	return rbool;
    }
    
    /**
     * Move controls.
     * 
     * @param tx the tx
     * @return true, if successful
     */
    private boolean moveControls(float tx) {
    	boolean rbool = true;
    	// The edge zones are twice the slider width. Speed rises linearly from 0 at the inner edge
    	// to tickW*maxSlideVel at the screen edge. The sign here is opposite to the drag-label
    	// case in touchEdit. The result is false, with slideVel 0, in the centre.
    	if (tx<sheet.udSlider.w*2) {
			slideVel = sheet.tickW*maxSlideVel*(1-tx/(sheet.udSlider.w*2));
		}
		else if (tx>sheet.screenW-sheet.udSlider.w*2) {
			slideVel = -maxSlideVel*sheet.tickW*(tx-(sheet.screenW-sheet.udSlider.w*2))/(sheet.udSlider.w*2);
		}
		else {
			slideVel = 0;
			rbool = false;
		}
		return rbool;
    }
    
    /**
     * Sets the edit mode.
     * 
     * @param ed the new edit mode
     */
    public void setEditMode(boolean ed) {
    	editMode = ed;
    	// Leaving edit mode calls setPrefs(true) on tabby.
    	if (!ed)
    		sheet.tabby.setPrefs(true);
    }
    
    /**
    * Draw.
    * 
    * @param c The Canvas
    */
   public void draw(Canvas c) {
   	// In edit mode the whole screen is darkened in bands that fade from the centre outwards: the
   	// centre band uses alpha 0xC0 and each band further out is lighter, down to 0x30 at the top
   	// and bottom edges.
   	if (editMode) {
   		// The clip is replaced, not intersected, so any clip set earlier on this canvas does not
   		// limit the overlay or the labels.
   		c.clipRect(0, 0, sheet.screenW, sheet.screenH, Region.Op.REPLACE);
   		screenPaint.setColor(screenCol1);
   		c.drawRect(0, screenY1, sheet.screenW, screenY2, screenPaint);
   		screenPaint.setColor(screenCol2);
   		c.drawRect(0, screenY3, sheet.screenW, screenY1, screenPaint);
   		c.drawRect(0, screenY2, sheet.screenW, screenY4, screenPaint);
   		screenPaint.setColor(screenCol3);
   		c.drawRect(0, screenY5, sheet.screenW, screenY3, screenPaint);
   		c.drawRect(0, screenY4, sheet.screenW, screenY6, screenPaint);
   		screenPaint.setColor(screenCol4);
   		c.drawRect(0, 0, sheet.screenW, screenY5, screenPaint);
   		c.drawRect(0, screenY6, sheet.screenW, sheet.screenH, screenPaint);
   		// When a dragged label's slot is before the first item or at the last index, a cursor bar
   		// is drawn just outside that end. An empty row shows the cursor at half a tick width.
   		if (floatLabel!=null) {
   			if (floatLabelQY==0) {
   				if (numTLabels>0) {
   					if (floatLabelQX<0)
   						c.drawBitmap(cursorBmp,
   								tLabels.get(0).x-tLabels.loff-cursorBmp.getWidth(),
   								tLabels.get(0).y,
   								null);
   					else 
   						if (floatLabelQX==numTLabels-1)
   							c.drawBitmap(cursorBmp,
   									tLabels.get(numTLabels-1).R-tLabels.loff,
   									tLabels.get(numTLabels-1).y,
   									null);
   				}
   				else 
   					c.drawBitmap(cursorBmp,
   							sheet.tickW/2f,
   							tLabelTopY,
   							null);
   			}
   			else if (floatLabelQY==1) {
   				if (numULabels>0) {
   					if (floatLabelQX<0)
   						c.drawBitmap(cursorBmp,
   								uLabels.get(0).x-uLabels.loff-cursorBmp.getWidth(),
   								uLabels.get(0).y,
   								null);
   					else 
   						if (floatLabelQX==numULabels-1)
   							c.drawBitmap(cursorBmp,
   									uLabels.get(numULabels-1).R-uLabels.loff,
   									uLabels.get(numULabels-1).y,
   									null);
   				}
   				else 
   					c.drawBitmap(cursorBmp,
   							sheet.tickW/2f,
   							uLabelTopY,
   							null);
   			}
   			else if (floatLabelQY==2) {
   				if (numBLabels>0) {
   					if (floatLabelQX<0)
   						c.drawBitmap(cursorBmp,
   								bLabels.get(0).x-bLabels.loff-cursorBmp.getWidth(),
   								bLabels.get(0).y,
   								null);
   					else 
   						if (floatLabelQX==numBLabels-1)
   							c.drawBitmap(cursorBmp,
   									bLabels.get(numBLabels-1).R-bLabels.loff,
   									bLabels.get(numBLabels-1).y,
   									null);
   				}
   				else 
   					c.drawBitmap(cursorBmp,
   							sheet.tickW/2f,
   							bLabelTopY,
   							null);
   			}
   		}
   		synchronized(uLock) {
	   		for (int i=0;i<numULabels;i++) 
					if (uLabels.get(i).draw) {
						// The item just after the chosen slot is drawn as the cursor bar, showing
						// where the dragged label will go.
						if (floatLabel!=null && floatLabelQY==1 && i==floatLabelQX+1) {
							c.drawBitmap(cursorBmp,
									uLabels.get(i).x-uLabels.loff,
									uLabels.get(i).y,
									null);
						}
						else
						if (uLabels.get(i).touched && uLabels.get(i).isButton)
							c.drawBitmap(uLabels.get(i).bmp,
							uLabels.get(i).x-uLabels.loff,
									uLabels.y,
									null);
						else 
							if (uLabels.get(i).id!=TITLE_L_ID && uLabels.get(i).id!=GRAB_BAR_ID)
								c.drawBitmap(uLabels.get(i).bmp,
										uLabels.get(i).x-uLabels.loff,
											uLabels.y,
											middleFPaint);
							else
								c.drawBitmap(uLabels.get(i).bmp,
										uLabels.get(i).x-uLabels.loff,
											uLabels.y,
											null);
					}
   		}
   	}
   	else {
   		// Outside edit mode, drawing is clipped so the labels never paint over the slider strip of
   		// width udSlider.w on the right.
   		c.clipRect(0, 0, sheet.screenW-sheet.udSlider.w, sheet.screenH, Region.Op.REPLACE);
   	}
   	synchronized(tLock) {
	   	for (int i=0;i<numTLabels;i++)
				if (tLabels.get(i).draw) {
					if (floatLabel!=null && floatLabelQY==0 && i==floatLabelQX+1) {
						c.drawBitmap(cursorBmp,
								tLabels.get(i).x-tLabels.loff,
								tLabels.get(i).y,
								null);
					}
					else
						if (tLabels.get(i).touched && tLabels.get(i).isButton)
							c.drawBitmap(tLabels.get(i).bmp,
									tLabels.get(i).x-tLabels.loff,
											tLabels.y,
											null);
						else 
							if (tLabels.get(i).id!=TITLE_L_ID && tLabels.get(i).id!=GRAB_BAR_ID)
								c.drawBitmap(tLabels.get(i).bmp,
										tLabels.get(i).x-tLabels.loff,
											tLabels.y,
											titleFPaint);
							else
								c.drawBitmap(tLabels.get(i).bmp,
										tLabels.get(i).x-tLabels.loff,
											tLabels.y,
											null);
				}
   	}
   	synchronized(bLock) {
	   	for (int i=0;i<numBLabels;i++)
				if (bLabels.get(i).draw) {
					if (floatLabel!=null && floatLabelQY==2 && i==floatLabelQX+1) {
						c.drawBitmap(cursorBmp,
								bLabels.get(i).x-bLabels.loff,
								bLabels.get(i).y,
								null);
					}
					else
						if (bLabels.get(i).touched && bLabels.get(i).isButton)
							c.drawBitmap(bLabels.get(i).bmp,
									bLabels.get(i).x-bLabels.loff,
											bLabels.y,
											null);
						else 
							if (bLabels.get(i).id!=TITLE_L_ID && bLabels.get(i).id!=GRAB_BAR_ID)
								c.drawBitmap(bLabels.get(i).bmp,
										bLabels.get(i).x-bLabels.loff,
											bLabels.y,
											textFPaint);
							else
								c.drawBitmap(bLabels.get(i).bmp,
										bLabels.get(i).x-bLabels.loff,
											bLabels.y,
											null);
				}
   	}
   	// The dragged label is drawn last, at its absolute finger position, so it appears above every
   	// row.
   	if (editMode && floatLabel!=null)
		c.drawBitmap(floatLabel.bmp,
				floatLabel.x,
	   		floatLabel.y,
				null);
   }
    
    /**
     * Advance state.
     */
    public void advanceState() {
    	// Each frame, a sliding row moves by slideVel. touchOff shifts by the same amount only
    	// when the move was not clamped, so the finger keeps the same hold on the row.
    	if (slidingBottom || slidingBottomGrab) {
    		if (moveBottomControlsTo(bLabels.loff+slideVel))
    			touchOff += slideVel;
    	}
    	else if (slidingTop || slidingTopGrab) {
    		if (moveTopControlsTo(tLabels.loff+slideVel))
    			touchOff += slideVel;
    	}
    	else if (slidingMiddle || slidingMiddleGrab) {
    		if (moveMiddleControlsTo(uLabels.loff+slideVel))
    			touchOff += slideVel;
    	}
    }
    
    /**
     * The Class LArrayList.
     */
    public class LArrayList extends ArrayList<Label> {
	    
	    /** The y. */
	    float y;
    	
	    /** The loff. */
	    float loff = 0;
    }
    
    /**
     * The Class Label.
     */
    public class Label {
    	
    	/** The text. */
    	String text;
    	
    	/** The x. */
    	int x;
    	
    	/** The y. */
    	int y;
    	
    	/** The r. */
    	int R;
    	
    	/** The b. */
    	int B;
    	
    	/** The cx. */
    	int cx;
    	
    	/** The cy. */
    	int cy;
    	
    	/** The is button. */
    	boolean isButton;
    	
    	/** The id. */
    	int id;
    	/** The bmp. */
    	Bitmap bmp;
    	/** The draw. */
    	boolean draw = false;
    	
    	/** The touched. */
    	boolean touched = false;
    	
    	/** The p. */
    	Paint p = null;
    	
    	/**
	     * Instantiates a new label.
	     * 
	     * @param text the text
	     * @param id the id
	     * @param p the p
	     * @param button the button
	     */
	    Label(String text, int id, Paint p, boolean button) {
    		this.text = text;
    		this.id = id;
    		this.p = p;
    		this.isButton = button;
    	}
    	
    	/**
	     * Make.
	     * 
	     * @param text the text
	     */
	    private void make(String text) {
    		this.text = text;
    		make();
    	}
    	
    	/**
	     * Make.
	     */
	    public void make() {
    		draw = false;
    		bmp = sheet.tabby.makeTrackLabel(text, sheet.textSize*tsMulti, p);
    		draw = true;
    	}
    	
    	/**
    	 * Sets the pos.
    	 * 
    	 * @param x the x
    	 * @param y the y
    	 */
    	public void setPos(int x, int y) {
    		this.x = x;
    		this.y = y;
    		// R and B are exclusive edges computed from the bitmap, so bmp must be set before
    		// setPos is called.
    		R = bmp.getWidth()+x;
    		B = bmp.getHeight()+y;
    		cx = bmp.getWidth()/2+x;
    		cy = bmp.getHeight()/2+y;
    	}
    	
    	/**
    	 * Contains.
    	 * 
    	 * @param tx the tx
    	 * @param ty the ty
    	 * @param loff the loff
    	 * @return true, if successful
    	 */
    	public boolean contains(float tx, float ty, float loff) {
    		// The bounds are strict and shifted left by the row's scroll offset, so a touch
    		// exactly on an edge misses the label.
    		return tx>x-loff
    				&&tx<R-loff
    				&&ty>y
    				&&ty<B;
    	}
    }
}
