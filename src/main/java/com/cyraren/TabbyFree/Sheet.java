/*
 * Holds the tab editor's editing model and view state. This covers the tracks and their display
 * order, sheet-wide tempo and bar-line changes, tick-to-pixel geometry, and the undo/redo stacks
 * of Command objects. Touches enter through touch(), which routes them to the note wheel, the
 * edit-tracks list, the controls, the sliders, or the position marker and selector. advanceState()
 * runs each frame to turn long holds into select mode and to apply edge scrolling, and draw()
 * paints the current state. Editing methods change tracks or effect lists and append Commands to a
 * caller-supplied stack, so undo and redo can replay them against this Sheet. setSizes runs from
 * the constructor, and init needs at least one track in trackOrders.
 */
package com.cyraren.TabbyFree;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.cyraren.Tabby.Commands.AddEndSpaceComd;
import com.cyraren.Tabby.Commands.AddNoteComd;
import com.cyraren.Tabby.Commands.AddSheetFXComd;
import com.cyraren.Tabby.Commands.AddStringFXComd;
import com.cyraren.Tabby.Commands.AddTrackComd;
import com.cyraren.Tabby.Commands.AddTrackFXComd;
import com.cyraren.Tabby.Commands.Command;
import com.cyraren.Tabby.Commands.CommandGroup;
import com.cyraren.Tabby.Commands.GroupNotesComd;
import com.cyraren.Tabby.Commands.GroupSheetFXComd;
import com.cyraren.Tabby.Commands.InsertTrackSpaceComd;
import com.cyraren.Tabby.Commands.SetBarLinesComd;
import com.cyraren.Tabby.Commands.TrackInstChangeComd;
import com.cyraren.Tabby.Commands.TrackNameChangeComd;
import com.cyraren.Tabby.Commands.TrackOrderComd;
import com.cyraren.Tabby.Commands.TrackTuningChange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Sheet{
	Bitmap muteB;
	Bitmap muteGrayB;
	Bitmap soloB;
	Bitmap soloGrayB;
	Bitmap muteXB;
	Bitmap muteXGrayB;
	public String currentTabName = null;
	public final EditTracksScreen ets = new EditTracksScreen();
	MyOnCompletionListener ocl;
	/**
	 * Returned by addTrackEffect and remTrackEffect when no earlier value existed at a tick.
	 * setupPlayThread also uses it as the "before any tempo change" index.
	 */
	public final static int NO_VALUE = -1;
	SQLiteDatabase myDB = null;
	final String PREF_TABLE = "pref";
	final String FIRST_TIME_POPUP_TABLE = "firstTime";
	final String MY_DB_FILE = "myDB.db";
	
	Bitmap bling;
	Bitmap numSheet;
	float stringH, staffH;
	float tickW;
	Bitmap pointer;
	float pointerTipX, pointerTipY;
	float grabOff, grabLPOff;
	float screenW, screenH;
	int screenWi, screenHi;
	float editTracksL, editTracksR, editTracksB, editTracksW;
	float etClipL, etClipR, etClipB, etWinH;
	final float ptyPercent = .125f;
	final float ptxPercent = .1f;
	boolean midiPreview = true;
	final int settingsPrefs = 1;
	int lastTutorial = 0;
	int showTutorial = -1;
	final String UNDID = "undid ";
	final String REDID = "redid ";
	final String NO_UNDO = "nothing to undo";
	final String NO_REDO = "nothing to redo";
	/**
	 * Sheet tick at which incrementCursor reports that playback has reached its end; playMidi sets
	 * it to the requested toTick.
	 */
	private int maxPlayTick = 0;
	/**
	 * Effect id stored in every AddSheetFXComd that targets tempoChanges.
	 */
	public final static int FX_ID_TEMPO = 1;
	/**
	 * Snapshot of trackOrders taken by enterEditTracksMode and compared by leaveEditTracksMode to
	 * decide whether to record a TrackOrderComd; it is null outside that mode.
	 */
	ArrayList<Integer> prevOrders;
	int tempHBR;
	
	boolean editTracksMode = false;
	final float masterOffsetMulti = 1.5f;
	final float portraitMOM = 2f;
	float masterOffset = 0, landscapeMasterO = 0;
	int halfBendRange = 4;
	final int initTempo = 120;
	int tempo = 120;
	/**
	 * Each sheet tick holds ppq/tickMulti real ticks in the effect lists, so bandsPerBeat =
	 * (int)(24/6f) = 4 play-cursor steps per beat. Real tick 13 maps to sheet tick (int)(13/6f) =
	 * 2.
	 */
	int ppq = 24;
	PlayThread playThread;
	float tickMulti = 6f;
	int bandsPerBeat = (int)(ppq/tickMulti);
	/**
	 * The -.5 shifts the truncation in touch() so a touch (ty - masterOffset)/stringH = 2.0 string
	 * heights down becomes (int)1.5 = row 1.
	 */
	float topPos = -.5f, leftPos = 0;
	/**
	 * drawSheet gates all drawing; playing is set by PlayThread and read on the touch path to
	 * block edits and scrolling during playback.
	 */
	AtomicBoolean drawSheet = new AtomicBoolean(false);
	AtomicBoolean playing = new AtomicBoolean(false);
	
	Canvas numCan;
	/**
	 * Filled by undo, drained by redo, and emptied by MArrayList.add whenever a new command is
	 * recorded.
	 */
	private final ArrayList<Command> redoStack = new ArrayList<Command>();
	
	/**
	 * A plain add clears the redo stack, so any new edit discards redo history; redo uses safeAdd
	 * instead so the entries still waiting to be redone survive.
	 */
	final MArrayList undoStack = new MArrayList();
	
	final int numSprites = 2;
	final String [] spriteNames = new String [numSprites];
	final Bitmap [] bmps = new Bitmap[numSprites];
	final Ani [] anis = new Ani[numSprites];
	final SpriteInfo spin = new SpriteInfo();
	final Matrix mat = new Matrix();
	/**
	 * One flag per sheet tick, true where a bar line falls; rebuilt by setTickBars and trimmed to
	 * totalTicks there.
	 */
	final ArrayList<Boolean> tickBars = new ArrayList<Boolean>();
	/**
	 * Bar-line spacing changes, each with equal realTick and sheetTick; addTickBarChange drops
	 * every change after the new one, so the list stays in tick order.
	 */
	public final ArrayList<TrackEffect> tickBarChanges = new ArrayList<TrackEffect>();
	/**
	 * Kept sorted by realTick by addTrackEffect; setupPlayThread and PlayThread walk it in order
	 * and rely on that.
	 */
	public final ArrayList<TrackEffect> tempoChanges = new ArrayList<TrackEffect>();
	
	/**
	 * A second ACTION_DOWN within handGrabTime ms of the previous one sets handGrabMode, in which
	 * the sheet follows the finger.
	 */
	boolean handGrabMode = false;
	long handGrabTimer = -1;
	long handGrabTime = 350;
	
	/**
	 * Ticks added to leftPos on each advanceState while edge scrolling; setVelFromTX keeps its
	 * magnitude at or below grabVel.
	 */
	float grabLPOffVel = 0;
	final float grabVel = 1.5f;
	
	float touchDownX = 0;
	boolean pmSliding = false;
	boolean selectSliding = false;
	
	MediaPlayer mp = null;
	
	/**
	 * Open-string note numbers, six per instrument, listed in string order.
	 */
	final int [] guitarOpenNotes = {64, 59, 55, 50, 45, 40};
	final int [] bassOpenNotes = {52, 47, 43, 38, 33, 28};
	final int [] drumOpenNotes = {49, 37, 46, 42, 38, 35};
	/**
	 * mnToF maps note number 33 to 55 and doubles the result every 12 steps.
	 */
	final float A1MN = 33f, A1F = 55f;
	/**
	 * tstr and tpos hold the string row and sheet tick under the last touch; advanceState passes
	 * them to enterSelectMode when a hold lasts long enough.
	 */
	int tstr, tstrOff = 0;
	int tpos;
	/**
	 * Sheet tick of the play cursor, advanced by incrementCursor from PlayThread.
	 */
	int cursorPos = 0;
	int ticksPerBeat = 4;
	int beatsPerMeasure = 4;
	int ticksPerMeasure = ticksPerBeat * beatsPerMeasure;
	final float staffScreenHRat = .7f;
	final int initTicks = 100;
	/**
	 * Sheet length in ticks, 100 at start; it changes through addTicksAtEnd and
	 * removeTicksFromEnd.
	 */
	int totalTicks = initTicks;
		
	final float ticksPSLand = 20;
	/**
	 * Visible width in ticks. ticksPerHalfScreen and tickScreenWRat are computed once from the
	 * landscape value of 20, giving 10 and 1/20.
	 */
	float ticksPerScreen = ticksPSLand;
	float ticksPerHalfScreen = ticksPerScreen/2f;
	final float tickScreenWRat = 1f/ticksPerScreen;
	
	final Paint editTracksBPaint = new Paint();
	final int editTBorderCol = 0xFFA0A0A0;
	final Paint editTrackPaint = new Paint();
	final int editTrackCol1 = 0xB0000000;
	final int editTrackCol2 = 0x50101010;
	
	final String TRACK = "track ";
	
	final float textSizeMulti = .2f;
	float textSize = 0;
	final Paint textFPaint = new Paint();
	/**
	 * Each row builds one output channel (R, G, B, A) as a weighted sum of input R, G, B, A plus
	 * the last column. Here every colour channel copies input red, and alpha becomes .3 times
	 * input red.
	 */
	final float textColorMatrix1[] = {  	1f, 0f, 0f, 0f, 0f,   // R
											1f, 0f, 0f, 0f, 0f,  // G
											1f, 0f, 0f, 0f, 0f,   // B
											.3f, 0f, 0f, 0f, 0f};	// A

	final ColorMatrixColorFilter textCMCF1 = new ColorMatrixColorFilter(textColorMatrix1);
	
	final Paint textFGlow = new Paint();
	final float textGlowMatrix1[] = {  	.63f, 0f, 0f, 0f, 0f,   	   		// R
											1f, 0f, 0f, 0f, 0f,  					// G
											.63f, 0f, 0f, 0f, 0f,   				// B
											1f, 0f, 0f, 0f, 0f};		   			// A
	
	final ColorMatrixColorFilter glowCMCF1 = new ColorMatrixColorFilter(textGlowMatrix1);
	
	final Paint makeFade = new Paint();
	/**
	 * Output colour is forced to 255 in R, G and B, and alpha is scaled to .35, so anything drawn
	 * with makeFade appears as faint white.
	 */
	final float fadeMatrix[] = { 	0f, 0f, 0f, 0f, 255f,   // R
									0f, 0f, 0f, 0f, 255f,  // G
									0f, 0f, 0f, 0f, 255f,   // B
									0f, 0f, 0f, .35f, 0f}; // A
	final ColorMatrixColorFilter fadeFilter = new ColorMatrixColorFilter(fadeMatrix);
	
	final Paint makeGlowFade = new Paint();
	final float glowFMatrix[] = { 	.63f, 0f, 0f, 0f, 0f,   // R
									0f, 1f, 0f, 0f, 0f,  // G
									0f, 0f, .63f, 0f, 0f,   // B
									0f, 0f, 0f, 1f, 0f}; // A
	final ColorMatrixColorFilter glowFFilter = new ColorMatrixColorFilter(glowFMatrix);
	
	final Paint makeYellow = new Paint();
	/**
	 * Colour comes from input alpha alone: R and G equal alpha and B is .63 of it, so the drawn
	 * shape takes one tint wherever it is opaque.
	 */
	final float yellowMatrix[] = { 	0f, 0f, 0f, 1f, 0f,   // R
									0f, 0f, 0f, 1f, 0f,  // G
									0f, 0f, 0f, .63f, 0f,   // B
									0f, 0f, 0f, 1f, 0f}; // A
	final ColorMatrixColorFilter yellowFilter = new ColorMatrixColorFilter(yellowMatrix);

	final Paint makeWhite = new Paint();
	/**
	 * RGB is forced to white and alpha is multiplied by 255, so after clamping any pixel with
	 * nonzero alpha becomes fully opaque white.
	 */
	final float colorMatrix[] = { 	0f, 0f, 0f, 0f, 255f,   // R
									0f, 0f, 0f, 0f, 255f,  // G
									0f, 0f, 0f, 0f, 255f,   // B
									0f, 0f, 0f, 255f, 0f}; // A
	final ColorMatrixColorFilter hitFilter = new ColorMatrixColorFilter(colorMatrix);

	final Paint makeLight = new Paint();
	/**
	 * Alpha is multiplied by 5 and clamped, so partly transparent pixels turn much more opaque
	 * while green stays and red and blue drop to .63.
	 */
	final float colorMatrix2[] = { 	.63f, 0f, 0f, 0f, 0f,   			   		// R
									0f, 1f, 0f, 0f, 0f,  					// G
									0f, 0f, .63f, 0f, 0f,   				// B
									0f, 0f, 0f, 5f, 0f};		   			// A
	final ColorMatrixColorFilter lightFilter = new ColorMatrixColorFilter(colorMatrix2);
	
	int numTracks = 0;
	
	/**
	 * Held while numTracks changes in removeTrack and while tracks are drawn in draw and
	 * EditTracksScreen.draw, so drawing never sees the count drop halfway through a frame.
	 */
	final Object tracksLock = new Object();
	/**
	 * Index into tracks, not into trackOrders, of the track being edited; updateUDslider searches
	 * trackOrders for it to find the display position.
	 */
	final AtomicInteger selTrack = new AtomicInteger(0);
	public final ArrayList<Track> tracks = new ArrayList<Track>();
	/**
	 * Maps display position to index in tracks; the track view and the edit-tracks list both read
	 * tracks through it.
	 */
	public final ArrayList<Integer> trackOrders = new ArrayList<Integer>();
	NumSelector numSel;
	final PosMarker posMarker = new PosMarker();
	final Controls controls = new Controls();
	boolean makeTempoWhite = false;
	
	public NumDraw numDraw;
	final LRSlider lrSlider = new LRSlider();
	final UDSlider udSlider = new UDSlider();
	final Selector selector = new Selector();
	
	public final Clipboard clipboard = new Clipboard();
	
	final Paint tickPaint = new Paint();
	int tickColor = 0xFF202020;
	/**
	 * A touch held on the same cell longer than selectModeThresh ms (800) makes advanceState enter
	 * select mode; lastTTime of -1 means no hold is being timed.
	 */
	int lastTPos = -1, lastTString = -1;
	long lastTTime = -1;
	long selectModeThresh = 800;
	
    public Tabby tabby;
    
    final Paint linePaint = new Paint();
    final Paint dimLinePaint = new Paint();
    
	TouchGuide guide;
    
	/**
	 * The constructor builds paints, filters and the touch guide, then calls setSizes for the
	 * first layout. It finally lays bar lines every ticksPerMeasure ticks from tick 1.
	 */
	public Sheet(float screenW, float screenH, Tabby tabby){
    	this.tabby = tabby;
    	
        linePaint.setColor(0xB0FFFFFF);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        dimLinePaint.setColor(0x40FFFFFF);
        dimLinePaint.setStyle(Paint.Style.STROKE);
        dimLinePaint.setStrokeWidth(2);
        
		int tgr;
	    // The guide size is 1/25 of screenW in portrait or of screenH in landscape, e.g. 720/25
	    // gives 28.
	    if (Tabby.portrait){
	    	tgr = (int)(screenW/25f);
	    }
	    else{
	    	tgr = (int)(screenH/25f);
	    }
		guide = new TouchGuide(tgr);
		
		setSizes(screenW, screenH);
		
		makeWhite.setColorFilter(hitFilter);
		makeFade.setColorFilter(fadeFilter);
		makeGlowFade.setColorFilter(glowFFilter);
		makeLight.setColorFilter(lightFilter);
		textFPaint.setColorFilter(textCMCF1);
		makeYellow.setColorFilter(yellowFilter);
		textFGlow.setColorFilter(glowCMCF1);
		
		editTracksBPaint.setColor(editTBorderCol);
		editTracksBPaint.setStyle(Paint.Style.STROKE);
		editTracksBPaint.setStrokeWidth(Tabby.strokeW);
		editTrackPaint.setStyle(Paint.Style.FILL);
		
		setTickBars(1, ticksPerMeasure);
	}
	
	/**
	 * Recomputes all pixel geometry from the screen size and orientation. It then refreshes the
	 * sliders and, once init has attached the controls, their layout. Every other size in the
	 * class derives from tickW, staffH and stringH set here.
	 */
	public void setSizes(float screenW, float screenH){
		this.screenW = screenW;
		screenWi = (int)screenW;
		this.screenH = screenH;
		screenHi = (int)screenH;
		if (Tabby.portrait){
			// Edit-tracks margin is 7.5% of the named side, truncated and doubled, e.g.
			// (int)(720*.075) = 54 becomes 108.
			editTracksL = (int)(screenW * .075f) * 2;
		}
		else{
			editTracksL = (int)(screenH * .075f) * 2;
		}
		editTracksR = screenW - editTracksL;
		editTracksB = screenH - editTracksL;
		editTracksW = screenW - editTracksL - editTracksR;
		
		// The clip area sits 2 px inside the border so the stroke drawn by editTracksBPaint stays
		// visible. etWinH is the list height left after equal top and bottom margins.
		etClipL = editTracksL + 2;
		etClipR = editTracksR - 2;
		etClipB = editTracksB - 2;
		etWinH = screenH - (etClipL * 2);
		
		ets.setTrackOrder();
		
		// numSel is null until init creates it.
		if (numSel != null){
			numSel.marbBoard.setButtonPositions(Tabby.portrait, true);
		}

		if (Tabby.portrait){
			// Tick width always comes from the long side over 20. In portrait, ticksPerScreen
			// shrinks by screenW/screenH so that ticksPerScreen * tickW still equals screenW. For
			// example 720x1280 gives tickW 64 and 11.25 ticks, and 11.25 * 64 = 720.
			tickW = tickScreenWRat * screenH;
			staffH = staffScreenHRat * screenW;
			stringH = staffH/7f;
			masterOffset = stringH * 3.5f;
		    ticksPerScreen = ticksPSLand * screenW/screenH;
		    textSize = textSizeMulti * screenW; 
		}
		else{
			tickW = tickScreenWRat * screenW;
			staffH = staffScreenHRat * screenH;
			stringH = staffH/7f;
			masterOffset = stringH * 1.5f;
		    ticksPerScreen = ticksPSLand;
		    textSize = textSizeMulti * screenH; 
		}
	    // landscapeMasterO is always 1.5 string heights, whatever the current orientation, and is
	    // handed to the controls layout.
	    landscapeMasterO = stringH * 1.5f;
	    
	    updateLRslider();
	    updateUDslider(false);
	    
	    // controls.sheet is set only by init, so the layout is skipped on the constructor's call.
	    // The last argument is half a string above the middle string of the first displayed track,
	    // and it needs at least one track.
	    if (controls.sheet != null){
	    	if (controls.lastSetPortrait != Tabby.portrait){
	    		controls.remakeLabels();
	    	}
	    	controls.setLayouts(screenW, masterOffset, landscapeMasterO, tickW, stringH,
	    			tracks.get(trackOrders.get(0)).stringYs[tracks.get(trackOrders.get(0)).numStrings - 1],
	    			tracks.get(trackOrders.get(0)).stringYs[tracks.get(trackOrders.get(0)).numStrings/2 - 1] - .5f * stringH);
		}
	}
	
	public void setTabby(Tabby tabby){
		this.tabby = tabby;
	}
	
	/**
	 * Must run after tracks exist. setSliders comes first because it attaches the udSlider that
	 * updateUDslider needs. The controls layout reads the first displayed track's string
	 * positions, and numSel is created here, which lets later setSizes calls reposition its board.
	 */
	public void init(){
	    setSliders();
		controls.setSheet(this);
		controls.setLayouts(screenW, masterOffset, landscapeMasterO, tickW, stringH,
    			tracks.get(trackOrders.get(0)).stringYs[tracks.get(trackOrders.get(0)).numStrings - 1],
    			tracks.get(trackOrders.get(0)).stringYs[tracks.get(trackOrders.get(0)).numStrings/2 - 1] - .5f * stringH);
		tickPaint.setStyle(Paint.Style.FILL);
		tickPaint.setColor(tickColor);
		numSel = new NumSelector(this);
		selTrack.set(0);
		posMarker.setSheet(this);
		guide.init(this);
	}
	
	/**
	 * Goes through MArrayList.add, so recording a command also discards the redo history.
	 */
	public void addToUndoStack(Command c){
		undoStack.add(c);
	}
	
	public void clearStacks(){
		undoStack.clear();
		redoStack.clear();
	}
	
	public void undo(){
		undo(true);
	}
	
	/**
	 * Pops the newest command, reverts it on this sheet and moves it to the redo stack. The entry
	 * is removed only after the toast has read its description. With an empty stack it only shows
	 * the "nothing to undo" toast when showToast is set.
	 */
	public void undo(boolean showToast){
		int stackPos = undoStack.size() - 1;
		if (stackPos >= 0){
			undoStack.get(stackPos).undo(this);
			redoStack.add(undoStack.get(stackPos));
			if (showToast){
				tabby.showSimpleToast(UNDID + undoStack.get(stackPos).description);
			}
			undoStack.remove(stackPos);
		}
		else{
			if (showToast){
				tabby.showSimpleToast(NO_UNDO);
			}
		}
	}
	
	/**
	 * Replays the newest undone command and returns it to the undo stack through safeAdd. A plain
	 * add would wipe the rest of the redo stack and allow only one redo in a row.
	 */
	public void redo(){
		int stackPos = redoStack.size() - 1;
		if (stackPos >= 0){
			redoStack.get(stackPos).redo(this);
			undoStack.safeAdd(redoStack.get(stackPos));
			tabby.showSimpleToast(REDID + redoStack.get(stackPos).description);
			redoStack.remove(stackPos);
		}
		else{
			tabby.showSimpleToast(NO_REDO);
		}
	}
	
	/**
	 * The sequence runs on its own thread so the caller returns at once; the guide is shared with
	 * draw(), which paints it each frame. If loadSequence returns false, nothing starts.
	 */
	public void performGuide(int s){
		if (guide.loadSequence(s)){
			guide.setHandColorRandom();
			new Thread() {
				@Override
				public void run() {
					guide.performSequence();
				}
			}.start();
		}
	}
	
	/**
	 * rtick is a real tick. The command is recorded only when a stack is given and the value
	 * actually changed; pval is NO_VALUE when no change existed at that tick. For example rtick 13
	 * is stored with sheet tick (int)(13/6f) = 2.
	 */
	public void addTempoChange(int rtick, int val, ArrayList<Command> comdStack){
		int pval = addTrackEffect(tempoChanges, rtick, val);
		int sheetT = (int)((float)rtick / tickMulti);
		if (comdStack != null && val != pval){
			comdStack.add(new AddSheetFXComd(FX_ID_TEMPO, rtick, sheetT, val, pval));
		}
	}
	
	public boolean remTempoChange(int tick, ArrayList<Command> comdStack){
		return remFXAddComd(tick, comdStack, FX_ID_TEMPO, tempoChanges);
	}
	
	/**
	 * Keeps fx sorted by realTick. An equal tick has its value replaced and the old value
	 * returned; otherwise the entry is inserted before the first later tick, or appended. For
	 * example, adding realTick 6 to [0, 12] inserts at index 1 and returns NO_VALUE.
	 */
	private int addTrackEffect(ArrayList<TrackEffect> fx, int rtick, int val){
		int pval;
		for (int i = 0; i < fx.size(); i++){
			if (fx.get(i).realTick == rtick){
				pval = fx.get(i).val;
				fx.get(i).val = val;
				return pval;
			}
			else if (fx.get(i).realTick > rtick){
				int sheetT = (int)((float)rtick / tickMulti);
				fx.add(i, new TrackEffect(rtick, sheetT, val));
				return NO_VALUE;
			}
		}
		
		int sheetT = (int)((float)rtick / tickMulti);
		fx.add(new TrackEffect(rtick, sheetT, val));
		return NO_VALUE;
	}
	
	/**
	 * One sheet tick spans Math.round(tickMulti) = 6 real ticks, so every real tick from tick*6 to
	 * tick*6+5 is cleared, e.g. tick 3 clears 18 to 23. The group is appended even when empty. The
	 * return is true only when a stack was given and something was removed.
	 */
	private boolean remFXAddComd(int tick, ArrayList<Command> comdStack, int fxid, ArrayList<TrackEffect> fx){
		ArrayList<AddSheetFXComd> sheetFXComds = new ArrayList<AddSheetFXComd>();
		boolean didSomething = false;
		for (int i = 0; i < Math.round(tickMulti); i++){
			int realT = (int)(tick * tickMulti) + i;
			int pval = remTrackEffect(fx, tick, realT);
			if (pval != NO_VALUE && comdStack != null){
				sheetFXComds.add(new AddSheetFXComd(fxid, realT, tick, NO_VALUE, pval));
				didSomething = true;
			}
		}
		if (comdStack != null){
			comdStack.add(new GroupSheetFXComd(sheetFXComds));
		}
		
		return didSomething;
	}
	
	/**
	 * Because fx is sorted by realTick, the scan stops at the first later entry and returns
	 * NO_VALUE. The tick argument is not read.
	 */
	private int remTrackEffect(ArrayList<TrackEffect> fx, int tick, int rtick){
		int pval;
		for (int i = 0; i < fx.size(); i++){
			if (fx.get(i).realTick == rtick){
				pval = fx.get(i).val;
				fx.remove(i);
				return pval;
			}
			else if (fx.get(i).realTick > rtick){
				return NO_VALUE;
			}
		}
		return NO_VALUE;
	}
	
	/**
	 * Reapplies only the newest bar change from its tick to the end, or default bars from tick 1.
	 * This is enough after the sheet length changes, since only the tail needs new flags.
	 */
	private void updateTickBars(){
		int tbSize = tickBarChanges.size();
		if (tbSize > 0){
			setTickBars(tickBarChanges.get(tbSize - 1).sheetTick, totalTicks, tickBarChanges.get(tbSize - 1).val);
		}
		else{
			setTickBars(1, ticksPerMeasure);
		}
	}
	
	/**
	 * Rebuilds every segment: default spacing from tick 1 to the first change, then each change up
	 * to the next one, then the last change to totalTicks.
	 */
	public void redrawMeasures(){
		int tbSize = tickBarChanges.size();
		if (tbSize > 0){
			setTickBars(1, tickBarChanges.get(0).sheetTick, ticksPerMeasure);
			
			for (int i = 0; i < tbSize - 1; i++){
				setTickBars(tickBarChanges.get(i).sheetTick, tickBarChanges.get(i + 1).sheetTick, tickBarChanges.get(i).val);
			}
			
			setTickBars(tickBarChanges.get(tbSize - 1).sheetTick, totalTicks, tickBarChanges.get(tbSize - 1).val);
		}
		else{
			setTickBars(1, ticksPerMeasure);
		}
	}
	
	/**
	 * The command is built before the list changes. Every change with a later realTick is dropped,
	 * so the new spacing governs from tick to the end. A change already at the same tick stays in
	 * front of the new one, and updateTickBars reads the last entry.
	 */
	public void addTickBarChange(int tick, int val, ArrayList<Command> comdStack){
		if (comdStack != null){
			comdStack.add(new SetBarLinesComd(tickBarChanges, tick, val));
		}
		for (int i = tickBarChanges.size() - 1; i >= 0; i--){
			if (tickBarChanges.get(i).realTick > tick){
				tickBarChanges.remove(i);
			}
		}
		tickBarChanges.add(new TrackEffect(tick, tick, val));
	}
	
	public void redrawMeasuresFromTick(int tick, int val, ArrayList<Command> comdStack){
		addTickBarChange(tick, val, comdStack);
		setTickBars(tick, val);
	}
	
	private void setTickBars(int fromTick, int tpm){
		setTickBars(fromTick, totalTicks, tpm);
	}
	
	/**
	 * Rebuilds bar flags for ticks [fromTick, toTick), with a bar at every tpm-th tick counted
	 * from fromTick. For example fromTick 1 and tpm 16 give bars at 1, 17, 33 and so on. tpm must
	 * be positive, since i % 0 throws ArithmeticException.
	 */
	private void setTickBars(int fromTick, int toTick, int tpm){
		int tbSize = tickBars.size();
		
		// Trims trailing flags after the sheet has shrunk, removing from the end so earlier
		// indexes stay valid.
		if (tickBars.size() > totalTicks){
			int tDiff = tbSize - totalTicks;
			for (int i = 0; i < tDiff; i++){
				tickBars.remove(tbSize - 1 - i);
			}
			tbSize = tickBars.size();
		}
		
		int tickRange = toTick - fromTick;
		for (int i = 0; i < tickRange; i++){
			boolean barHere;
			if (i % tpm == 0){
				barHere = true;
			}
			else{
				barHere = false;
			}
			// New entries are appended, so fromTick must not lie beyond the current list end for
			// appended flags to land on their own ticks.
			if (i + fromTick >= tbSize){
				tickBars.add(barHere);
			}
			else{
				tickBars.set(i + fromTick, barHere);
			}
		}
		// Tick 0 never shows a bar.
		tickBars.set(0, false);
	}
	
	/**
	 * Prepares playback from sheet tick stick without starting it. It picks the tempo in force at
	 * stick, replaces any previous PlayThread, saves where the cursor or selection was so
	 * stop(false) can return there, and turns the selector into a one-tick play cursor over the
	 * requested strings.
	 */
	public void setupPlayThread(int stick, int sstng, int stngbnd){
		long msPerInc = tabby.msPerBand;
		int startTempoChanges = -1;
		// Finds the last tempo change at or before stick. At 90 bpm, msPerBeat = 666.7 and
		// msPerInc = (long)(666.7/4) = 166 ms per cursor step. Without an earlier change,
		// tabby.msPerBand is kept.
		for (int i = 0; i < tempoChanges.size(); i++){
			if (stick >= tempoChanges.get(i).sheetTick){
				startTempoChanges = i;
			}
			else{
				break;
			}
		}
		if (startTempoChanges > NO_VALUE){
			float msPerBeat = (float) 60000/ tempoChanges.get(startTempoChanges).val;
			msPerInc = (long) (msPerBeat / bandsPerBeat);
		}
		
		// The old thread is cancelled and joined, retrying after interrupts, so two threads never
		// move the cursor at once. Both branches build a fresh thread because a Thread can be
		// started only once.
		if (playThread != null){
			playThread.cancel();
			boolean failedJoin = true;
			while(failedJoin){
				try {
					playThread.join();
					failedJoin = false;
				} catch (InterruptedException e) {
				}
			}
			playThread = new PlayThread(msPerInc, startTempoChanges);
		}
		else{
			playThread = new PlayThread(msPerInc, startTempoChanges);
		}
		
		if (selector.show){
			selector.saveState();
			prevCursorTick = selector.startTick - 1;
			returnToSelector = true;
		}
		else{
			prevCursorTick = posMarker.tick - 1;
			prevCursorString = posMarker.stringNum;
			returnToSelector = false;
		}
		prevCursorTrack = selTrack.get();
		
		// Scrolls so stick sits half a screen from the left edge, or to the start when it is
		// nearer than that.
		if (stick < ticksPerHalfScreen){
			lrScrollTo(0);
		}
		else{
			lrScrollTo(stick - ticksPerHalfScreen);
		}
		cursorPos = stick;
		selector.setBounds(sstng, stngbnd, stick, 1);
		selector.show = true;
	}
	
	public void setMaxPlayTick(int tk){
		this.maxPlayTick = tk;
	}
	
	/**
	 * Needs setupPlayThread first, which creates the thread this starts.
	 */
	public void play(){
		controls.setPlayLabel(false);
		playThread._run = true;
		playThread.cancelled = false;
		playThread.start();
	}
	
	public void stop(boolean user){
		stop(user, true);
	}
	
	/**
	 * Stops audio and the play thread, then either returns to the saved view (user false) or drops
	 * the position marker where the cursor stopped (user true). PlayThread calls this with join
	 * false, because a thread joining itself would never return. If cancel throws, for instance
	 * with no thread yet, the join is skipped.
	 */
	public void stop(boolean user, boolean join){
		controls.setPlayLabel(true);
		if (mp != null && mp.isPlaying()){
			mp.stop();
		}
		if (mp != null){
			mp.release();
		}
		mp = null;
		
		try{
			playThread.cancel();
		}
		catch (Exception e){
			join = false;
		}
		
		if (join){
			boolean joined = false;
			while (joined == false){
				try {
					playThread.join();
					joined = true;
				} catch (Exception e) {
				}
			}
		}
		
		if (user == false){
			if (returnToSelector){
				lrScrollTo(prevCursorTick);
				selTrack.set(prevCursorTrack);
				updateUDslider(false);
				selector.popState();
			}
			else{
				scrollAndRepositionPosMarker(prevCursorTrack, prevCursorString, prevCursorTick);
			}
		}
		else{
			selector.hide();
			posMarker.setPos(selector.startString, selector.startTick);
		}
	}
	
	/**
	 * Saved by setupPlayThread and read by stop(false) to restore the view after playback ends on
	 * its own.
	 */
	private int prevCursorTick, prevCursorString, prevCursorTrack;
	private boolean returnToSelector;
	
	/**
	 * Increments the play cursor.
	 * @return if the end of the selection has been reached.
	 */
	private boolean incrementCursor(){
		// Moves the selector only while the cursor is inside the sheet. Scrolling keeps the cursor
		// centred between half a screen in and half a screen before the end; with
		// ticksPerHalfScreen 10 and totalTicks 100, it scrolls for cursorPos 11 to 90.
		cursorPos++;
		if (cursorPos < totalTicks){
			selector.setStartTick(cursorPos);
		}
		if (cursorPos > ticksPerHalfScreen){
			if (cursorPos < totalTicks - ticksPerHalfScreen + 1){
				lrScrollTo(cursorPos - ticksPerHalfScreen);
			}
		}
		return (cursorPos >= maxPlayTick);
	}
	
	/**
	 * Touch tolerance is 1% of the long side and the thumb minimum is a tenth of the short side.
	 * setSheet must precede updateUDslider, which does nothing while udSlider.sheet is null.
	 */
	public void setSliders(){
		if (Tabby.portrait){
		    lrSlider.touchProx = screenH/100;
		    lrSlider.setMinW(screenWi/10);
		    udSlider.touchProx = screenH/100;
		}
		else{
		    lrSlider.touchProx = screenW/100;
		    lrSlider.setMinW(screenHi/10);
		    udSlider.touchProx = screenW/100;
		}

	    udSlider.setSheet(this);
	    updateUDslider(true);
	    updateLRslider();
	}
	
	/**
	 * anis must be loaded before this is called.
	 */
	public void setAnis(){
		numSel.setNumWheel(anis[0]);
		numSel.setScreen(anis[1]);
	}
	
	/**
	 * Uses the selection's tick range, or the single tick under the marker, and does nothing when
	 * neither is shown. Commands are grouped as "clear all fx" and recorded only when something
	 * was removed.
	 */
	public void clearFXSelection(ArrayList<Command> comdStack){
		int ft, tt;
		
		if (selector.show){
			ft = selector.startTick;
			tt = selector.endTick;
		}
		else{
			if (posMarker.show){
				ft = posMarker.tick;
				tt = ft;
			}
			else{
				return;
			}
		}
		ArrayList<Command> groupComds = new ArrayList<Command>();
		if (clearFXSelection(ft, tt, groupComds)){
			CommandGroup gc = new CommandGroup(groupComds);
			gc.description = "clear all fx";
			comdStack.add(gc);
		}
	}
	
	/**
	 * Tempo changes within [fromTick, toTick] inclusive are removed from the back so remove(i)
	 * never skips an entry. Each track's effects are then cleared across all its strings; |= makes
	 * every track run, not just those before the first hit.
	 */
	private boolean clearFXSelection(int fromTick, int toTick, ArrayList<Command> comdStack){
		boolean removedSomething = false;
		for (int i = tempoChanges.size() - 1; i >= 0; i--){
			if (tempoChanges.get(i).sheetTick >= fromTick && tempoChanges.get(i).sheetTick <= toTick){
				if (comdStack != null){
					comdStack.add(new AddSheetFXComd(FX_ID_TEMPO, tempoChanges.get(i).realTick, tempoChanges.get(i).sheetTick, -1, tempoChanges.get(i).val));
				}
				removedSomething = true;
				tempoChanges.remove(i);
			}
		}

		for (int i = 0; i < tracks.size(); i++){
			removedSomething |= tracks.get(i).clearFX(fromTick, toTick, 0, tracks.get(i).numStrings - 1, comdStack, i);
		}
		
		return removedSomething;
	}

	/**
	 * Checks for notes and effects at or after a given tick, removing them if asked to.
	 * @return true if there is at least one object (or, when removing, if something was removed).
	 */
	private boolean checkForDataFromTick(int fromTick, boolean remove, ArrayList<Command> comdStack){
		// Every list is scanned backwards and assumed sorted by tick, so each scan stops at the
		// first entry before fromTick. When remove is false, the first entry found returns true at
		// once. Removed notes are recorded with -2 as their new value, the same value
		// setNoteAtCurPos passes to removeNote.
		boolean removedSomething = false;
		
		for (int i = tempoChanges.size() - 1; i >= 0; i--){
			if (tempoChanges.get(i).sheetTick >= fromTick){ 
				if (remove){
					if (comdStack != null){
						comdStack.add(new AddSheetFXComd(FX_ID_TEMPO, tempoChanges.get(i).realTick, tempoChanges.get(i).sheetTick, -1, tempoChanges.get(i).val));
					}
					removedSomething = true;
					tempoChanges.remove(i);
				}
				else{
					return true;
				}
			}
			else{
				break;
			}
		}
		
		for (int i = 0; i < numTracks; i++){
			for (int j = 0; j < tracks.get(i).strings.length; j++){
				for (int k = tracks.get(i).strings[j].notes.size() - 1; k >= 0; k--){
					int tck = tracks.get(i).strings[j].notes.get(k).tick;
					if (tck >= fromTick){ 
						if (remove){
							if (comdStack != null){
								comdStack.add(new AddNoteComd(i, j, tck, -2, tracks.get(i).strings[j].notes.get(k).num));
							}
							removedSomething = true;
							tracks.get(i).strings[j].notes.remove(k);
						}
						else{
							return true;
						}
					}
					else{
						break;
					}
				}

				for (int k = tracks.get(i).strings[j].volumeChanges.size() - 1; k > NO_VALUE; k--){
					int tck = tracks.get(i).strings[j].volumeChanges.get(k).sheetTick;
					if (tck >= fromTick){ 
						if (remove){
							if (comdStack != null){
								comdStack.add(new AddStringFXComd(1, i, j, tracks.get(i).strings[j].volumeChanges.get(k).realTick,
										tck, 10000, tracks.get(i).strings[j].volumeChanges.get(k).val));
							}
							removedSomething = true;
							tracks.get(i).strings[j].volumeChanges.remove(k);
						}
						else{
							return true;
						}
					}
					else{
						break;
					}
				}
			}
			
			for (int j = tracks.get(i).volumeChanges.size() - 1; j >= 0; j--){
				if (tracks.get(i).volumeChanges.get(j).sheetTick >= fromTick){ 
					if (remove){
						if (comdStack != null){
							comdStack.add(new AddTrackFXComd(2, i, tracks.get(i).volumeChanges.get(j).realTick,
									tracks.get(i).volumeChanges.get(j).sheetTick, 10000, tracks.get(i).volumeChanges.get(j).val));
						}
						removedSomething = true;
						tracks.get(i).volumeChanges.remove(j);
					}
					else{
						return true;
					}
				}
				else{
					break;
				}
			}
			for (int j = tracks.get(i).instChanges.size() - 1; j >= 0; j--){
				if (tracks.get(i).instChanges.get(j).sheetTick >= fromTick){ 
					if (remove){
						if (comdStack != null){
							comdStack.add(new AddTrackFXComd(1, i, tracks.get(i).instChanges.get(j).realTick,
									tracks.get(i).instChanges.get(j).sheetTick, 10000, tracks.get(i).instChanges.get(j).val));
						}
						removedSomething = true;
						tracks.get(i).instChanges.remove(j);
					}
					else{
						return true;
					}
				}
				else{
					break;
				}
			}

			for (int j = tracks.get(i).bendChanges.size() - 1; j >= 0; j--){
				if (tracks.get(i).bendChanges.get(j).sheetTick >= fromTick){ 
					if (remove){
						if (comdStack != null){
							comdStack.add(new AddTrackFXComd(3, i, tracks.get(i).bendChanges.get(j).realTick, tracks.get(i).bendChanges.get(j).sheetTick, 10000,
									tracks.get(i).bendChanges.get(j).val));
						}
						removedSomething = true;
						tracks.get(i).bendChanges.remove(j);
					}
					else{
						return true;
					}
				}
				else{
					break;
				}
			}

			for (int j = tracks.get(i).modChanges.size() - 1; j >= 0; j--){
				if (tracks.get(i).modChanges.get(j).sheetTick >= fromTick){ 
					if (remove){
						if (comdStack != null){
							comdStack.add(new AddTrackFXComd(4, i, tracks.get(i).modChanges.get(j).realTick, tracks.get(i).modChanges.get(j).sheetTick,
									10000, tracks.get(i).modChanges.get(j).val));
						}
						removedSomething = true;
						tracks.get(i).modChanges.remove(j);
					}
					else{
						return true;
					}
				}
				else{
					break;
				}
			}

			for (int j = tracks.get(i).panChanges.size() - 1; j >= 0; j--){
				if (tracks.get(i).panChanges.get(j).sheetTick >= fromTick){ 
					if (remove){
						if (comdStack != null){
							comdStack.add(new AddTrackFXComd(5, i, tracks.get(i).panChanges.get(j).realTick, tracks.get(i).panChanges.get(j).sheetTick,
									10000, tracks.get(i).panChanges.get(j).val));
						}
						removedSomething = true;
						tracks.get(i).panChanges.remove(j);
					}
					else{
						return true;
					}
				}
				else{
					break;
				}
			}

			for (int j = tracks.get(i).reverbChanges.size() - 1; j >= 0; j--){
				if (tracks.get(i).reverbChanges.get(j).sheetTick >= fromTick){ 
					if (remove){
						if (comdStack != null){
							comdStack.add(new AddTrackFXComd(6, i, tracks.get(i).reverbChanges.get(j).realTick, tracks.get(i).reverbChanges.get(j).sheetTick,
									10000, tracks.get(i).reverbChanges.get(j).val));
						}
						removedSomething = true;
						tracks.get(i).reverbChanges.remove(j);
					}
					else{
						return true;
					}
				}
				else{
					break;
				}
			}

			for (int j = tracks.get(i).chorusChanges.size() - 1; j >= 0; j--){
				if (tracks.get(i).chorusChanges.get(j).sheetTick >= fromTick){ 
					if (remove){
						if (comdStack != null){
							comdStack.add(new AddTrackFXComd(7, i, tracks.get(i).chorusChanges.get(j).realTick, tracks.get(i).chorusChanges.get(j).sheetTick,
									10000, tracks.get(i).chorusChanges.get(j).val));
						}
						removedSomething = true;
						tracks.get(i).chorusChanges.remove(j);
					}
					else{
						return true;
					}
				}
				else{
					break;
				}
			}
		}
		if (remove){
			return removedSomething;
		}
		
		return false;
	}

	/**
	 * Counts below 1 are ignored. The slider is resized for the new length, and updateTickBars
	 * extends bar flags over the added ticks.
	 */
	public void addTicksAtEnd(int addt, ArrayList<Command> comdStack){
		if (addt >= 1){
			if (comdStack != null){
				comdStack.add(new AddEndSpaceComd(addt));
			}
			totalTicks += addt;
			updateLRslider();
			updateTickBars();
		}
	}
	
	/**
	 * Refuses to leave fewer ticks than one screen; with totalTicks 100 and ticksPerScreen 20,
	 * remt 81 is refused and 80 allowed. If any note or effect sits at or after the new end, the
	 * choice is handed to tabby's prompt; otherwise the ticks are removed and recorded directly.
	 */
	public void checkRemoveTicksFromEnd(int remt){
		if (remt >= 1){
			if (totalTicks - remt < ticksPerScreen){
				tabby.showSimpleToast("you can't remove that much space.");
			}
			else{
				int fromTick = totalTicks - remt;
				
				if (checkForDataFromTick(fromTick, false, null)){
					tabby.promptToRemoveNotesAndSpaceFromTick(fromTick);
				}
				else{
					removeTicksFromEnd(remt, undoStack);
				}
			}
		}
	}
	
	/**
	 * updateTickBars goes through setTickBars, which trims tickBars to the new totalTicks.
	 */
	public void removeTicksFromEnd(int remt, ArrayList<Command> comdStack){
		if (remt >= 1){
			if (comdStack != null){
				comdStack.add(new AddEndSpaceComd(-remt));
			}
			totalTicks -= remt;
			updateLRslider();
			updateTickBars();
		}
	}

	/**
	 * Clears effects, then notes, from fromTick to the end, then shortens the sheet to end at
	 * fromTick, all in one undo group. qtrBeats is the number of ticks removed, e.g. 100 - 80 = 20.
	 */
	public void removeAllFromTick(int fromTick, ArrayList<Command> comdStack){
		ArrayList<Command> remComds = new ArrayList<Command>();

		clearFXSelection(fromTick, totalTicks, remComds);
		for (int i = 0; i < numTracks; i++){
			clearTrackFXSelection(i, fromTick, totalTicks, 0, tracks.get(i).numStrings - 1, remComds);
		}
		checkForDataFromTick(fromTick, true, remComds);
		
		int qtrBeats = totalTicks - fromTick;
		this.removeTicksFromEnd(qtrBeats, remComds);
		
		CommandGroup cg = new CommandGroup(remComds);
		cg.description = "remove " + Integer.toString(qtrBeats) + " qtr. beats at end";
		comdStack.add(cg);
	}
	
	/**
	 * Writes -1 on every string of the selected track at the marker tick, recording each string's
	 * previous note, and records the whole set as one "insert silence" group.
	 */
	public void insertSilence(){
		int st = selTrack.get();
		int pmt = posMarker.tick;
		
		ArrayList<Command> addNoteComds = new ArrayList<Command>();
		for (int i = 0; i < tracks.get(st).numStrings; i++){
			int prevNote = tracks.get(st).getNote(i, pmt);
			addNoteComds.add(new AddNoteComd(st, i, pmt, -1, prevNote));
			tracks.get(st).addNote(i, pmt, -1);
		}
		
		CommandGroup cg = new CommandGroup(addNoteComds);
		cg.description = "insert silence";
		undoStack.add(cg);
	}

	public void insertQtrBeatsSheet(int qb, ArrayList<Command> comdStack){
		insertQtrBeatsSheet(posMarker.tick, qb, comdStack);
	}
	
	/**
	 * Shifts every track, then every tempo change at or after tck, by qb sheet ticks and qb*6 real
	 * ticks (qb 2 adds 12). When no stack is given, comdGroup stays null so the inner calls record
	 * nothing.
	 */
	public void insertQtrBeatsSheet(int tck, int qb, ArrayList<Command> comdStack){

		ArrayList<Command> comdGroup = null;
		if (comdStack != null){
			comdGroup = new ArrayList<Command>();
		}
		for (int i = 0; i < tracks.size(); i++){
			insertQtrBeatsTrack(i, tck, qb, comdGroup);
		}
		
		// Each move is recorded as a removal and an addition, all removals first, so undo and redo
		// never meet a change that has not moved yet.
		ArrayList<Command> removals = new ArrayList<Command>(), adds = new ArrayList<Command>();
		int maxTick = 0;
		for (int i = 0; i < tempoChanges.size(); i++){
			if (tempoChanges.get(i).sheetTick >= tck){
				removals.add(tempoComd(tempoChanges.get(i), false));
				tempoChanges.get(i).sheetTick += qb;
				tempoChanges.get(i).realTick += (int)(qb * tickMulti);
				adds.add(tempoComd(tempoChanges.get(i), true));
				if (tempoChanges.get(i).sheetTick > maxTick){
					maxTick = tempoChanges.get(i).sheetTick;
				}
			}
		}
		
		// The sheet grows only if a shifted tempo change passes the end; the track calls grow it
		// for shifted notes.
		if (maxTick > totalTicks){
			addTicksAtEnd(maxTick - totalTicks, comdGroup);
		}
		
		if (comdStack != null){
			comdGroup.addAll(removals);
			comdGroup.addAll(adds);
			CommandGroup cg = new CommandGroup(comdGroup);
			cg.description = "insert qtr. beats into sheet";
			comdStack.add(cg);
		}	
	}
	
	/** The undo record of a tempo change's addition where it stands, or of its removal. */
	private AddSheetFXComd tempoComd(TrackEffect t, boolean add){
		return new AddSheetFXComd(FX_ID_TEMPO, t.realTick, t.sheetTick, add ? t.val : -1, add ? -1 : t.val);
	}

	public void removeQtrBeatsSheet(int qb, ArrayList<Command> comdStack){
		removeQtrBeatsSheet(posMarker.tick, qb, comdStack);
	}
	
	/**
	 * Tempo changes inside [tck, tck + qb) are removed with undo entries, and later ones move back
	 * by qb, recorded as in insertQtrBeatsSheet. The backward scan stops at the first change
	 * before tck. totalTicks is left unchanged.
	 */
	public void removeQtrBeatsSheet(int tck, int qb, ArrayList<Command> comdStack){

		ArrayList<Command> comdGroup = null;
		if (comdStack != null){
			comdGroup = new ArrayList<Command>();
		}
		for (int i = 0; i < tracks.size(); i++){
			removeQtrBeatsTrack(i, tck, qb, comdGroup);
		}

		ArrayList<Command> removals = new ArrayList<Command>(), adds = new ArrayList<Command>();
		for (int i = tempoChanges.size() - 1; i >= 0; i--){
			if (tempoChanges.get(i).sheetTick >= tck &&
					tempoChanges.get(i).sheetTick < tck + qb){
				if (comdGroup != null){
					comdGroup.add(new AddSheetFXComd(FX_ID_TEMPO, tempoChanges.get(i).realTick, tempoChanges.get(i).sheetTick, -1, tempoChanges.get(i).val));
				}
				tempoChanges.remove(i);
			}
			else{
				if (tempoChanges.get(i).sheetTick < tck){
					break;
				}
				else{
					removals.add(tempoComd(tempoChanges.get(i), false));
					tempoChanges.get(i).sheetTick -= qb;
					tempoChanges.get(i).realTick -= (int)(qb * tickMulti);
					adds.add(tempoComd(tempoChanges.get(i), true));
				}
			}
		}
		
		if (comdStack != null){
			comdGroup.addAll(removals);
			comdGroup.addAll(adds);
			CommandGroup cg = new CommandGroup(comdGroup);
			cg.description = "remove qtr. beats from sheet";
			comdStack.add(cg);
		}	
	}

	public void removeQtrBeatsTrack(int qb, ArrayList<Command> comdStack){
		int st = selTrack.get();
		int pmt = posMarker.tick;
		removeQtrBeatsTrack(st, pmt, qb, comdStack);
	}
	
	/**
	 * Deletes qb ticks from one track starting at pmt: notes and effects in [pmt, pmt + qb - 1]
	 * are cleared, and everything later moves back qb. For example pmt 10 and qb 4 clear 10 to 13
	 * and move a note at 14 to 10. A group is recorded only when something changed.
	 */
	public void removeQtrBeatsTrack(int st, int pmt, int qb, ArrayList<Command> comdStack){
		
		if (qb < 1){
			return;
		}
		
		boolean didSomething = false;
		
		ArrayList<Command> comdGroup = null;
		if (comdStack != null){
			comdGroup = new ArrayList<Command>();
		}
		
		ArrayList<AddNoteComd> addNoteComds = null;
		if (comdStack != null){
			addNoteComds = new ArrayList<AddNoteComd>();
		}

		if(tracks.get(st).clearNotes(pmt, pmt + qb - 1, 0, tracks.get(st).numStrings - 1, addNoteComds, st)){
			didSomething = true;
			if (comdGroup != null){
				comdGroup.add(new GroupNotesComd(addNoteComds));
			}
		}
		
		ArrayList<Command> addTRXComds = new ArrayList<Command>();

		if (tracks.get(st).clearFX(pmt, pmt + qb - 1, 0, tracks.get(st).numStrings - 1, addTRXComds, st)){
			didSomething = true;
			if (comdGroup != null){
				comdGroup.add(new CommandGroup(addTRXComds));
			}
		}

		// shift the notes after the removed range back
		for (int i = 0; i < tracks.get(st).numStrings; i++){
			for (int j = 0; j < tracks.get(st).strings[i].notes.size(); j++){
				int noteTick = tracks.get(st).strings[i].notes.get(j).tick;
				// After the clear, every note at or after pmt started at pmt + qb or later.
				if (noteTick >= pmt){
					didSomething = true;
					tracks.get(st).strings[i].notes.get(j).tick -= qb;
				}
			}
		}
		
		didSomething |= tracks.get(st).remQtrBeatsAllFX(pmt, qb);
		
		if (comdGroup != null && didSomething){
			// The shift itself is recorded as negative inserted space.
			comdGroup.add(new InsertTrackSpaceComd(st, pmt, -qb));
			CommandGroup cg = new CommandGroup(comdGroup);
			cg.description = "remove qtr. beats from track";
			comdStack.add(cg);
		}
	}
	
	public void insertQtrBeatsTrack(int qb, ArrayList<Command> comdStack){
		int st = selTrack.get();
		int pmt = posMarker.tick;
		insertQtrBeatsTrack(st, pmt, qb, comdStack);
	}
	
	/**
	 * Moves notes and effects at or after pmt forward by qb and grows the sheet when the furthest
	 * shifted item plus qb passes the end. For example maxTick 98, qb 4 and totalTicks 100 add 2
	 * ticks. When a stack is given, the group is always recorded, even if nothing moved.
	 */
	public void insertQtrBeatsTrack(int st, int pmt, int qb, ArrayList<Command> comdStack){
		
		if (qb < 1)
			return;
		
		int maxTick = 0;
		for (int i = 0; i < tracks.get(st).numStrings; i++){
			for (int j = 0; j < tracks.get(st).strings[i].notes.size(); j++){
				if (tracks.get(st).strings[i].notes.get(j).tick >= pmt){
					tracks.get(st).strings[i].notes.get(j).tick += qb;
					if (tracks.get(st).strings[i].notes.get(j).tick > maxTick){
						maxTick = tracks.get(st).strings[i].notes.get(j).tick;
					}
				}
			}
		}

		int mt = tracks.get(st).insertQtrBeatsAllFX(pmt, qb);
		if (mt > maxTick){
			maxTick = mt;
		}
		
		ArrayList<Command> comdGroup = null;
		if (comdStack != null){
			comdGroup = new ArrayList<Command>();
		}
		if (maxTick + qb > totalTicks){
			addTicksAtEnd(maxTick - totalTicks + qb, comdGroup);
		}
		
		if (comdStack != null){
			comdGroup.add(new InsertTrackSpaceComd(st, pmt, qb));
			CommandGroup cg = new CommandGroup(comdGroup);
			cg.description = "insert qtr. beats into track";
			comdStack.add(cg);
		}
	}
	
	/**
	 * Keeps at least one track; the count is read under tracksLock.
	 */
	public void removeTrack(ArrayList<Command> comdStack){
		synchronized (tracksLock) {
			if(numTracks < 2)
				return;
		}
		
		removeTrack(selTrack.get(), comdStack);
	}
	
	public void removeTrackByOrder(int ord, ArrayList<Command> comdStack){
		removeTrack(trackOrders.get(ord), comdStack);
	}
	
	/**
	 * Out-of-range indexes are ignored. The Track object itself is stored in the command so undo
	 * can put it back. numTracks and selTrack drop under the lock before the list changes, so draw
	 * never indexes past the shorter count.
	 */
	public void removeTrack(int trk, ArrayList<Command> comdStack){
		if (trk < 0 || trk >= numTracks){
			return;
		}
				
		if (comdStack != null){
			comdStack.add(new AddTrackComd(trk, null,tracks.get(trk)));
		}
		
		synchronized (tracksLock) {
			numTracks--;
			if (selTrack.get() > 0){
				selTrack.decrementAndGet();
			}
			updateUDslider(false);
		}
		
		// Drops the removed track's display entry, then lowers every index above trk to match the
		// shift in tracks; orders [2,0,1] with trk 0 become [2,1] and then [1,0].
		for (int i = 0; i < trackOrders.size(); i++){
			if (trackOrders.get(i) == trk){
				trackOrders.remove(i);
				break;
			}
		}
		for (int i = 0; i < trackOrders.size(); i++){
			int v = trackOrders.get(i);
			if (v > trk){
				trackOrders.set(i, v - 1);
			}
		}
		tracks.remove(trk);
		ets.resetTrackOrder();
	}
	
	/**
	 * Appends track at the end of tracks, so its index is the old numTracks, and puts that index
	 * at display position ord.
	 */
	public void addTrack(Track track, int ord){
		trackOrders.add(ord, numTracks);
		tracks.add(track);
		numTracks++;
		selTrack.set(ord);
		ets.resetTrackOrder();
		updateUDslider(false);
	}
	
	public void addTrack(ArrayList<Command> comdStack){
		addTrack(TRACK + Integer.toString(tracks.size() + 1), 1, comdStack);
	}
	
	/**
	 * Allows at most 15 tracks. The new track is told whether any track is soloed, is placed one
	 * staff height below the last, and is appended to the display order. The udSlider is then
	 * reset to the last position.
	 */
	public void addTrack(String tName, int inst, ArrayList<Command> comdStack){
		if (numTracks < 15){
			boolean sol = false;
			
			for (int i = 0; i < numTracks; i++){
				if (tracks.get(i).solo){
					sol = true;
					break;
				}
			}
			
			tracks.add(new Track(this, staffH * tracks.size(), tName, inst, sol));
			if (comdStack != null){
				comdStack.add(new AddTrackComd(numTracks, tracks.get(tracks.size() - 1),null));
			}
			
			trackOrders.add(new Integer(numTracks));
			numTracks++;
			selTrack.set(numTracks - 1);
			updateUDslider(true);
		}
		else{
			tabby.showSimpleToast("You can't have more than 15 tracks.");
		}
	}
	
	/**
	 * Uses the selector's tick and string range, or the single cell under the marker, and does
	 * nothing when neither is shown.
	 */
	public void clearTrackFXSelection(ArrayList<Command> comdStack){
		int st = selTrack.get();
		int fromTick, toTick;
		int fromString, toString;
		
		if (selector.show){
			fromTick = selector.startTick;
			toTick = selector.endTick;
			fromString = selector.startString;
			toString = selector.endString;
		}
		else{
			if (posMarker.show){
				fromTick = posMarker.tick;
				toTick = fromTick;
				fromString = posMarker.stringNum;
				toString = fromString;
			}
			else{
				return;
			}
		}
		
		clearTrackFXSelection(st, fromTick, toTick, fromString, toString, comdStack);
	}
	
	/**
	 * A group is recorded only when clearFX reports a removal, so comdStack must be non-null
	 * whenever that can happen.
	 */
	private void clearTrackFXSelection(int trk, int fromTick, int toTick, int fromString, int toString, ArrayList<Command> comdStack){
		ArrayList<Command> comdGroup = new ArrayList<Command>();
		if (tracks.get(trk).clearFX(fromTick, toTick, fromString, toString, comdGroup, trk)){
			CommandGroup cg = new CommandGroup(comdGroup);
			cg.description = "clear track fx";
			comdStack.add(cg);
		}
	}
	
	/**
	 * Clears notes in the selection, or in the single marker cell, of the selected track. It
	 * returns true when notes were cleared, even if no stack was given to record them.
	 */
	public boolean clearNotesSelection(ArrayList<Command> comdStack){
		int st = selTrack.get();

		ArrayList<AddNoteComd> addNoteComds = new ArrayList<AddNoteComd>();
		if (selector.show){
			if (tracks.get(st).clearNotes(
					selector.startTick, selector.endTick, selector.startString, selector.endString, addNoteComds, st)){
				if (comdStack != null){
					GroupNotesComd gnc = new GroupNotesComd(addNoteComds);
					gnc.description = "clear notes";
					comdStack.add(gnc);
				}
				return true;
			}
		}
		else{
			if (tracks.get(st).clearNotes(
					posMarker.tick, posMarker.tick, posMarker.stringNum, posMarker.stringNum, addNoteComds, st)){
				if (comdStack != null){
					GroupNotesComd gnc = new GroupNotesComd(addNoteComds);
					gnc.description = "clear notes";
					comdStack.add(gnc);
				}
				return true;
			}
		}
		return false;
	}
	
	public boolean cutSel(ArrayList<Command> comdStack){
		copySel();
		return clearNotesSelection(comdStack);
	}
	
	/**
	 * Without a selection, a one-string, one-tick selection is created at the marker and shown.
	 * Notes are stored relative to the selection's top-left, so a note at string 3 tick 12 with
	 * the selection starting at string 2 tick 10 is stored as (1, 2). The selector's edge-drag
	 * flags are reset afterwards.
	 */
	public void copySel(){
		clipboard.empty = false;
		clipboard.clear();
		
		if (!selector.show){
			selector.setBounds(posMarker.stringNum, 1, posMarker.tick, 1);
			selector.show = true;
		}
		clipboard.tickSpan = selector.tickSpan;
		clipboard.stringSpan = selector.stringSpan;
		clipboard.startString = selector.startString;
		int st = selTrack.get();
		for (int i = selector.startString; i <= selector.endString; i++){
			for (int j = 0; j < tracks.get(st).strings[i].notes.size(); j++){
				if (tracks.get(st).strings[i].notes.get(j).tick >= selector.startTick && 
						tracks.get(st).strings[i].notes.get(j).tick <= selector.endTick){
					clipboard.add(new Note(
							i - selector.startString,
							tracks.get(st).strings[i].notes.get(j).tick - selector.startTick,
							tracks.get(st).strings[i].notes.get(j).num));
				}
			}
		}
		selector.movingBottom = false;
		selector.movingLeft = false;
		selector.movingRight = false;
		selector.movingTop = false;
		tabby.vibrate();
	}
	
	/**
	 * Without a selection, the target area is built at the marker tick on the clipboard's own
	 * start string and trimmed to the sheet end. For example marker 95, tickSpan 10 and totalTicks
	 * 100 give 95 + 9 = 104 > 100, so the span becomes 6. The area is cleared, then clipboard
	 * notes that fit are added. A group is always recorded, so comdStack must not be null.
	 */
	public boolean pasteSel(ArrayList<Command> comdStack){
		if (selector.show || posMarker.show){

			boolean didSomething = false;
			
			ArrayList<Command> comdGroup = new ArrayList<Command>(); 
			
			int t = selTrack.get();
			if (!selector.show){
				int setStringSpan = clipboard.stringSpan;
				if (clipboard.startString + setStringSpan - 1 > tracks.get(t).numStrings){
					setStringSpan = tracks.get(t).numStrings - clipboard.startString + 1;
				}
				int setTickSpan = clipboard.tickSpan;
				if (posMarker.tick + setTickSpan - 1 > totalTicks){
					setTickSpan = totalTicks - posMarker.tick + 1;
				}
				
				selector.setBounds(clipboard.startString, setStringSpan, posMarker.tick, setTickSpan);
				selector.show = true;
			}

			didSomething |= clearNotesSelection(comdGroup);

			ArrayList<AddNoteComd> addNoteComds = new ArrayList<AddNoteComd>();

			int st = selector.startTick;
			int ss = selector.startString;
			for (int i = 0; i < clipboard.relNotes.size(); i++){
				if (clipboard.relNotes.get(i).string + ss <= selector.endString &&
					clipboard.relNotes.get(i).tick + st <= selector.endTick){
					int pn = tracks.get(t).addNote(
							clipboard.relNotes.get(i).string + ss, clipboard.relNotes.get(i).tick + st, clipboard.relNotes.get(i).num);
					// An addNote result of -3 gets no undo entry, matching setNoteAtCurPos.
					if (pn != -3){
						addNoteComds.add(new AddNoteComd(t, clipboard.relNotes.get(i).string + ss,
								clipboard.relNotes.get(i).tick + st, clipboard.relNotes.get(i).num, pn));
						didSomething = true;
					}
				}
			}
			comdGroup.add(new GroupNotesComd(addNoteComds));
			
			CommandGroup cg = new CommandGroup(comdGroup);
			cg.description = "paste notes";
			comdStack.add(cg);
			
			return didSomething;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Thumb width is the visible fraction of the track width, e.g. 1280 * 20 / 100 = 256, but
	 * never less than minW plus the thumb height. Calling lrScrollTo afterwards re-clamps leftPos
	 * for a changed totalTicks.
	 */
	public void updateLRslider(){
		int lrw = (int)(screenW * ticksPerScreen/totalTicks);
		int lrh;
		if (Tabby.portrait){
			lrh = (int)(screenW * .075f);
		}
		else{
			lrh = (int)(screenH * .075f);
		}
		
		if (lrw - lrh < lrSlider.minW){
			lrw = lrSlider.minW + lrh;
		}
	    lrSlider.setDim(lrw, lrh);
	    lrSlider.updatePos();
	    lrScrollTo(leftPos);
	}
	
	/**
	 * Does nothing until setSheet has run. Thumb height is one track's share of the screen, with a
	 * minimum. resetPos puts the slider on the last display position; otherwise it moves to the
	 * display position whose trackOrders entry equals selTrack.
	 */
	public void updateUDslider(boolean resetPos){
		if (udSlider.sheet != null){
			int udh = (int)(screenH/numTracks);
			int udw;
			if (Tabby.portrait){
				udw = (int)(screenW * .075f);
			}
			else{
				udw = (int)(screenH * .075f);
			}
						
			if (udh - udw < udSlider.minH){
				udh = udSlider.minH + udw;
			}
		    udSlider.setDim(udw, udh);
		    
	    	if (resetPos){
	    		udSlider.pos = numTracks - 1;
	    	}
	    	else{
	    		int st = selTrack.get();
	    		for (int i = 0; i < numTracks; i++){
	    			if (trackOrders.get(i) == st){
	    				udSlider.pos = i;
	    			}
	    		}
	    	}
	    	udSlider.setRectFromPos();
		}
	}
	
	/**
	 * Updates the note wheel only when the track actually changes. If reading the note at the
	 * marker throws, the wheel gets NO_VALUE - 1, i.e. -2.
	 */
	public void setSelTrack(int s){
		if (selTrack.get() != s){
			selTrack.set(s);
			try{
				numSel.setPos(getNoteAtCurPos());
			}
			catch (Exception e){
				numSel.setPos(NO_VALUE - 1);
			}
		}
	}
	
	public void repositionToEnd(){
		scrollAndRepositionPosMarker(selTrack.get(), posMarker.stringNum, totalTicks - 1);
	}
	
	/**
	 * Cancels drag modes and select mode, then selects trk, centres tpos on screen and moves the
	 * marker there. A negative tpos keeps the marker's tick, a negative trk keeps the track, and a
	 * negative tstr keeps the string.
	 */
	public void scrollAndRepositionPosMarker(int trk, int tstr, int tpos){
		pmSliding = false;
		handGrabMode = false;
		selectSliding = false;
		
		if (selector.show){
			leaveSelectMode();
		}
		if (tpos < 0){
			tpos = posMarker.tick;
		}
		if (trk > -1){
			selTrack.set(trk);
		}
		updateUDslider(false);
		lrScrollTo(tpos - ticksPerScreen/2f);
		if (tstr > -1){
			posMarker.setPos(tstr, tpos);
		}
		else{
			posMarker.setPos(posMarker.stringNum, tpos);
		}
		numSel.setPos(getNoteAtCurPos());
	}
	
	public int getNoteAtCurPos(){
		return tracks.get(selTrack.get()).getNote(posMarker.stringNum, posMarker.tick);
	}
	
	/**
	 * numSel.pos sits two above the note value, so pos 7 writes note 5. The note is written
	 * without undo; lockInNumSelNote records it later with the original value.
	 */
	public void enterNoteMarb(int n){
		numSel.setPos(n);
		setNoteAtCurPos((int)(numSel.pos - 2f), false);
		playNoteAtCurPos((int)(numSel.pos - 2f));
	}
	
	public void lockInNumSelNote(int prevN){
		setNoteAtCurPos((int)(numSel.pos - 2f), prevN);
	}
	
	public void returnNumSelToPrev(int prevN){
		numSel.setPos(prevN);
		setNoteAtCurPos(prevN, false);
	}
	
	public void setNoteAtCurPos(int n){
		setNoteAtCurPos(n, true);
	}
	
	// the note is already set, only the undo entry is added here
	public void setNoteAtCurPos(int n, int prevnote){
		// Mirrors the checks in setNoteAtCurPos(int, boolean): a removal (n == -2) records nothing
		// when prevnote is -2, and an add records nothing when prevnote is -3.
		int st = selTrack.get();
		int psn = posMarker.stringNum;
		int pt = posMarker.tick;
		
		if (n == -2){
			if (prevnote != -2){
				undoStack.add(new AddNoteComd(st, psn, pt, n, prevnote));
			}
		}
		else{
			if (prevnote != -3){
				undoStack.add(new AddNoteComd(st, psn, pt, n, prevnote));
			}
		}
	}

	/**
	 * A value of -2 removes the note at the marker and anything else writes it. The undo entry is
	 * skipped when removeNote returns -2 or addNote returns -3, or when saveUndo is false.
	 */
	public void setNoteAtCurPos(int n, boolean saveUndo){
		int st = selTrack.get();
		int psn = posMarker.stringNum;
		int pt = posMarker.tick;
		
		int prevnote;
		if (n == -2){
			prevnote = tracks.get(st).removeNote(psn, pt);
			if (prevnote != -2 && saveUndo){
				undoStack.add(new AddNoteComd(st, psn, pt, n, prevnote));
			}
		}
		else{
			prevnote = tracks.get(st).addNote(psn, pt, n);
			if (prevnote != -3 && saveUndo){
				undoStack.add(new AddNoteComd(st, psn, pt, n, prevnote));
			}
		}
	}
	
	/**
	 * Negative values are not played, and nothing plays while midiPreview is off.
	 */
	public void playNoteAtCurPos(int n){
		if (n >= 0){	
			if (midiPreview){
				tabby.playCurPos();
			}
		}
	}
	
	/**
	 * Notes below 33 return 0. Otherwise 55 * 2^((mn-33)/12), e.g. 45 gives 110 and 40 gives about
	 * 82.4.
	 */
	private float mnToF(float mn){
		if (mn >= A1MN){
			return A1F * (float)Math.pow(2, (mn - A1MN)/12);
		}
		else{
			return 0;
		}		
	}
	
	/**
	 * Clearing lastTTime stops advanceState from re-entering select mode on the same hold.
	 */
	private void enterSelectMode(int tstring, int ttick){
		selector.setToShow(tstring, ttick);
		lastTTime = -1;
		tabby.vibrate();
	}
	
	private void leaveSelectMode(){
		selector.hide();
	}
	
	public void enterEditTracksMode(){
		// The snapshot is a shallow copy, so later in-place edits to trackOrders do not change it.
		// A selTNum of numTracks means no track is picked up.
		prevOrders = (ArrayList<Integer>) trackOrders.clone();
		ets.setTrackOrder();
		ets.setTouched(false);
		ets.selTNum = numTracks;
		editTracksMode = true;
	}
	
	/**
	 * Compares the order position by position and records one TrackOrderComd holding the new and
	 * the old order when any entry differs. The mode ends only when a snapshot exists.
	 */
	public void leaveEditTracksMode(ArrayList<Command> comdStack){
		ets.setTouched(false);

		if (prevOrders != null){
			ArrayList<Integer> newOrders = (ArrayList<Integer>) trackOrders.clone();
			boolean changedSomething = false;
			for (int i = 0; i < numTracks; i++){
				if (newOrders.get(i) != prevOrders.get(i)){
					changedSomething = true;
				}
			}
	
			if (changedSomething){
				if (comdStack != null){
					comdStack.add(new TrackOrderComd(newOrders, prevOrders));
				}
			}
			prevOrders = null;
			editTracksMode = false;
		}
	}
	
	/**
	 * Copies into the existing list instead of replacing it, because trackOrders is final and the
	 * edit-tracks screen reads the same list. ords needs at least numTracks entries.
	 */
	public void setTrackOrders(ArrayList<Integer> ords){
		for (int i = 0; i < numTracks; i++){
			trackOrders.set(i, new Integer(ords.get(i)));
		}
		ets.resetTrackOrder();
	}
	
	public boolean getEditTracksMode(){
		return editTracksMode;
	}
	
	// c is the index of the clicked control, 1 being play/stop
	public void doControlClick(int c){
		// While playing, only the play/stop control (1) responds.
		if (playing.get() && c != 1){
			return;
		}
		
		if (c == 0){
			tabby.getNewTempo();
		}
		else if (c == 1){
			if (controls.playLisPlay){
				// A one-cell selection plays through tabby.play(true, false), a larger one plays
				// just the selection, and with no selection play(false, false) is used.
				if (selector.show){
					if (selector.startString == selector.endString && selector.startTick == selector.endTick){
						tabby.play(true, false);
					}
					else{
						tabby.playSelection();
					}
				}
				else{
					tabby.play(false, false);
				}
			}
			else{
				stop(true);
			}
		}
		else if (c == 2){
			tabby.getNewName();
		}
		else if (c == 3){
			tabby.getNewInst();
		}
		else if (c == 6){
			cutSel(undoStack);
		}
		else if (c == 7){
			copySel();
		}
		else if (c == 8){
			pasteSel(undoStack);
		}
		else if (c == 4){
			if (posMarker.show && !selector.show){
				tabby.showTrackFX();
			}
			else{
				tabby.showSimpleToast("select a position");
			}
		}
		else if (c == 5){
			if (posMarker.show && !selector.show){
				tabby.showStringFX();
			}
			else{
				tabby.showSimpleToast("select a position");
			}
		}
		else if (c == 9){
			undo();
		}
		else if (c == 10){
			redo();
		}
		else if (c == 11){
			tabby.menuOptionSave();
		}
		else if (c == 12){
			tabby.openTab();
		}
		else if (c == 13){
			if (posMarker.show && !selector.show){
				tabby.showSheetFX();
			}
			else{
				tabby.showSimpleToast("select a position");
			}
		}
		else if (c == 14){
			tabby.showTunings();
		}
		else if (c == 15){
			enterEditTracksMode();
		}
		else if (c == 16){
			addTrack(undoStack);
		}
	}
	
	/**
	 * An undo entry is recorded only when the name differs from the current one.
	 */
	public void setTrackName(int trk, String name, ArrayList<Command> comdStack){
		if (comdStack != null){
			if (!name.equals(tracks.get(trk).trackName)){
				comdStack.add(new TrackNameChangeComd(trk, name, tracks.get(trk).trackName));
			}
		}
		
		tracks.get(trk).trackName = name;
		tracks.get(trk).setNameLabel();
	}
	
	/**
	 * Negative instruments are ignored. Instrument 0 switches the track to tuning selection 2, and
	 * the change is recorded only if the track was not already on it. Any other instrument resets
	 * the tuning with selection 0; a track on selection 2 is recorded as previously instrument 0,
	 * matching the inst 0 branch that sets that selection.
	 */
	public void setTrackInst(int trk, int inst, ArrayList<Command> comdStack){
		if (inst >= 0){
			ArrayList<Command> comdGroup = null;
			if (comdStack != null){
				comdGroup = new ArrayList<Command>();
			}
			
			if (inst == 0){
				if (comdGroup != null){
					if (tracks.get(trk).tuningSelection != 2){
						comdGroup.add(new TrackInstChangeComd(trk, inst, tracks.get(trk).instrument));
					}
				}
				tracks.get(trk).updateTuning(2, comdGroup, trk);
				
				if (comdStack != null){
					if (comdGroup.size() > 0){
						CommandGroup cg = new CommandGroup(comdGroup);
						cg.description = "set track instrument";
						comdStack.add(cg);
					}
				}
			}
			else{
				if (comdStack != null){
					if (tracks.get(trk).instrument != inst || tracks.get(trk).tuningSelection == 2){
						int prevInst = tracks.get(trk).instrument;
						if (tracks.get(trk).tuningSelection == 2){
							prevInst = 0;
						}
						
						comdStack.add(new TrackInstChangeComd(trk, inst, prevInst));
					}
				}
				tracks.get(trk).updateTuning(0, false, null, trk);
				tracks.get(trk).instrument = inst;
				tracks.get(trk).setInstLabel();
			}
		}
	}
	
	/**
	 * tuns needs at least numStrings entries. The previous tuning is cloned before any string
	 * changes so the command can restore it.
	 */
	public void changeTrackTuning(int trk, int [] tuns, ArrayList<Command> comdStack){
		boolean somethingChanged = false;
		
		int [] prevTuning = null;
		if (comdStack != null){
			prevTuning = tracks.get(trk).stringOpenNotes.clone();
		}
		
		for (int i = 0; i < tracks.get(trk).numStrings; i++){
			if (tracks.get(trk).stringOpenNotes[i] != tuns[i]){
				tracks.get(trk).stringOpenNotes[i] = tuns[i];
				somethingChanged = true;
			}
		}
		
		if (somethingChanged && comdStack != null){
			comdStack.add(new TrackTuningChange(trk, tuns, prevTuning));
		}
	}
	
	/**
	 * Clamps to [0, totalTicks - ticksPerScreen] and returns false when clamping happened, which
	 * advanceState uses to end marker edge scrolling. Thumb x = trackL * leftPos / (totalTicks -
	 * ticksPerScreen); for example leftPos 40, totalTicks 100 and trackL 1000 give 500.
	 */
	private boolean lrScrollTo(float spos){
		boolean rbool = true;
		if (spos < 0) {
			rbool = false;
			spos = 0;
		}
		else if (spos > totalTicks - ticksPerScreen) {
			rbool = false;
			spos = totalTicks - ticksPerScreen;
		}
		leftPos = spos;
		float x = lrSlider.trackL * (leftPos)/((float)totalTicks - ticksPerScreen);
		lrSlider.setPos(x);
		return rbool;
	}
	
	/**
	 * The negated velocity makes the sheet scroll toward the edge being dragged while the selector
	 * is stretched.
	 */
	private void selectorSlide(float tx){
		selectSliding = setVelFromTX(tx, true);
	}
	
	// sets the scroll velocity when the touch is near the left or right edge
	private boolean setVelFromTX(float tx, boolean negate){
		// Edge zones are 2 * udSlider.w wide. Speed rises linearly from 0 at the inner edge of a
		// zone to grabVel at the screen edge, e.g. w 50 and tx 25 give (1 - 25/100) * 1.5 = 1.125
		// ticks per frame. Outside the zones the velocity is reset to 0.
		boolean inZone;
		if (tx < udSlider.w * 2){
			if (negate){
				grabLPOffVel = (1 - (tx/((float)udSlider.w * 2))) * -grabVel;
			}
			else{
				grabLPOffVel = (1 - (tx/((float)udSlider.w * 2))) * grabVel;
			}
			inZone = true;
		}
		else if (tx > screenW - udSlider.w * 2){
			if (negate){
				grabLPOffVel = (tx - (screenW - (float)udSlider.w * 2)) * grabVel/(udSlider.w * 2f);
			}
			else{
				grabLPOffVel = (tx - (screenW - (float)udSlider.w * 2)) * -grabVel/(udSlider.w * 2f);
			}
			inZone = true;
		}
		else{
			grabLPOffVel = 0;
			inZone = false;
		}
		return inZone;
	}
	
	/**
	 * Outside the edge zones, leftPos follows the finger from where the grab began: moving right
	 * by tickW pixels scrolls one tick left.
	 */
	private void grabMoveSheet(float tx){
		if (!setVelFromTX(tx, false)){
			float pixDist = tx - grabOff;
			float tickDist = pixDist/tickW;
			float spos = grabLPOff - tickDist;
			lrScrollTo(spos);
		}
	}
	
	private void cancelAllTouchModes(){
		handGrabMode = false;
		pmSliding = false;
		lastTTime = -1;
		grabLPOffVel = 0;
		if (numSel.spinning){
			numSel.stop(true);
		}
		if (udSlider.spinning){
			udSlider.stop(true);
		}
	}
	
	/**
	 * Routes one touch event to a single consumer in priority order: the note board, the
	 * edit-tracks list, control edit mode, sheet grabbing, the note wheel, the sliders, the
	 * controls, and finally the sheet cells. Each branch clears lastTTime on release so a finished
	 * touch never starts select mode.
	 */
	public void touch(float tx, float ty, int tact){
		
		// A negative selection means no track to edit, so touches are ignored.
		if (selTrack.get() < 0){
			return;
		}
		
		//prevent tapping off note when dragging position marker
		boolean cancelTTime = ((tact == MotionEvent.ACTION_CANCEL) || (tact == MotionEvent.ACTION_UP));
		
		if (selector.show == false && numSel.marbMode && numSel.marbBoard.show){
			numSel.marbBoard.touch(tx, ty, tact);
			if (cancelTTime){
				lastTTime = -1;
			}
		}
		else{
			// A release always ends selector and scrollbar drags, whichever branch then takes the
			// event.
			if (cancelTTime){
				selector.touching = false;
				lrSlider.touchingSlider = false;
			}
			if (editTracksMode){
				cancelAllTouchModes();
				ets.touch(tx, ty, tact);
				if (cancelTTime){
					lastTTime = -1;
				}
			}
			else if (controls.editMode){
				cancelAllTouchModes();
				controls.touchEdit(tx, ty, tact);
				if (cancelTTime){
					lastTTime = -1;
				}
			}
			else if (handGrabMode){
				grabMoveSheet(tx);
				if (tact == MotionEvent.ACTION_CANCEL || tact == MotionEvent.ACTION_UP){
					handGrabMode = false;
					grabLPOffVel = 0;
				}
				if (cancelTTime){
					lastTTime = -1;
				}
			}
			else{
				if (numSel.show && posMarker.show && selector.show == false){
					if (numSel.spinning){
						numSel.stop(true, false);
					}
					// The wheel takes the touch if it starts inside the wheel or a wheel drag is
					// already in progress.
					if ((tact == MotionEvent.ACTION_DOWN && numSel.contains(tx, ty, tickW)) || numSel.touchingWheel){
						if (numSel.marbMode){
							numSel.marbBoard.enterMarb(true, getNoteAtCurPos());
						}
						else{
							numSel.touch(tx, ty, tact);
						}

						if (cancelTTime){
							lastTTime = -1;
						}
						return;
					}
				}

				boolean skipLR = false;
				
				// A touch on a spinning udSlider only stops it; during playback or selector edge
				// scrolling the scrollbar is also left alone.
				if (udSlider.spinning){
					skipLR = true;
					udSlider.stop(true);
				}
				else if (udSlider.touchingSlider || playing.get() || selectSliding){
					skipLR = true;	
				}
				if (skipLR == false && ((lrSlider.contains(tx, ty) || lrSlider.touchingSlider))){
					lrSlider.touch(tx, tact);
					// Inverse of lrScrollTo: the thumb's share of its travel times the scrollable
					// tick range.
					leftPos = (totalTicks - ticksPerScreen) * (lrSlider.rect.left/lrSlider.trackL);
					if (cancelTTime){
						lastTTime = -1;
					}
				}
				else if (!selectSliding &&
							!controls.slidingBottom && !controls.slidingTop &&
							((udSlider.contains(tx, ty) && (tact == MotionEvent.ACTION_DOWN)) ||
							udSlider.touchingSlider)){
					touchDownX = tx;
					udSlider.touch(ty, tact);
					if (cancelTTime){
						lastTTime = -1;
					}
				}
				else{
					// Controls are skipped while the selector is being dragged, so a drag across
					// them does not press buttons.
					if (!selector.touching){
						int controlClick = controls.touch(tx, ty, tact);
						if (controls.slidingBottom || controls.slidingTop){
							return;
						}
						if (controlClick >= 0){
							doControlClick(controlClick);
							if (cancelTTime){
								lastTTime = -1;
							}
							return;
						}
						// -3: the touch was taken by the controls without a click
						if (controlClick == -3){
							if (cancelTTime){
								lastTTime = -1;
							}
							return;
						}
						if (controls.touchingControls){
							if (cancelTTime){
								lastTTime = -1;
							}
							return;
						}
					}
					if (playing.get()){
						if (cancelTTime){
							lastTTime = -1;
						}
					}
					else{
						if (tact == MotionEvent.ACTION_DOWN){
							touchDownX = tx;
							
							// a quick second tap starts dragging the sheet
							if ((System.currentTimeMillis() - handGrabTimer) < handGrabTime){
								handGrabMode = true;
								grabOff = tx;
								grabLPOff = leftPos;
								tabby.vibrate();
								if (cancelTTime){
									lastTTime = -1;
								}
								return;
							}
							
							handGrabTimer = System.currentTimeMillis();
							grabLPOffVel = 0;
							handGrabMode = false;
						}

						// Cell under the finger, e.g. leftPos 12.5, tx 200 and tickW 64 give 12.5
						// + 3.125 = 15.6, i.e. tick 15.
						tpos = (int)(leftPos + tx/tickW);
						tstr = (int)(topPos + ((ty - masterOffset)/stringH)) - tstrOff;

						// Edge scrolling with the marker only happens when the touch began more
						// than three ticks from either edge.
						if (touchDownX > 3f * tickW && touchDownX < screenW - 3f * tickW){
							pmSliding = setVelFromTX(tx, false);
						}
						
						// A cell is accepted only when it lies right of leftPos. If posMarker
						// rejects the position, the event ends here.
						if (!selector.show && tpos > leftPos){
							if (posMarker.setPos(tstr, tpos)){
								numSel.setPos(getNoteAtCurPos());

								// The note sounds on the first touch of a hold and on release, not
								// on every move.
								if (lastTTime == -1 || cancelTTime){
									playNoteAtCurPos(getNoteAtCurPos());
								}
							}
							else{
								return;
							}
						}
						
						if (selector.show){
							lastTTime = -1;
							// The touch row is passed without tstrOff subtracted. A true result
							// means the touch fell outside the selection, which closes it.
							if (selector.touch(tstr + tstrOff, tpos, tact)){
								leaveSelectMode();
							}
							else if (selector.movingRight || selector.movingLeft){
								selectorSlide(tx);
							}
						}
						else if (tstr < tracks.get(selTrack.get()).numStrings && tpos > 0){
							if (tact != MotionEvent.ACTION_CANCEL && tact != MotionEvent.ACTION_UP){
								// A new cell restarts the hold timer, so only a finger kept on one
								// cell can reach selectModeThresh.
								if ((lastTPos != tpos || lastTString != tstr) || lastTTime == -1){
									lastTPos = tpos;
									lastTString = tstr;
									
									if (cancelTTime == false){
										lastTTime = System.currentTimeMillis();
									}
								}
							}
						}
						
						if (cancelTTime){
							lastTTime = -1;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shades every other tick column. Parity follows floor(leftPos), and off shifts the columns by
	 * the fractional scroll; leftPos 3.25 is odd, so rects start at (i - .25) * tickW.
	 */
	private void drawTickStripes(Canvas c){
		boolean even = false;
		if ((int)FloatMath.floor(leftPos) % 2 == 0){
			even = true;
		}
		float off = leftPos - (int)leftPos;
		for (int i = 0; i < ticksPerScreen + 2f; i += 2){
			if (even){
				c.drawRect(tickW * (i + 1f - off), 0, tickW * (i + 2f - off), screenH, tickPaint);
			}
			else{
				c.drawRect(tickW * (i - off), 0, tickW * (i + 1f - off), screenH, tickPaint);
			}
		}
	}
	
	// draws the current track and, dimmed, the tracks above and below it
	private void drawTracks(Canvas c, float yoff){
		try{
			if (numTracks >= 1){
				float udsp = udSlider.pos;
				boolean sliding;
				if (!udSlider.touchingSlider && !udSlider.spinning){
					sliding = false;
				}
				else{
					sliding = true;
				}
				
				if ((int)(udsp + .5f) > 0){
					c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
					Track prev = tracks.get(trackOrders.get((int)(udsp - .5f)));
					if (!sliding){
						prev.drawLabel(c, false, true, yoff);
					}
					prev.draw(c, yoff, true);
					prev.drawNotes(c, yoff, (int)(udsp - .5f), true);
					if (sliding){
						prev.drawLabel(c, true, true, yoff);
					}
				}
				
				c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
				Track cur = tracks.get(trackOrders.get((int)(udsp + .5f)));
				if (!sliding){
					cur.drawLabel(c, false, false, yoff);
				}
				cur.drawSheetFX(c, yoff);
				cur.draw(c, yoff, false);
				cur.drawFX(c, yoff, (int)(udsp + .5f));
				// The current track's notes are clipped to start one tick in, leaving the leftmost
				// column free for the tunings drawn next.
				c.clipRect(tickW, 0, screenW, screenH, Region.Op.REPLACE);
				cur.drawNotes(c, yoff, (int)(udsp + .5f), sliding);
				c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
				cur.drawTunings(c, yoff, (int)(udsp + .5f), sliding);
				if (sliding){
					cur.drawLabel(c, true, false, yoff);
				}
				
				if ((int)(udsp + .5f) < numTracks - 1){
					c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
					Track next = tracks.get(trackOrders.get((int)(udsp + 1.5f)));
					if (!sliding){
						next.drawLabel(c, false, true, yoff);
					}
					next.draw(c, yoff, true);
					next.drawNotes(c, yoff, (int)(udsp + 1.5f), true);
					if (sliding){
						next.drawLabel(c, true, true, yoff);
					}
				}
			}
		}
		catch (IndexOutOfBoundsException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws only when drawSheet is set and selTrack is a valid index. yoff scrolls staffs by the
	 * slider position, e.g. pos 2 with staffH 504 moves them up 1008 px before adding
	 * masterOffset. Layers are drawn stripes first, then selection, tracks, sliders, marker,
	 * controls, dimming, edit-tracks list and guide.
	 */
	public void draw(Canvas c){
		if (selTrack.get() >= 0 && selTrack.get() < tracks.size() && drawSheet.get()){
			drawTickStripes(c);
			float yoff = -udSlider.pos * staffH + masterOffset;
			selector.draw(c, leftPos, topPos, tickW, stringH, masterOffset);
			synchronized (tracksLock){
				drawTracks(c, yoff);
			}
			c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
			lrSlider.draw(c);
			udSlider.draw(c);
			c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
			if (!selector.show && (!numSel.marbMode || !numSel.marbBoard.show)){
				try{
					posMarker.draw(c, leftPos, topPos, yoff, stringH, tickW, numSel);
				}
				catch (IndexOutOfBoundsException e){
				}
			}
			c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
			if (!udSlider.touchingSlider){
				controls.draw(c);
			}
			// With the note board open, the screen is dimmed and the marker is drawn again above
			// the dim layer.
			if (!selector.show && numSel.marbMode && numSel.marbBoard.show){
				ets.dimScreen(c);
				try{
					posMarker.draw(c, leftPos, topPos, yoff, stringH, tickW, numSel);
				}
				catch (IndexOutOfBoundsException e){
				}
			}
			if (editTracksMode){
				ets.draw(c);
			}
			c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
			guide.draw(c);
		}
	}

	public void setEtsLabels(int buttonH){
		ets.setButtons(buttonH);
	}
	
	/**
	 * Called each frame. A hold with no drag mode active for over selectModeThresh ms enters
	 * select mode at the last touched cell. Edge scrolling adds grabLPOffVel to leftPos; grabLPOff
	 * moves with it so grabMoveSheet keeps the same finger anchor.
	 */
	public void advanceState(){
		numSel.advanceState();
		udSlider.advanceState();
		controls.advanceState();
		
		if (lastTTime == -1 || selectSliding || handGrabMode || pmSliding){
			lastTTime = -1;
		}
		else if ((System.currentTimeMillis() - lastTTime) > selectModeThresh){
			enterSelectMode(tstr, tpos);
		}
		
		if (editTracksMode){
			ets.advanceState();
		}
		
		if (selectSliding || handGrabMode || pmSliding){
			if (lrScrollTo(leftPos + grabLPOffVel) == true){
				grabLPOff += grabLPOffVel;
			}
			else{
				// Hitting either end of the sheet stops marker edge scrolling.
				pmSliding = false;
			}
		}
	}
	
	void playMidi(String mFile, int fromTick, int toTick, int fromString, int toString){
		playMidi(mFile, fromTick, toTick, fromString, toString, true);
	}
	
	/**
	 * Releases any earlier player, sets tabby.msPerBand from the sheet tempo (120 bpm gives 500/4
	 * = 125 ms), then loads and starts mFile. With scroll, a completion listener and play thread
	 * run alongside the audio; without it, only audio plays. Load errors are caught and playback
	 * does not start.
	 */
	void playMidi(String mFile, int fromTick, int toTick, int fromString, int toString, boolean scroll){
		maxPlayTick = toTick;
		if (mp != null){
			if (mp.isPlaying()){
				mp.stop();
			}
			mp.release();
		}
		mp = null;
		
		float msPerBeat = (float) 60000/ tempo;
		tabby.msPerBand = (long) (msPerBeat / bandsPerBeat);
		
		if (mFile != null){
			mp = new MediaPlayer();
			mp.setVolume(1f, 1f);
			if (scroll){
				ocl = new MyOnCompletionListener();
				mp.setOnCompletionListener(ocl);
			}
			try{
				// Without external storage, the file is opened by name from app-private storage
				// instead of its path.
				if (tabby.sdNotAvailable){
					String noSDfile = new File(mFile).getName();
					FileInputStream fIn = tabby.openFileInput(noSDfile);
					mp.setDataSource(fIn.getFD());
					fIn.close();
				}
				else{
					mp.setDataSource(mFile);
				}
				mp.prepare();
				int sb = toString - fromString + 1;
				if (scroll){
					setupPlayThread(fromTick, fromString, sb);
				}
				mp.start();
				if (scroll){
					play();
				}
			}
			catch (IllegalArgumentException | IllegalStateException | IOException e){
			}
		}
	}
	
	/**
	 * Modal list of tracks showing mute, solo and name bitmaps. A tap toggles mute or solo, a drag
	 * scrolls the list, and a long press lifts a track label that can be dropped at a new place in
	 * trackOrders. selTNum and putTPlace equal to numTracks mean no track is lifted.
	 */
	public class EditTracksScreen{	
		float bmpBord;
		float bmpW; 
		float bmpH;
		
		float holdThreshY;
		
		float muteX;
		float soloX;
		float labX = 0;
		
		boolean touched = false;
		
		float tx, ty;
		
		boolean buttoning = false;
		
		float scrollVel = 0;
		float scrollMaxVel = 10;
		
		/**
		 * Scroll offset of the list in pixels, separate from the outer sheet's topPos.
		 */
		float topPos = 0;
		float maxTop;
		float listHeight;
		
		boolean scrolling = false;

		float grabOffX, grabOffY, floatx, floaty;
		
		final long holdThreshMillis = 500;
		long touchTime = -1;
		float touchOff, topTouchOff;
		float holdY = -1;
		int selTNum = -1;
		int putTPlace = -1;
		
	    final UDSliderETS uds;
	    
	    public EditTracksScreen(){
	    	uds = new UDSliderETS();
	    }
		
		void setTouched(boolean tch){
			touched = tch;
		}
		
		/**
		 * Needs at least one track, whose mini label sets the row height. Columns run left to
		 * right from etClipL; buttonH 40 gives bmpW 44 and bmpBord 4, so soloX is 48 right of
		 * muteX.
		 */
		void setButtons(int buttonH){
			new Canvas();
			bmpW = buttonH * 1.1f;
			bmpBord = buttonH * 0.1f;
			bmpH = tracks.get(0).miniNameLabel.getHeight() * 1.1f;
			holdThreshY = bmpH/2;
			
			muteX = etClipL + bmpBord;
			soloX = muteX + bmpW + bmpBord;
			labX = soloX + bmpW + bmpBord;
		}
		
	    void dimScreen(Canvas c){
			c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
			
			editTrackPaint.setColor(editTrackCol1);
			c.drawRect(0, 0, screenW, screenH, editTrackPaint);
	    }
	    
	    /**
	     * Turning solo on leaves only this track soloed and grays every mute button. Turning it
	     * off again un-grays all of them.
	     */
	    void pressSolo(int trk){
	    	tracks.get(trk).touchingSolo = false;
	    	if (!tracks.get(trk).solo){
				for (int i = 0; i < numTracks; i++){
					if (trk != i){
						tracks.get(i).pressSolo(false);
					}
					else{
						tracks.get(i).pressSolo(true);
					}
					tracks.get(i).grayMute(true);
				}
			}
			else{
				tracks.get(trk).pressSolo(false);
				for (int i = 0; i < numTracks; i++){
					tracks.get(i).grayMute(false);
				}
			}
	    }
	    
	    void pressMute(int trk){
	    	tracks.get(trk).touchingMute = false;
			tracks.get(trk).pressMute();
	    }
	    
	    void touchSolo(int trk){
	    	tracks.get(trk).touchingSolo = true;
	    }
	    
	    void touchMute(int trk){
	    	tracks.get(trk).touchingMute = true;
	    }

	    /**
	     * The hit box is a bmpW square at the track's label row, moved by the list scroll.
	     */
	    boolean trackMuteContains(int t, float tx, float ty){
	    	return (ty >= tracks.get(t).miniNameLabelY - topPos && ty <= tracks.get(t).miniNameLabelY - topPos + bmpW && tx >= muteX && tx <=muteX + bmpW);
	    }
	    
	    boolean trackSoloContains(int t, float tx, float ty){
	    	return (ty >= tracks.get(t).miniNameLabelY - topPos && ty <= tracks.get(t).miniNameLabelY - topPos  + bmpW && tx >= soloX && tx <=soloX + bmpW);
	    }
	    
	    /**
	     * Mute responds only when the track allows it. A press completes on release only if the
	     * same button was touched first. Any release clears every touching flag and ends
	     * buttoning.
	     */
	    boolean touchButtons(float tx, float ty, int tact){
			for (int i = 0; i < numTracks; i++){
				if (trackMuteContains(i, tx, ty)){
					if (tracks.get(i).canTouchMute){
						if ((tact == MotionEvent.ACTION_UP || tact == MotionEvent.ACTION_CANCEL) && tracks.get(i).touchingMute){
							pressMute(i);
						}
						else if (tact == MotionEvent.ACTION_DOWN){
							buttoning = true;
							touchMute(i);
						}
					}
					break;
				}
				else if (trackSoloContains(i, tx, ty)){
					if ((tact == MotionEvent.ACTION_UP || tact == MotionEvent.ACTION_CANCEL) && tracks.get(i).touchingSolo){
						pressSolo(i);
					}
					else if (tact == MotionEvent.ACTION_DOWN){
						buttoning = true;
						touchSolo(i);
					}
					break;
				}
			}
			
			if (tact == MotionEvent.ACTION_UP || tact == MotionEvent.ACTION_CANCEL){
				for (int i = 0; i < numTracks; i++){
					tracks.get(i).touchingMute = false;
					tracks.get(i).touchingSolo = false;
				}
				buttoning = false;
			}
			return buttoning;
	    }
	    
	    /**
	     * On down, buttons are checked first; otherwise the hold timer starts and the scroll
	     * anchor is saved. On up, a lifted track is dropped and the state is reset. On move, the
	     * hold timer, drop row and scroll or edge scroll are updated.
	     */
	    void touch(float x, float y, int act){
	    	tx = x;
	    	ty = y;
	    	if (act == MotionEvent.ACTION_DOWN){
	    		if (touchButtons(tx, ty, act)){
	    			return;
	    		}
	    		holdY = ty;
	    		touchTime = System.currentTimeMillis();
	    		touchOff = ty;
	    		topTouchOff = topPos;
	    		selTNum = numTracks;
	    		putTPlace = numTracks;
	    		scrolling = false;
	    	}
	    	else if (act == MotionEvent.ACTION_UP){
	    		if (buttoning){
	    			touchButtons(tx, ty, act);
	    			return;
	    		}
	    		
        		if (selTNum < numTracks && selTNum > -1){
    				// Rows above the source were stored one lower during the drag, so they are
    				// raised back here.
    				if (putTPlace < selTNum){ 
    					putTPlace++;
    				}
    				// move the dragged track from selTNum to putTPlace
    				int vs = trackOrders.get(selTNum);
    				// Removes the source by shifting later entries left, then opens a slot at
    				// putTPlace by shifting right. For example [a,b,c,d] with selTNum 3 and
    				// putTPlace 1 becomes [a,b,c,c], then [a,b,b,c], then [a,d,b,c].
    				for (int i = 0; i < numTracks - 1; i++){
    					if (i >= selTNum){
    						int v = trackOrders.get(i + 1);
    						trackOrders.set(i, v);
    					}
    				}
    				for (int i = numTracks - 1; i > 0; i--){
    					if (i > putTPlace){
    						int v = trackOrders.get(i - 1);
    						trackOrders.set(i, v);
    					}
    				}
					trackOrders.set(putTPlace, new Integer(vs));
	    			resetTrackOrder();
	    		}

	    		touchTime = -1;
	    		selTNum = numTracks;
	    		putTPlace = numTracks;
	    		scrolling = false;
	    		return;
	    	}
	    	else{
	    		if (buttoning){
	    			touchButtons(tx, ty, act);
	    			return;
	    		}
	    		touched = true;
	    	}
	    	
    		// Moving beyond half a row from holdY restarts the hold, so only a steady finger lifts
    		// a track.
    		if (!(Math.abs(holdY - y) < holdThreshY)){
    			holdY = y;
    			touchTime = System.currentTimeMillis();
    		}
    		
    		// Drop row under the finger, clamped to the list; rows above the source are stored one
    		// lower to match the gap drawn in draw.
    		if (putTPlace < numTracks){
    			int ptp = (int)(((ty - etClipL) + topPos)/bmpH);
        		if (ptp < 0){
        			ptp = 0;
        		}
        		else if (ptp >= numTracks ){
        			ptp = numTracks - 1;
        		}
        		if (ptp < selTNum){
        			ptp -= 1;
        		}	
        		putTPlace = ptp;
    		}

    		// With nothing lifted, the list follows the finger from the scroll anchor; while
    		// dragging, touches above or below the clip area auto-scroll.
    		if (putTPlace == numTracks){
    			setTopPos(topTouchOff - (y - touchOff));
    		}
    		else{
	    		floatx = tx - grabOffX;
	    		floaty = ty - grabOffY;

				if (y < etClipL){
					scrolling = true;
					scrollVel = -scrollMaxVel;
				}
				else if (y > etClipB){
					scrollVel = scrollMaxVel;
					scrolling = true;
				}
				else{
					scrollVel = 0;
					scrolling = false;
				}	
	    	}
	    }
	    
	    /**
	     * Clamps to [0, maxTop] and moves the scrollbar to the same fraction of its travel.
	     */
	    void setTopPos(float ntop){
    		if (ntop < 0){
    			ntop = 0;
    		}
    		else if (ntop > maxTop){
    			ntop = maxTop;
    		}

    		topPos = ntop;
    		
    		if (numTracks > 1){
		    	int udsY = (int)(uds.trackL * topPos/maxTop);
		    	uds.setYPos(udsY, (int) etClipR, (int) etClipL);
    		}
	    }
	    
	    /**
	     * After holdThreshMillis with nothing lifted, the row under the finger is picked up. The
	     * grab offset keeps the floating label where it was under the finger, and a vibration
	     * confirms the pickup.
	     */
	    void advanceState(){
	    	long touchLen = System.currentTimeMillis() - touchTime;
	    	
	    	// a long press picks up the track under the finger
	    	if (putTPlace == numTracks && touchTime != -1 && touchLen > holdThreshMillis){
				int sn = (int)(((ty - etClipL) + topPos)/bmpH);
				
				if (sn > -1 && sn < numTracks){
					selTNum = sn;
					putTPlace = selTNum;
					grabOffX = tx - labX;
					grabOffY = ty - tracks.get(trackOrders.get(sn)).miniNameLabelY + topPos;
					floatx = tx - grabOffX;
					floaty = ty - grabOffY;
					tabby.vibrate();
				}
	    	}
	    	
	    	if (scrolling){
	    		setTopPos(topPos + scrollVel);
	    	}
	    }
	    
	    /**
	     * Rows after putTPlace move down one and rows from selTNum on move up one, which opens a
	     * gap at the drop row. The lifted label is drawn last at floatx, floaty.
	     */
	    void draw(Canvas c){
	    	c.clipRect(0, 0, screenW, screenH, Region.Op.REPLACE);
			
			editTrackPaint.setColor(editTrackCol1);
			c.drawRect(0, 0, screenW, screenH, editTrackPaint);
			
			editTrackPaint.setColor(editTrackCol2);
			c.drawRect(editTracksL, editTracksL, editTracksR, editTracksB, editTrackPaint);
			c.drawRect(editTracksL, editTracksL, editTracksR, editTracksB, editTracksBPaint);
			c.clipRect(etClipL, etClipL, etClipR, etClipB, Region.Op.REPLACE);
			synchronized (tracksLock) {
				float yy;
				for (int i = 0; i < numTracks; i++){
					if (i != selTNum || touched == false){
						yy = 0;
						if (i > putTPlace && touched){
							yy += bmpH;
						}
						if (i >= selTNum && touched){
							yy -= bmpH;
						}
						c.drawBitmap(tracks.get(trackOrders.get(i)).muteButton, muteX, tracks.get(trackOrders.get(i)).miniNameLabelY + yy - topPos, null);
						c.drawBitmap(tracks.get(trackOrders.get(i)).soloButton, soloX, tracks.get(trackOrders.get(i)).miniNameLabelY + yy - topPos, null);
						c.drawBitmap(tracks.get(trackOrders.get(i)).miniNameLabel, labX, tracks.get(trackOrders.get(i)).miniNameLabelY + yy - topPos, null);
					}
				}

				if (selTNum > -1 && selTNum < numTracks){
					c.drawBitmap(tracks.get(trackOrders.get(selTNum)).miniNameLabel, floatx, floaty, null);
				}
			}
			
			if (uds.show){
				uds.draw(c);
			}
	    }
	    
	    /**
	     * Places each display position's label row and staff offset in order, so the sheet view
	     * and the list agree with trackOrders.
	     */
	    void resetTrackOrder(){
			for (int i = 0; i < numTracks; i++){
	        	tracks.get(trackOrders.get(i)).miniNameLabelY = bmpH * i + etClipL + 1;
	        	float tOff = i * staffH;
	        	tracks.get(trackOrders.get(i)).resetYs(tOff);
			}
		}
	    
	    /**
	     * Resets scroll and lays out rows. The scrollbar shows only when the list is taller than
	     * the window, with height etWinH squared over listHeight, e.g. 500 * 500 / 1000 = 250.
	     */
	    void setTrackOrder(){
	    	if (Tabby.portrait){
	    		scrollMaxVel = Tabby.panelW/35f;
	    	}
	    	else{
	    		scrollMaxVel = Tabby.panelH/35f;
	    	}
	    	
	    	topPos = 0;
			for (int i = 0; i < numTracks; i++){
	        	tracks.get(trackOrders.get(i)).miniNameLabelY = bmpH * i + etClipL + 1;
			}
			listHeight = bmpH * numTracks;
			
			float mt = listHeight - etWinH;
			if (mt < 0){
				mt = 0;
			}
			maxTop = mt;

			if (listHeight > etWinH){
	    		uds.show = true;
	    		
			    int udh = (int)((etWinH * etWinH)/listHeight);
				int udw;
				if (Tabby.portrait){
					udw = (int)(screenW * (.075f/2));
				}
				else{
					udw = (int)(screenH * (.075f/2));
				}
							
				if (udh - udw < uds.minH){
					udh = uds.minH + udw;
				}
			    uds.setDim(udw, udh, (int)etWinH);
			    uds.setYPos(0, (int) etClipR, (int) etClipL);
	    	}
	    	else{
	    		uds.show = false;
	    	}
	    }
	}
	
	// clears the redo stack whenever a new command is added
	private class MArrayList extends ArrayList<Command>{
		private static final long serialVersionUID = 1L;
		
		@Override
		public boolean add(Command c){
			redoStack.clear();
			return super.add(c);
		}
		
		/**
		 * Used by redo so re-adding a command keeps the remaining redo entries.
		 */
		public boolean safeAdd(Command c){
			return super.add(c);
		}
	}
	
	/**
	 * When audio finishes, the cursor thread stops and the control reverts to the play label.
	 */
	class MyOnCompletionListener implements MediaPlayer.OnCompletionListener{
		@Override
		public void onCompletion(MediaPlayer mep){
			playThread.cancel();
			controls.setPlayLabel(true);
		}
	}

	/**
	 * Advances the play cursor one tick per msPerInc. When the cursor reaches the next tempo
	 * change, it switches to that tempo's step time. If incrementCursor reports the end, it calls
	 * stop(false, false) on this same thread, without join. playing stays true from the start of
	 * run until it returns.
	 */
	public class PlayThread extends Thread{
		long msPerInc;
		public PlayThread(long msPerInc, int startTempoChange) {
			super();
			this.msPerInc = msPerInc;
			tempoChange = startTempoChange;
		}

		public boolean _run;
		public boolean cancelled = false;
		int tempoChange;
		
		/**
		 * Clearing _run ends the loop after the current sleep, so run still clears playing.
		 */
		public void cancel(){
			_run = false;
		}
		
		@Override
		public void run(){
			playing.set(true);
			while(_run){
				if (incrementCursor()){
					_run = false;
					cancelled = true;
				}
				if (tempoChange + 1 < tempoChanges.size()){
					if (cursorPos >= tempoChanges.get(tempoChange + 1).sheetTick){
						tempoChange++;
						float msPerBeat = (float) 60000/ tempoChanges.get(tempoChange).val;
						msPerInc = (long) (msPerBeat / bandsPerBeat);
					}
				}
				try{
					sleep(msPerInc);
				}
				catch (InterruptedException e){
					e.printStackTrace();
				}
			}
			
			if (cancelled){
				Sheet.this.stop(false, false);
			}
			playing.set(false);
		}
	}
	
	/**
	 * Scrollbar thumb for the edit-tracks list. trackL is the distance the thumb can travel, and
	 * setYPos places it against the list's right clip edge.
	 */
	private class UDSliderETS{
		int w, h;
		int minH;
		float trackL;
		final Rect rect = new Rect();
		boolean show = false;
		final Paint paint = new Paint();
		final int color = Color.WHITE;
		
		UDSliderETS(){
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Tabby.strokeW);
			paint.setColor(color);
		}
		
		public void setDim(int w, int h, int ph){//parent h
			setW(w);
			setH(h);
			trackL = ph - h;
		}
		
	    private void setW(int w){
	    	this.w = w;
	    }

	    private void setH(int h){
	    	this.h = h;
	    }
	    
	    private void setYPos(int y, int rightSide, int topOff){
	    	rect.set(rightSide - w, y + topOff, rightSide, y + topOff + h);
	    }
	    
	    private void draw(Canvas c){
	    	c.drawRect(rect, paint);
	    }
	}
}
