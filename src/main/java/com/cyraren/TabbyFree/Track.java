/*
 * Holds one six-string track's tablature and draws it. addNote keeps each GuitarString's notes in
 * tick order, and addTrackEffect keeps seven track-level effect lists (instrument, volume, bend,
 * mod, pan, reverb, chorus) in real-tick order; per-string volume changes live on the strings.
 * Edit methods scan these sorted lists to insert, replace or remove entries. When given a command
 * list, they append undo commands holding the new value and the previous one, with NO_VALUE or -2
 * meaning nothing was there. A real tick maps to a sheet tick by dividing by sheet.tickMulti, and
 * beat insertion or removal shifts both values together. Drawing reads scroll and size fields from
 * the shared Sheet and replaces the canvas clip for each cell.
 */
package com.cyraren.TabbyFree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.cyraren.Tabby.Commands.AddNoteComd;
import com.cyraren.Tabby.Commands.AddStringFXComd;
import com.cyraren.Tabby.Commands.AddTrackFXComd;
import com.cyraren.Tabby.Commands.Command;
import com.cyraren.Tabby.Commands.GroupTrackFXComd;

import java.util.ArrayList;

/* The tablature display for a track, including notes, lines and labels.
 * This class also has the track's control buttons, but not their actual logic.
 */
public class Track
{	
	/**
	 * Fixed at six by the constructor; every per-string loop and array below is sized by it.
	 */
	int numStrings;
	/**
	 * Index is the string number, and each Note's string field is expected to equal that index,
	 * which getNote, removeNote and addNote all check.
	 */
	public final GuitarString strings[];	//all notes. Localized by string and tick.
	/**
	 * Open-string note shown in the left tuning column by drawTunings; filled from
	 * sheet.guitarOpenNotes when the track is created.
	 */
	int[] stringOpenNotes;
	/**
	 * Baseline y of each string line, before the caller's yoff is added; set by the constructor
	 * and resetYs.
	 */
	final float[] stringYs;
	
	/**
	 * mute and solo hold the logical state; muteButton and soloButton hold the matching bitmap,
	 * which grayMute, pressMute and pressSolo keep in step.
	 */
	boolean mute = false;
	boolean solo = false;
	Bitmap muteButton;
	Bitmap soloButton;
	boolean touchingMute = false;
	boolean touchingSolo = false;
	/**
	 * Set to false when the mute button is grayed, both at construction and in grayMute.
	 */
	boolean canTouchMute = true;
	
	String trackName;
	Bitmap instLabel;
	Bitmap nameLabel;
	Bitmap miniNameLabel;	//the track name at half size
	float miniNameLabelY;
	float labelX;
	
	/**
	 * Marker for "no effect value here". addTrackEffect returns it when a new entry is inserted,
	 * and undo commands use it as the new value when an effect is removed.
	 */
	public static final int NO_VALUE = 10000;
	/**
	 * Effect type ids passed into AddTrackFXComd and AddStringFXComd so an undo command knows
	 * which list it targets.
	 */
	public static final int FX_ID_INST = 1;
	public static final int FX_ID_VOL = 2;
	public static final int FX_ID_BEND = 3;
	public static final int FX_ID_MOD = 4;
	public static final int FX_ID_PAN = 5;
	public static final int FX_ID_REV = 6;
	public static final int FX_ID_CHORUS = 7;
	final Paint fxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Colours are ARGB, so the high byte sets each marker's transparency.
	 */
	final int fxCol = 0x30FFFFFF;
	final Paint fxVolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final int fxVolCol = 0x606060FF;
	final Paint fxBendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final int fxBendCol = 0x6060FF60;
	final Paint fxInstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final int fxInstCol = 0x60FF6060;
	final Paint stringFXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final int stringFXCol = 0xFFFFA0A0;
	final Paint sheetFXPaint = new Paint();
	final int sheetFXCol = 0x90FFFFA0;
	/**
	 * Radius of the circular effect markers that drawFX draws above the top string.
	 */
	final float fxr = 10.0f;
	/**
	 * Index into sheet.tabby.instList counted from 1, because setInstLabel reads
	 * instList[instrument-1].
	 */
	int instrument = 1;
	int volume = 127;
	int tuningSelection = 0;
	/**
	 * Each list is ordered by realTick. Several real ticks can share one sheetTick, which is why
	 * the drawing code skips repeated sheet ticks.
	 */
	final ArrayList<TrackEffect> instChanges = new ArrayList<TrackEffect>();
	final ArrayList<TrackEffect> volumeChanges = new ArrayList<TrackEffect>();
	final ArrayList<TrackEffect> bendChanges = new ArrayList<TrackEffect>();
	final ArrayList<TrackEffect> modChanges = new ArrayList<TrackEffect>();
	final ArrayList<TrackEffect> panChanges = new ArrayList<TrackEffect>();
	final ArrayList<TrackEffect> reverbChanges = new ArrayList<TrackEffect>();
	final ArrayList<TrackEffect> chorusChanges = new ArrayList<TrackEffect>();
	
	float lineW = 2.0f;
	final Paint linePaint = new Paint();
	final Paint dimLinePaint = new Paint();
	
	Sheet sheet;
	
	/**
	 * gry starts the mute button grayed and untouchable. The solo button always starts in its gray
	 * (off) bitmap.
	 */
	public Track(Sheet s, float sy, String trkName, int inst, boolean gry)
	{
		sheet = s;
		trackName = trkName;
		instrument = inst;
		canTouchMute = !gry;
		numStrings = 6;
		strings = new GuitarString[numStrings];
		stringYs = new float[numStrings];
    	if(gry)
    		muteButton = sheet.muteGrayB;
    	else
    		muteButton = sheet.muteB;
    	soloButton = sheet.soloGrayB;
    	fxPaint.setColor(fxCol);
    	fxPaint.setStyle(Paint.Style.FILL);
    	fxVolPaint.setColor(fxVolCol);
    	fxVolPaint.setStyle(Paint.Style.FILL);
    	fxInstPaint.setColor(fxInstCol);
    	fxInstPaint.setStyle(Paint.Style.FILL);
    	fxBendPaint.setColor(fxBendCol);
    	fxBendPaint.setStyle(Paint.Style.FILL);
    	stringFXPaint.setColor(stringFXCol);
    	stringFXPaint.setStyle(Paint.Style.STROKE);
    	stringFXPaint.setStrokeWidth(Tabby.strokeW*2.0f);
    	sheetFXPaint.setColor(sheetFXCol);
    	sheetFXPaint.setStyle(Paint.Style.FILL);
    	// Tuning is copied from the sheet's guitar tuning, so later tuning changes on this track
    	// do not write into the sheet's array.
    	stringOpenNotes = new int[numStrings];
    	for(int i=0; i<numStrings; i++)
    		stringOpenNotes[i] = sheet.guitarOpenNotes[i];
    	for(int i=0; i<numStrings; i++)
    	{
    		// String i sits (i+1) string heights below sy, so sy is one row above the first
    		// string. With stringH 20 and sy 100, the lines fall at 120, 140, up to 220.
    		stringYs[i] = sy + sheet.stringH*(i+1);
    		strings[i] = new GuitarString();
    		strings[i].setTabby(sheet.tabby);
    	}
    	
    	linePaint.setColor(0xb0ffffff);
    	linePaint.setStyle(Paint.Style.STROKE);
    	linePaint.setStrokeWidth(lineW);
    	dimLinePaint.setColor(0x40ffffff);
    	dimLinePaint.setStyle(Paint.Style.STROKE);
    	dimLinePaint.setStrokeWidth(lineW);
		
		// Labels need sheet.tabby and sheet text paints, so those must be ready before a Track is
		// built.
		setLabels();
		// Labels are placed one twentieth of the way in, measured from screenH in portrait and
		// screenW otherwise.
		if(Tabby.portrait)
			labelX = sheet.screenH/20.0f;
		else
			labelX = sheet.screenW/20.0f;
	}

	/** Call this to reset the stringY position of all strings in the track
	 *  @param sy: The new y position to begin the strings. */
	public void resetYs(float sy)
	{
		// Same formula as the constructor, so moving a track keeps its string spacing.
		for(int i=0; i<numStrings; i++)
    		stringYs[i] = sy + sheet.stringH*(i+1);
	}

	/**
	 * Rebuilds both label bitmaps. Call it after the name, instrument or text size changes.
	 */
	public void setLabels()
	{
		setInstLabel();
		setNameLabel();
	}
	/** Changes the displayed instrument label to match the current one */
    public void setInstLabel()
    {
    	// Tuning selection 2 is the drum setup that updateTuning applies, so the label shows
    	// "drums" instead of the instrument name.
    	if(tuningSelection==2)
    	{
        	instLabel = sheet.tabby.makeTrackLabel("drums", sheet.textSize/2.0f, sheet.textFPaint);
    	}
    	else
    		instLabel = sheet.tabby.makeTrackLabel(sheet.tabby.instList[instrument-1], sheet.textSize/2.0f, sheet.textFPaint);
    }
    /** Changes the displayed track name to match the current one */
	public void setNameLabel()
	{
		// The full-size label uses textSize and the plain text paint. The mini label uses half
		// size and the glow paint.
		nameLabel = sheet.tabby.makeTrackLabel(trackName, sheet.textSize, sheet.textFPaint);
    	miniNameLabel = sheet.tabby.makeTrackLabel(trackName, sheet.textSize/2.0f, sheet.textFGlow);
	}
	
	
	/** Changes the tuning selection of the track */
	public void updateTuning(int t, ArrayList<Command> comdStack, int trk)
	{
		// Always refreshes the instrument label.
		updateTuning(t,true, comdStack,trk);
	}
	/** Changes the tuning selection of the track */
	public void updateTuning(int t, boolean setLab, ArrayList<Command> comdStack, int trk)
	{
		// Only selection 2 changes the open notes. Any other value is just stored and affects only
		// the label.
		tuningSelection = t;
    	if(setLab)
        	setInstLabel();
		if(t==2)
		{	//Change the tuning
	    	// The sheet handles the tuning change for track trk and may push its own commands onto
	    	// comdStack for undo.
	    	sheet.changeTrackTuning(trk, sheet.drumOpenNotes, comdStack);
		} 
	}
	
	/** Returns a note on the track
	 *  @param s: The string number
	 *  @param tick: The note tick
	 *  @return The note number, or -2 if no note exists. */
	public int getNote(int s, int tick)
	{
		int num;
		// The early return on a later tick relies on the notes being in tick order, as addNote
		// keeps them. Scanning stops at the first note past the requested tick.
		for(int i=0; i<strings[s].notes.size(); i++)
		{
			if(s == strings[s].notes.get(i).string && tick == strings[s].notes.get(i).tick)
			{
				num = strings[s].notes.get(i).num;
				return num;
			}
			if(strings[s].notes.get(i).tick > tick)
			{
				return -2;
			}
		}
		return -2;
	}
	/** Removes a note on the track.
	 *  @param s: The string number
	 *  @param tick: The note tick
	 *  @return The note number, or -2 if no note existed before removal. */
	public int removeNote(int s, int tick)
	{
		int prevNote;
		// Same ordered scan as getNote, but the matching note is taken out of the list.
		for(int i=0; i<strings[s].notes.size(); i++)
		{
			if(s == strings[s].notes.get(i).string && tick == strings[s].notes.get(i).tick)
			{
				prevNote = strings[s].notes.get(i).num;
				strings[s].notes.remove(i);
				return prevNote;
			}
			if(strings[s].notes.get(i).tick > tick)
			{
				return -2;
			}
		}
		return -2;
	}
	/**
	 * Removes every effect whose sheetTick lies in [stick, etick], with both ends included.
	 * Per-string volume changes are limited to strings sstring..estring, while all track-level
	 * lists are cleared over the whole tick range. Returns true if anything was removed.
	 */
	public boolean clearFX(int stick, int etick, int sstring, int estring, ArrayList<Command> addFXComds, int trackNum)
	{
		boolean clearedSomething = false;
		for(int i=sstring; i<=estring; i++)
		{
			// Iterating backwards means remove(j) does not shift entries that are still to be
			// checked.
			for(int j=strings[i].volumeChanges.size()-1; j>-1; j--)
			{
				if(strings[i].volumeChanges.get(j).sheetTick >= stick && strings[i].volumeChanges.get(j).sheetTick <= etick)
				{
					clearedSomething = true;
					if(addFXComds!=null)
					{	//save the remove command for undo
						// The command records NO_VALUE as the new value and the removed value as
						// the previous one, so undoing it puts the effect back.
						addFXComds.add(new AddStringFXComd(FX_ID_INST,trackNum,i,strings[i].volumeChanges.get(j).realTick, strings[i].volumeChanges.get(j).sheetTick, NO_VALUE, strings[i].volumeChanges.get(j).val));
					}
					strings[i].volumeChanges.remove(j);
				}
			}
		}
		// Track-level lists use the same backward scan. Each removal records an AddTrackFXComd
		// with its own FX id.
		for(int i=instChanges.size()-1; i>-1; i--)
		{
			if(instChanges.get(i).sheetTick >= stick && instChanges.get(i).sheetTick <= etick)
			{
				clearedSomething = true;
				if(addFXComds!=null)
				{	//save the remove command for undo
					addFXComds.add(new AddTrackFXComd(FX_ID_INST,trackNum,instChanges.get(i).realTick,instChanges.get(i).sheetTick,NO_VALUE,instChanges.get(i).val));
				}
				instChanges.remove(i);
			}
		}
		for(int i=volumeChanges.size()-1; i>-1; i--)
		{
			if(volumeChanges.get(i).sheetTick >= stick && volumeChanges.get(i).sheetTick <= etick)
			{
				clearedSomething = true;
				if(addFXComds!=null)
				{	//save the remove command for undo
					addFXComds.add(new AddTrackFXComd(FX_ID_VOL,trackNum,volumeChanges.get(i).realTick,volumeChanges.get(i).sheetTick,NO_VALUE,volumeChanges.get(i).val));
				}
				volumeChanges.remove(i);
			}
		}
		for(int i=bendChanges.size()-1; i>-1; i--)
		{
			if(bendChanges.get(i).sheetTick >= stick && bendChanges.get(i).sheetTick <= etick)
			{
				clearedSomething = true;
				if(addFXComds!=null)
				{	//save the remove command for undo
					addFXComds.add(new AddTrackFXComd(FX_ID_BEND,trackNum,bendChanges.get(i).realTick,bendChanges.get(i).sheetTick,NO_VALUE,bendChanges.get(i).val));
				}
				bendChanges.remove(i);
			}
		}
		for(int i=modChanges.size()-1; i>-1; i--)
		{
			if(modChanges.get(i).sheetTick >= stick && modChanges.get(i).sheetTick <= etick)
			{
				clearedSomething = true;
				if(addFXComds!=null)
				{	//save the remove command for undo
					addFXComds.add(new AddTrackFXComd(FX_ID_MOD,trackNum,modChanges.get(i).realTick,modChanges.get(i).sheetTick,NO_VALUE,modChanges.get(i).val));
				}
				modChanges.remove(i);
			}
		}
		for(int i=panChanges.size()-1; i>-1; i--)
		{
			if(panChanges.get(i).sheetTick >= stick && panChanges.get(i).sheetTick <= etick)
			{
				clearedSomething = true;
				if(addFXComds!=null)
				{	//save the remove command for undo
					addFXComds.add(new AddTrackFXComd(FX_ID_PAN,trackNum,panChanges.get(i).realTick,panChanges.get(i).sheetTick,NO_VALUE,panChanges.get(i).val));
				}
				panChanges.remove(i);
			}
		}
		for(int i=reverbChanges.size()-1; i>-1; i--)
		{
			if(reverbChanges.get(i).sheetTick >= stick && reverbChanges.get(i).sheetTick <= etick)
			{
				clearedSomething = true;
				if(addFXComds!=null)
				{	//save the remove command for undo
					addFXComds.add(new AddTrackFXComd(FX_ID_REV,trackNum,reverbChanges.get(i).realTick,reverbChanges.get(i).sheetTick,NO_VALUE,reverbChanges.get(i).val));
				}
				reverbChanges.remove(i);
			}
		}
		for(int i=chorusChanges.size()-1; i>-1; i--)
		{
			if(chorusChanges.get(i).sheetTick >= stick && chorusChanges.get(i).sheetTick <= etick)
			{
				clearedSomething = true;
				if(addFXComds!=null)
				{	//save the remove command for undo
					addFXComds.add(new AddTrackFXComd(FX_ID_CHORUS,trackNum,chorusChanges.get(i).realTick,chorusChanges.get(i).sheetTick,NO_VALUE,chorusChanges.get(i).val));
				}
				chorusChanges.remove(i);
			}
		}
		return clearedSomething;
	}
	/**
	 * Removes every note with a tick in [stick, etick] on strings sstring..estring inclusive,
	 * scanning backwards so removals do not skip entries. Returns true if any note was removed.
	 */
	public boolean clearNotes(int stick, int etick, int sstring, int estring, ArrayList<AddNoteComd> addNoteComds, int trackNum)
	{
		boolean clearedSomething = false;
		for(int i=sstring; i<= estring; i++)
		{
			for(int j=strings[i].notes.size()-1; j>-1; j--)
			{
				if(strings[i].notes.get(j).tick >= stick && strings[i].notes.get(j).tick <= etick)
				{
					clearedSomething = true;
					int prevNote = strings[i].notes.get(j).num;
					if(addNoteComds!=null)
					{	//save the remove command for undo
						// New value -2 (no note) with the removed number as the previous value, so
						// undo restores the note.
						addNoteComds.add(new AddNoteComd(trackNum,i,strings[i].notes.get(j).tick,-2,prevNote));
					}
					strings[i].notes.remove(j);
				}
			}
		}
		return clearedSomething;
	}

	/** Generates volume swell FX, then performs and stores the commands
	 * 	@param stick: The start real tick.
	 *  @param etick: The end real tick.
	 *  @param svol: The starting volume
	 *  @param evol: The ending volume
	 *  @param trackFXComds The list of track fx commands for undo. */
	public void makeVSwell(int stick, int etick, int svol, int evol, ArrayList<Command> trackFXComds, int tNum)
	{
		// Volume is clamped to 0..127.
		makeFXSwell(volumeChanges, stick, etick, svol, evol, 0, 127, trackFXComds, FX_ID_VOL, tNum);
	}
	/** Generates pan FX, then performs and stores the commands.
	 * 	@param stick: The start real tick.
	 *  @param etick: The end real tick.
	 *  @param svol: The starting value
	 *  @param evol: The ending value
	 *  @param trackFXComds The list of track fx commands for undo. */
	public void makePanSwell(int stick, int etick, int svol, int evol, ArrayList<Command> trackFXComds, int tNum)
	{
		// Pan values are clamped to -64..63.
		makeFXSwell(panChanges, stick, etick, svol, evol, -64, 63, trackFXComds, FX_ID_PAN, tNum);
	}
	/** Generates pitch bend FX, then performs and stores the commands.
	 * 	@param stick: The start real tick.
	 *  @param etick: The end real tick.
	 *  @param svol: The starting value
	 *  @param evol: The ending value
	 *  @param trackFXComds The list of track fx commands for undo. */
	public void makeBendSwell(int stick, int etick, int svol, int evol, ArrayList<Command> trackFXComds, int tNum)
	{
		// Bend values are clamped to -8192..8191.
		makeFXSwell(bendChanges, stick, etick, svol, evol, -8192, 8191, trackFXComds, FX_ID_BEND, tNum);
	}
	/**
	 * Writes one effect entry at every real tick from startrtick to endrtick inclusive, linearly
	 * interpolated and clamped to [minVal, maxVal]. Each step is applied right away and pushed to
	 * comdStack, so comdStack must not be null here. If endrtick is below startrtick, nothing is
	 * written.
	 */
	private void makeFXSwell(ArrayList<TrackEffect> fx, int startrtick, int endrtick, int sval, int eval, int minVal, int maxVal, ArrayList<Command> comdStack, int fxid, int trackNum)
	{
		int rtspan = endrtick - startrtick;
		int voldiff = eval - sval;
		for(int i=0; i<=rtspan; i++)
		{
			// For example, start 100, end 104, sval 0, eval 127 gives a step of 31.75, and
			// truncation produces 0, 31, 63, 95, 127. When rtspan is 0 the float product is NaN,
			// which casts to 0, so the single entry gets sval.
			int mvol = sval + (int)(i*((float)voldiff/(float)rtspan));
			if(mvol < minVal)
				mvol = minVal;
			else if(mvol > maxVal)
				mvol = maxVal;
			// addTrackEffect returns the replaced value, or NO_VALUE if it inserted a new entry;
			// that becomes the undo value.
			int pvol = addTrackEffect(fx, i+startrtick,mvol);
			// Integer cast truncates. With tickMulti 4, real tick 10 maps to sheet tick 2.
			int sheetT = (int)((i+startrtick)/sheet.tickMulti);
			comdStack.add(new AddTrackFXComd(fxid,trackNum,i+startrtick, sheetT, mvol, pvol));
		}
	}
	
	/**
	 * Each add* method applies the change even when comdStack is null. It records a command and
	 * returns true only when a list was given and the stored value actually changed. A fresh
	 * insert returns NO_VALUE, so it always counts as a change.
	 */
	public boolean addInstChange(int rtick, int nst, ArrayList<Command> comdStack, int tNum)
	{
		int pval = addTrackEffect(instChanges, rtick,nst);
		if(comdStack != null && pval != nst)
		{
			int sheetT = (int)((rtick)/sheet.tickMulti);
			comdStack.add(new AddTrackFXComd(FX_ID_INST,tNum,rtick, sheetT, nst, pval));
			return true;
		}
		return false;
	}
	/**
	 * Each rem* method removes every effect at any real tick inside one sheet tick; see
	 * remFXAddComd.
	 */
	public boolean remInstChange(int tick, ArrayList<Command> comdStack, int tNum)
	{
		return remFXAddComd(tick,comdStack, tNum, FX_ID_INST, instChanges);
	}
	
	public boolean addVolumeChange(int rtick, int vol, ArrayList<Command> comdStack, int tNum)
	{
		int pval = addTrackEffect(volumeChanges, rtick,vol);
		if(comdStack != null && pval != vol)
		{
			int sheetT = (int)((rtick)/sheet.tickMulti);
			comdStack.add(new AddTrackFXComd(FX_ID_VOL,tNum,rtick, sheetT, vol, pval));
			return true;
		}
		return false;
	}
	public boolean remVolumeChange(int tick, ArrayList<Command> comdStack, int tNum)
	{
		return remFXAddComd(tick,comdStack, tNum, FX_ID_VOL, volumeChanges);
	}
	
	public boolean addBendChange(int rtick,int val, ArrayList<Command> comdStack, int tNum)
	{
		int pval = addTrackEffect(bendChanges, rtick, val);
		if(comdStack != null && pval != val)
		{
			int sheetT = (int)((rtick)/sheet.tickMulti);
			comdStack.add(new AddTrackFXComd(FX_ID_BEND,tNum,rtick, sheetT, val, pval));
			return true;
		}
		return false;
	}
	public boolean remBendChange(int tick, ArrayList<Command> comdStack, int tNum)
	{
		return remFXAddComd(tick, comdStack, tNum, FX_ID_BEND, bendChanges);
	}
	
	public boolean addModChange(int rtick, int val, ArrayList<Command> comdStack, int tNum)
	{
		int pval = addTrackEffect(modChanges, rtick,val);
		if(comdStack != null && pval != val)
		{
			int sheetT = (int)((rtick)/sheet.tickMulti);
			comdStack.add(new AddTrackFXComd(FX_ID_MOD,tNum,rtick, sheetT, val, pval));
			return true;
		}
		return false;
	}
	public boolean remModChange(int tick, ArrayList<Command> comdStack, int tNum)
	{
		return remFXAddComd(tick, comdStack, tNum, FX_ID_MOD, modChanges);
	}

	public boolean addPanChange(int rtick, int val, ArrayList<Command> comdStack, int tNum)
	{
		int pval = addTrackEffect(panChanges, rtick, val);
		if(comdStack != null && pval != val)
		{
			int sheetT = (int)((rtick)/sheet.tickMulti);
			comdStack.add(new AddTrackFXComd(FX_ID_PAN,tNum,rtick, sheetT, val, pval));
			return true;
		}
		return false;
	}
	public boolean remPanChange(int tick, ArrayList<Command> comdStack, int tNum)
	{
		return remFXAddComd(tick, comdStack, tNum, FX_ID_PAN, panChanges);
	}
	
	public boolean addRevChange(int rtick, int val, ArrayList<Command> comdStack, int tNum)
	{
		int pval = addTrackEffect(reverbChanges, rtick, val);
		if(comdStack != null && pval != val)
		{
			int sheetT = (int)((rtick)/sheet.tickMulti);
			comdStack.add(new AddTrackFXComd(FX_ID_REV,tNum,rtick, sheetT, val, pval));
			return true;
		}
		return false;
	}
	public boolean remRevChange(int tick, ArrayList<Command> comdStack, int tNum)
	{
		return remFXAddComd(tick, comdStack, tNum, FX_ID_REV, reverbChanges);
	}

	public boolean addChorusChange(int rtick, int val, ArrayList<Command> comdStack, int tNum)
	{
		int pval = addTrackEffect(chorusChanges, rtick,val);
		if(comdStack != null && pval != val)
		{
			int sheetT = (int)((rtick)/sheet.tickMulti);
			comdStack.add(new AddTrackFXComd(FX_ID_CHORUS,tNum,rtick, sheetT, val, pval));
			return true;
		}
		return false;
	}
	public boolean remChorusChange(int tick, ArrayList<Command> comdStack, int tNum)
	{
		return remFXAddComd(tick, comdStack, tNum, FX_ID_CHORUS, chorusChanges);
	}

	/**
	 * Ordered insert on realTick. An existing entry at rtick is overwritten and its old value
	 * returned. Otherwise a new entry goes before the first later one, or at the end, and NO_VALUE
	 * is returned.
	 */
	private int addTrackEffect(ArrayList<TrackEffect> fx, int rtick, int val)
	{
		for(int i=0; i<fx.size(); i++)
		{
			if(fx.get(i).realTick == rtick)
			{
				int prevVal = fx.get(i).val;
				fx.get(i).val = val;
				return prevVal;
			}
			// Inserting at i keeps the list in ascending realTick order, which the early exits in
			// the remove and draw code depend on.
			if(fx.get(i).realTick > rtick)
			{
				int sheetT = (int)((rtick)/sheet.tickMulti);
				fx.add(i, new TrackEffect(rtick,sheetT,val));
				return NO_VALUE;
			}
		}
		int sheetT = (int)((rtick)/sheet.tickMulti);
		fx.add(new TrackEffect(rtick,sheetT,val));
		return NO_VALUE;
	}
	/**
	 * Removes every effect at any real tick belonging to sheet tick tick and, when comdStack is
	 * given, pushes them as one GroupTrackFXComd so a single undo restores them all. The group is
	 * pushed even if it is empty.
	 */
	private boolean remFXAddComd(int tick, ArrayList<Command> comdStack, int tNum, int fxid, ArrayList<TrackEffect> fx)
	{
		ArrayList<AddTrackFXComd> trackFXComds = new ArrayList<AddTrackFXComd>();
		boolean didSomething = false;
		// The loop runs round(tickMulti) times. With tickMulti 4 and tick 3, it covers real ticks
		// 12, 13, 14 and 15.
		for(int i=0; i<Math.round(sheet.tickMulti); i++)
		{
			int realT = (int)(tick*sheet.tickMulti) + i;
			int pval = remTrackEffect(fx, tick, realT);
			if(pval!=NO_VALUE && comdStack!=null)
			{
				trackFXComds.add(new AddTrackFXComd(fxid,tNum,realT, tick, NO_VALUE, pval));
				didSomething = true;
			}
		}
		if(comdStack!=null)
		{
			comdStack.add(new GroupTrackFXComd(trackFXComds));
		}
		return didSomething;
	}
	/**
	 * Ordered scan that removes the entry at rtick and returns its value, or returns NO_VALUE as
	 * soon as a later tick shows there is none. The tick parameter is not used in the lookup.
	 */
	private int remTrackEffect(ArrayList<TrackEffect> fx, int tick, int rtick)
	{
		for(int i=0; i<fx.size(); i++)
		{
			if(fx.get(i).realTick == rtick)
			{
				int prevVal = fx.get(i).val;
				fx.remove(i);
				return prevVal;
			}
			if(fx.get(i).realTick > rtick)
			{
				return NO_VALUE;
			}
		}
		return NO_VALUE;
	}

	/**
	 * Shifts every effect at or after sheet tick stick back by qb sheet ticks, in every track and
	 * per-string list. Returns true if any entry moved.
	 */
	public boolean remQtrBeatsAllFX(int stick, int qb)
	{
		boolean didSomething = removeQtrBeatsFX(volumeChanges, stick, qb);
		for(int i=0; i<numStrings; i++)
		{
			didSomething|=removeQtrBeatsFX(strings[i].volumeChanges, stick, qb);
		}
		didSomething|=removeQtrBeatsFX(instChanges, stick, qb);
		didSomething|=removeQtrBeatsFX(bendChanges, stick, qb);
		didSomething|=removeQtrBeatsFX(modChanges, stick, qb);
		didSomething|=removeQtrBeatsFX(panChanges, stick, qb);
		didSomething|=removeQtrBeatsFX(reverbChanges, stick, qb);
		didSomething|=removeQtrBeatsFX(chorusChanges, stick, qb);
		return didSomething;
	}
	/**
	 * Shifts every effect at or after stick forward by qb sheet ticks and returns the largest
	 * sheet tick reached, or 0 if nothing moved, so the caller can tell how far content now
	 * extends.
	 */
	public int insertQtrBeatsAllFX(int stick, int qb)
	{
		int maxTick = 0;
		for(int i=0; i<numStrings; i++)
		{
			int mt = insertQtrBeatsFX(strings[i].volumeChanges, stick, qb);
			if(mt > maxTick)
				maxTick = mt;
		}
		int mt = insertQtrBeatsFX(volumeChanges, stick, qb);
		if(mt > maxTick)
			maxTick = mt;
		mt = insertQtrBeatsFX(instChanges, stick, qb);
		if(mt > maxTick)
			maxTick = mt;
		mt = insertQtrBeatsFX(bendChanges, stick, qb);
		if(mt > maxTick)
			maxTick = mt;
		mt = insertQtrBeatsFX(modChanges, stick, qb);
		if(mt > maxTick)
			maxTick = mt;
		mt = insertQtrBeatsFX(panChanges, stick, qb);
		if(mt > maxTick)
			maxTick = mt;
		mt = insertQtrBeatsFX(reverbChanges, stick, qb);
		if(mt > maxTick)
			maxTick = mt;
		mt = insertQtrBeatsFX(chorusChanges, stick, qb);
		if(mt > maxTick)
			maxTick = mt;
		return maxTick;
	}
	/**
	 * Scans from the end and stops at the first entry before stick. This relies on sheetTick
	 * order, so only the trailing run of entries is shifted.
	 */
	private boolean removeQtrBeatsFX(ArrayList<TrackEffect> fx, int stick, int qb)
	{
		boolean didSomething=false;
		for(int i=fx.size()-1; i>=0; i--)
		{
			if(fx.get(i).sheetTick < stick)
				break;
			didSomething = true;
			fx.get(i).sheetTick -= qb;
			// The real tick moves by qb times tickMulti. For example, qb 2 with tickMulti 4 moves
			// it back 8 real ticks.
			fx.get(i).realTick -= qb*sheet.tickMulti;
		}
		return didSomething;
	}
	/**
	 * Scans the whole list instead of stopping early, so it does not depend on the list's order.
	 */
	private int insertQtrBeatsFX(ArrayList<TrackEffect> fx, int stick, int qb)
	{
		int maxTick = 0;
		for(int i=0; i<fx.size(); i++)
		{
			if(fx.get(i).sheetTick >= stick)
			{
				fx.get(i).sheetTick += qb;
				fx.get(i).realTick += qb*sheet.tickMulti;
				if(fx.get(i).sheetTick > maxTick)
					maxTick = fx.get(i).sheetTick;
			}
		}
		return maxTick;
	}
	
	/** Adds a note to the track
	 *  @param s: The string number
	 *  @param tick: The note tick
	 *  @param n: The note number
	 *  @return The previous note number, -2 if there was none, or -3 if the position is out of range */
	public int addNote(int s, int tick, int n)
	{
		// The position must be a valid string and a tick within [0, totalTicks); otherwise nothing
		// changes and -3 is returned.
		if(s >=  0 && s < numStrings && tick >= 0 && tick < sheet.totalTicks)
		{
			for(int i=0; i<strings[s].notes.size(); i++)
			{
				// A note already at this tick has its number replaced, and the old number is
				// returned for undo.
				if(s == strings[s].notes.get(i).string && tick == strings[s].notes.get(i).tick)
				{
					int prevNote = strings[s].notes.get(i).num;
					strings[s].notes.get(i).num = n;
					return prevNote;
				}
				// Inserting before the first later note keeps the string's notes in tick order.
				if(strings[s].notes.get(i).tick > tick)
				{
					strings[s].notes.add(i, new Note(s,tick,n));
					return -2;
				}
			}
			strings[s].notes.add(new Note(s,tick,n));
			return -2;
		}
		else
		{
			return -3;	
		}
	}
    
    /**
     * Swaps to the gray or normal mute bitmap while keeping the crossed-out form if the track is
     * muted, and blocks mute touches while gray.
     */
    public void grayMute(boolean gra)
    {
    	canTouchMute = !gra;
		if(gra)
    	{
    		if(mute)
    			muteButton = sheet.muteXGrayB;
    		else
    			muteButton = sheet.muteGrayB;
    	}
    	else
    	{
    		if(mute)
    			muteButton = sheet.muteXB;
    		else
    			muteButton = sheet.muteB;
    	}
    }
    /**
     * Toggles mute and always picks a non-gray bitmap.
     */
    public void pressMute()
    {
    	mute = !mute;
		if(mute)
			muteButton = sheet.muteXB;
		else
			muteButton = sheet.muteB;
    }
    /**
     * Sets solo directly rather than toggling, so the caller decides the state.
     */
    public void pressSolo(boolean sol)
    {
    	solo = sol;
		if(solo)
			soloButton = sheet.soloB;
		else
			soloButton = sheet.soloGrayB;
    }

	/**
	 * Draws each string's open note in the leftmost tick-wide column. tn selects which staff this
	 * track occupies, and topPos is the vertical scroll in string rows.
	 */
	public void drawTunings(Canvas c, float yoff, int tn, boolean fade)
	{
		for(int s=0; s<numStrings; s++)
		{
			float top, left, right;
			float bottom;
			top = (s - sheet.topPos)*sheet.stringH + yoff + tn*sheet.staffH;
			left = 0;
			right = left + sheet.tickW;
			bottom = top + sheet.stringH;
			// REPLACE discards the previous clip, so each cell shows only its own slice of the
			// bitmap drawn next.
			c.clipRect(left,top,right,bottom,Region.Op.REPLACE);
			
			drawTuning(c, stringOpenNotes[s], left, top, fade);
		}
	}
	/**
	 * Draws the visible notes, from one tick before leftPos through leftPos+ticksPerScreen. Each
	 * note is clipped to its own cell.
	 */
	public void drawNotes(Canvas c, float yoff, int tn, boolean fade)
	{
		float top, left, right, bottom, ll;
		for(int s=0; s<numStrings; s++)
		{
			// Past the halfway point of the sheet, notes are scanned from the end, so either way
			// the scan starts near the visible window and breaks once it has passed it.
			if(sheet.leftPos > sheet.totalTicks/2)
			{
				for(int i=strings[s].notes.size()-1; i>=0; i--)
				{
					if(strings[s].notes.get(i).tick >= sheet.leftPos-1 && strings[s].notes.get(i).tick <= sheet.leftPos+sheet.ticksPerScreen)
					{
						top = (strings[s].notes.get(i).string - sheet.topPos)*sheet.stringH + yoff + tn*sheet.staffH;
						left = (strings[s].notes.get(i).tick - sheet.leftPos)*sheet.tickW;
						right = left + sheet.tickW;
						bottom = top + sheet.stringH;
						ll = left;
						// The clip never starts left of one tick width, so notes scrolled under
						// the tuning column are hidden.
						if(ll < sheet.tickW)
							ll = sheet.tickW;
						c.clipRect(ll,top,right,bottom,Region.Op.REPLACE);
						drawNote(c, strings[s].notes.get(i).num, left, top, fade);
					}
					else if(strings[s].notes.get(i).tick < sheet.leftPos)
					{
						break;
					}
				}
			}
			else
			{
				// Forward scan. It breaks at the first note right of the window after passing
				// leftPos, relying on tick order.
				for(int i=0; i<strings[s].notes.size(); i++)
				{
					if(strings[s].notes.get(i).tick >= sheet.leftPos-1 && strings[s].notes.get(i).tick <= sheet.leftPos+sheet.ticksPerScreen)
					{
						top = (strings[s].notes.get(i).string - sheet.topPos)*sheet.stringH + yoff + tn*sheet.staffH;
						left = (strings[s].notes.get(i).tick - sheet.leftPos)*sheet.tickW;
						right = left + sheet.tickW;
						bottom = top + sheet.stringH;
						ll = left;
						if(ll < sheet.tickW)
							ll = sheet.tickW;
						c.clipRect(ll,top,right,bottom,Region.Op.REPLACE);
						drawNote(c, strings[s].notes.get(i).num, left, top, fade);
					}
					else if(strings[s].notes.get(i).tick > sheet.leftPos)
					{
						break;
					}
				}
			}
		}
	}
	/**
	 * sheet.bmps[0] is drawn shifted up by (num+2) string heights, so inside the clipped cell only
	 * the row at index num+2 shows. For num 5, the bitmap is drawn 7 rows above the cell top.
	 * Tunings use the yellow paint, or the fade paint when faded.
	 */
	private void drawTuning(Canvas c, int num, float left, float top, boolean fade)
	{			
		//2 is row above zero
		if(fade)
			c.drawBitmap(sheet.bmps[0], left, top - (num+2)*sheet.stringH, sheet.makeFade);
		else
			c.drawBitmap(sheet.bmps[0], left, top - (num+2)*sheet.stringH, sheet.makeYellow);
	}
	/**
	 * Same row selection as drawTuning, but with the white paint for ordinary notes.
	 */
	private void drawNote(Canvas c, int num, float left, float top, boolean fade)
	{			
		//2 is row above zero
		if(fade)
			c.drawBitmap(sheet.bmps[0], left, top - (num+2)*sheet.stringH, sheet.makeFade);
		else
			c.drawBitmap(sheet.bmps[0], left, top - (num+2)*sheet.stringH, sheet.makeWhite);
	}
	/** Draws tempo change markers across the track */
	public void drawSheetFX(Canvas c, float yoff)
	{
		// Each marker is a tick-wide band from the first string line to the last.
		float cx, cr, cy, cb, tick;
		cy = yoff + stringYs[0];
		cb = yoff + stringYs[numStrings-1];
		int lastFXTick = -1;
		// As in drawNotes, the sheet's tempo list is walked from whichever end is nearer to
		// leftPos. Consecutive entries with the same sheet tick are drawn only once.
		if(sheet.leftPos > sheet.totalTicks/2)
		{
			for(int i=sheet.tempoChanges.size()-1; i>=0; i--)
			{
				tick = (float)sheet.tempoChanges.get(i).sheetTick;
				if(lastFXTick != (int)tick)
				{
					cx = (tick - sheet.leftPos)*sheet.tickW;
					cr = cx + sheet.tickW;
					c.drawRect(cx, cy, cr, cb, sheetFXPaint);
					lastFXTick = (int)tick;
					// The marker is drawn before this check, so one marker just left of the screen
					// is still painted before the backward scan stops.
					if(tick < sheet.leftPos)
						return;
				}
			}
		}
		else
		{
			for(int i=0; i<sheet.tempoChanges.size(); i++)
			{
				tick = (float)sheet.tempoChanges.get(i).sheetTick;
				if(lastFXTick != (int)tick)
				{
					cx = (tick - sheet.leftPos)*sheet.tickW;
					cr = cx + sheet.tickW;
					c.drawRect(cx, cy, cr, cb, sheetFXPaint);
					lastFXTick = (int)tick;
					// The forward scan likewise draws one marker past the right edge before
					// breaking.
					if(tick > sheet.leftPos+sheet.ticksPerScreen)
						break;
				}
			}
		}
	}
	/**
	 * Draws a circle per distinct sheet tick for each track effect list, sitting one marker radius
	 * above the top of the track's first row. Instrument, volume and bend each have their own
	 * colour; mod, pan, reverb and chorus share fxPaint. Per-string volume changes are drawn as
	 * short strokes on their string lines. The clip is not reset here, so whatever clip is already
	 * set still applies.
	 */
	public void drawFX(Canvas c, float yoff, int tn)
	{
		float cx,cy,tick;
		cy = -sheet.topPos*sheet.stringH + yoff + tn*sheet.staffH - fxr;
		int lastFXTick = -1;

		for(int i=0; i<volumeChanges.size(); i++)
		{
			tick = (float)volumeChanges.get(i).sheetTick;
			if(lastFXTick != (int)tick)
			{
				// Adding 0.5 centres the circle in the tick column. With leftPos 10, tick 12 and
				// tickW 30, cx is 75.
				cx = (tick - sheet.leftPos + 0.5f)*sheet.tickW;
				c.drawCircle(cx, cy, fxr, fxVolPaint);
				lastFXTick = (int)tick;
			}
		}

		lastFXTick = -1;
		for(int i=0; i<instChanges.size(); i++)
		{
			tick = (float)instChanges.get(i).sheetTick;
			if(lastFXTick != (int)tick)
			{
				cx = (tick - sheet.leftPos + 0.5f)*sheet.tickW;
				c.drawCircle(cx, cy, fxr, fxInstPaint);
				lastFXTick = (int)tick;
			}
		}
		
		lastFXTick = -1;
		for(int i=0; i<bendChanges.size(); i++)
		{
			tick = (float)bendChanges.get(i).sheetTick;
			if(lastFXTick != (int)tick)
			{
				cx = (tick - sheet.leftPos + 0.5f)*sheet.tickW;
				c.drawCircle(cx, cy, fxr, fxBendPaint);
				lastFXTick = (int)tick;
			}
		}

		lastFXTick = -1;
		for(int i=0; i<modChanges.size(); i++)
		{
			tick = (float)modChanges.get(i).sheetTick;
			if(lastFXTick != (int)tick)
			{
				cx = (tick - sheet.leftPos + 0.5f)*sheet.tickW;
				c.drawCircle(cx, cy, fxr, fxPaint);
				lastFXTick = (int)tick;
			}
		}
		
		lastFXTick = -1;
		for(int i=0; i<panChanges.size(); i++)
		{
			tick = (float)panChanges.get(i).sheetTick;
			if(lastFXTick != (int)tick)
			{
				cx = (tick - sheet.leftPos + 0.5f)*sheet.tickW;
				c.drawCircle(cx, cy, fxr, fxPaint);
				lastFXTick = (int)tick;
			}
		}

		lastFXTick = -1;
		for(int i=0; i<reverbChanges.size(); i++)
		{
			tick = (float)reverbChanges.get(i).sheetTick;
			if(lastFXTick != (int)tick)
			{
				cx = (tick - sheet.leftPos + 0.5f)*sheet.tickW;
				c.drawCircle(cx, cy, fxr, fxPaint);
				lastFXTick = (int)tick;
			}
		}
		
		lastFXTick = -1;
		for(int i=0; i<chorusChanges.size(); i++)
		{
			tick = (float)chorusChanges.get(i).sheetTick;
			if(lastFXTick != (int)tick)
			{
				cx = (tick - sheet.leftPos + 0.5f)*sheet.tickW;
				c.drawCircle(cx, cy, fxr, fxPaint);
				lastFXTick = (int)tick;
			}
		}
		
		// Each per-string volume change is a tick-wide stroke along its string line, drawn for
		// every entry without de-duplication.
		for(int i=0; i<numStrings; i++)
		{
			for(int j=0; j<strings[i].volumeChanges.size(); j++)
			{
				float xs = (strings[i].volumeChanges.get(j).sheetTick - sheet.leftPos)*sheet.tickW;
				float xe = xs + sheet.tickW;
				c.drawLine(xs, yoff+stringYs[i], xe, yoff+stringYs[i], stringFXPaint);
			}
		}
	}
	/* Draw the name and instrument labels of the track */
	public void drawLabel(Canvas c, boolean lighten, boolean dim, float yoff)
	{
		// The note and tuning drawing leaves the clip set to a single cell, so it is reset to the
		// whole screen before the labels are drawn.
		c.clipRect(0,0,sheet.screenW,sheet.screenH,Region.Op.REPLACE);
		if(lighten)
		{
			if(dim)
			{
				// The name sits at the first string line and the instrument label at the third.
				// lighten and dim choose among the four paints, and null draws the bitmap
				// unmodified.
				c.drawBitmap(nameLabel, labelX, stringYs[0]+yoff, sheet.makeGlowFade);
				c.drawBitmap(instLabel, labelX, stringYs[2]+yoff, sheet.makeGlowFade);
			}
			else
			{
				c.drawBitmap(nameLabel, labelX, stringYs[0]+yoff, sheet.makeLight);
				c.drawBitmap(instLabel, labelX, stringYs[2]+yoff, sheet.makeLight);
			}
		}
		else
		{
			if(dim)
			{
				c.drawBitmap(nameLabel, labelX, stringYs[0]+yoff, sheet.makeFade);
				c.drawBitmap(instLabel, labelX, stringYs[2]+yoff, sheet.makeFade);
			}
			else
			{
				c.drawBitmap(nameLabel, labelX, stringYs[0]+yoff, null);
				c.drawBitmap(instLabel, labelX, stringYs[2]+yoff, null);
			}
		}
	}
	
	/**
	 * Draws the string lines and the bar lines, using the dim paint when requested.
	 */
	public void draw(Canvas c, float yoff, boolean dim)
	{
		float xs = 0.0f;
		// Near the start of the sheet, lines begin where tick 0's column ends. leftPos 0 gives xs
		// = tickW, and leftPos 0.5 gives half a tick width.
		if(sheet.leftPos < 1)
		{
			xs = sheet.tickW*(1.0f - sheet.leftPos);
		}
		float xe = sheet.screenW;
		float l = sheet.leftPos;
		float s = sheet.ticksPerScreen;
		int tt = sheet.totalTicks;
		for(int i=0; i<numStrings; i++)
		{
			if(dim)
				c.drawLine(xs, yoff+stringYs[i], xe, yoff+stringYs[i], dimLinePaint);
			else
				c.drawLine(xs, yoff+stringYs[i], xe, yoff+stringYs[i], linePaint);
		}
		// A bar line is drawn wherever sheet.tickBars is true for a visible tick.
		for(int i=0; i<sheet.ticksPerScreen; i++)
		{
			if(sheet.tickBars.get((int)sheet.leftPos + i))
			{
				// over is one minus the fractional scroll, so vx = (i - frac(leftPos)) * tickW.
				// With leftPos 3.25 and i 2, the line sits at 1.75 tick widths.
				float over = 1.0f - (sheet.leftPos - (int)sheet.leftPos);
				int vx = (int)((i+over-1.0f)*sheet.tickW );
				if(dim)
					c.drawLine(vx, yoff+stringYs[0], vx, yoff+stringYs[numStrings-1], dimLinePaint);
				else
					c.drawLine(vx, yoff+stringYs[0], vx, yoff+stringYs[numStrings-1], linePaint);
			}
		}
	}
}
