/*
 * Runs a tab editor screen: a surface view redrawn by a background loop thread that steps the
 * shared sheet in fixed 50 ms steps, plus the options menu, the dialogs and the child screens
 * whose results become undoable edits on that sheet. Tabs are read and written as a flat stream of
 * ints and strings. Label layout preferences and the last welcomed version live in a local SQLite
 * database. Playback builds a MIDI sequence from the sheet's tracks, writes it to a temporary file
 * and hands that path to the sheet to play. The sheet survives configuration changes as the
 * retained non-configuration instance and is re-attached in onResume, so almost every method here
 * assumes onResume has already created or restored it.
 */
package com.cyraren.TabbyFree;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import com.sun.media.sound.StandardMidiFileWriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyraren.Tabby.Commands.BendRangeChangeComd;
import com.cyraren.Tabby.Commands.Command;
import com.cyraren.Tabby.Commands.CommandGroup;
import com.cyraren.Tabby.Commands.TempoChangeComd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import garvaLio.GarvaLioPackage.ChordSeqData;

public class Tabby extends Activity {

	//////////////////////////////////////
	//     VERSION-SPECIFIC STUFF
	//////////////////////////////////////
	final int tabby_version = 8;
	/**
	 * Used as the title of the first-run dialog built in zcreateFirstTimePrompt.
	 */
	String updateString = "Welcome to RapidTab version " + tabby_version + "!";

	//////////////////////////////////////
	//         GAME THREAD STUFF
	//////////////////////////////////////
	GameThread gameThread; // game thread reference
	/**
	 * Starts true so the loop thread does not advance the sheet until onResume unpauses it;
	 * onPause sets it again.
	 */
	boolean paused = true; //gamestate
	/**
	 * Keep these two in step: 20 steps per second is 1000 ms divided by the 50 ms step that the
	 * loop consumes from its accumulator.
	 */
	static final float dtPerSec = 20F; //number of animation frames per second
	static final int dt = 50; //delta time in millis

	/**
	 * Loop thread for one surface: it advances the activity's sheet in fixed steps and redraws the
	 * panel, running until surfaceDestroyed clears its run flag and joins it.
	 */
	class GameThread extends Thread {
		private boolean _run = false;
		private SurfaceHolder _surfaceHolder;
		private Panel _panel;
		long currentTime;
		long accumulator;
		float deltaTime;
		long newTime;
		private boolean doPhysics = true;

		public GameThread(SurfaceHolder surfaceHolder, Panel panel) {
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}

		public void setRunning(boolean run) {
			_run = run;
		}

		@Override
		public void run() {
			// The time base starts when the thread starts, so the first pass sees a delta near
			// zero rather than a large jump.
			currentTime = System.currentTimeMillis();
			accumulator = 0L;

			while (_run) {

				newTime = System.currentTimeMillis();
				deltaTime = (float)(newTime - currentTime);

				// A long stall is clamped to 250 ms, so at most five 50 ms steps run in one
				// catch-up instead of a burst that would hold off drawing.
				if(deltaTime > 250F) deltaTime = 250F;

				currentTime = newTime;			

				accumulator += deltaTime;
				
				// Fixed-step catch-up: with 30 ms carried over and 80 ms elapsed, the accumulator
				// holds 110, two steps run and 10 ms carries into the next pass. Time is consumed
				// even while paused, so unpausing never replays the paused interval.
				while(accumulator >= dt)
				{
					if  ( doPhysics && (!paused) )
					{
						sheet.advanceState();
					}
					accumulator -= dt;
				}

				// Drawing happens once per pass however many steps ran, including none.
				render();
			}
		}

		/**
		 * Locks the whole surface, draws under the holder's lock and posts only a canvas that was
		 * actually obtained; lockCanvas returns null when the surface is not ready, which onDraw
		 * checks as well.
		 */
		public void render(){
			Canvas c = null;
			try {
				c = _surfaceHolder.lockCanvas(null);
				synchronized (_surfaceHolder) {
					_panel.onDraw(c);
				}
			} finally {
				if (c != null) {
					_surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	//////////////////////////////////////
	//        END GAME THREAD STUFF
	//////////////////////////////////////

	class Panel extends SurfaceView implements SurfaceHolder.Callback {

		/**
		 * Registers itself for surface callbacks; those callbacks start and stop the loop thread.
		 */
		public Panel(Context context) {
			super(context);
			getHolder().addCallback(this);
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			// drawSheet is cleared while a tab is being reset or loaded, so frames in that window
			// are skipped instead of drawn from half-built state.
			if ( (canvas != null) && (sheet.drawSheet.get()) )
			{
				// REPLACE sets the clip to the full panel whatever clip the canvas had, then the
				// background fill covers the previous frame.
				canvas.clipRect(0, 0, panelW, panelH, Region.Op.REPLACE);
				canvas.drawRect(0, 0, panelW, panelH, backPaint);
				sheet.draw(canvas);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A fresh thread is made per surface because a finished Thread cannot be started
			// again.
			gameThread = new GameThread(holder, p);
			gameThread.setRunning(true);
			gameThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			boolean retry = true;
			// Clearing the flag lets the loop finish its current pass; the join below then waits
			// until it has exited so nothing draws on a surface being destroyed.
			gameThread.setRunning(false);

			// Retries the join after an interrupt, so this method returns only once the thread is
			// gone.
			while (retry) {
				try {
					gameThread.join();
					retry = false;
				} catch (InterruptedException e) {}
			}
		}
	}
	//////////////////////////////////////
	//       END SURFACE VIEW STUFF
	//////////////////////////////////////

	static boolean portrait;
	/**
	 * Height of the wheel strip in string heights; setSpinForWheel scales the first sprite strip
	 * to this many rows.
	 */
	static final int numSelPositions = 102;
	/**
	 * 8192 is the middle of the 14-bit range 0..16383; stored bend values are signed offsets that
	 * addFXTracks adds to it.
	 */
	static final int BEND_CENTER = 8192; // the midi code for bend center (is a 14 bit number)
	/**
	 * 64 is the middle of 0..127; stored pan values run from -64 to 63 and are shifted by this
	 * before sending.
	 */
	static final int PAN_CENTER = 64; // the midi code for pan center
	public static final boolean debug = false;	
	/**
	 * setTempo clamps every requested tempo into minTempo..maxTempo.
	 */
	public static final int minTempo = 30;
	public static final int maxTempo = 500;

	//screen variables
	Sheet sheet;
	Panel p;
	/**
	 * Panel size in float and int form, written only by setScreenSize from the display size in
	 * onCreate.
	 */
	static float panelH;
	static float panelW;
	static int panelHi;
	static int panelWi;
	AssetManager assets;
	float[] ex;
	static float strokeW = 2F;

	/**
	 * Cached halves of the panel size, recomputed with it in setScreenSize.
	 */
	static float halfPanelW;
	static float halfPanelH;
	static float slen;

	////////////////////////////////////////////////
	//               DIALOG STUFF
	////////////////////////////////////////////////
	String[] tutTitles;
	String[] tutMesses;

	//number prompts
	BunniesAlertDialog addMeasuresBAD;
	BunniesAlertDialog insertQtrBeatsBAD;
	BunniesAlertDialog removeQtrBeatsBAD;
	BunniesAlertDialog tempoBAD;
	BunniesAlertDialog remMeasuresBAD;
	BunniesAlertDialog trackNameBAD;
	BunniesAlertDialog redrawMeasuresBAD;

	//bend range and swells
	EditText etBendRange, etVSwellFrom, etVSwellTo;
	LinearLayout llBendRange, llVSwellX1, llVSwellX2, llVSwellY;
	AlertDialog.Builder bendRangeBuilder, builderVSwell, builderFirstTime, 
	builderFinTut, builderWatchAgain, builderNextTut;
	AlertDialog bendRangeDialog, inputModeDialog, dialogVSwell, 
	dialogFirstTime, dialogFinTut, dialogWatchAgain, dialogNextTut;
	AlertDialog.Builder rnsftBuilder;
	AlertDialog rnsftDialog;
	TextView swellRangeTV, swellUnitsTV;
	TextView rnsftTV;
	/**
	 * Shared swell dialog state: each show*SwellPrompt fills the selection range, track, limits
	 * and request kind here because the one dialog's OK button reads them later in makeSwell.
	 */
	int swellMax, swellMin, swellRequest, swellFromString,
	swellFrom, swellTo, swellFromTick, swellToTick, swellToString, swellTrack,
	bendMax;

	//tuning
	AlertDialog.Builder tuningPromptBuilder;
	AlertDialog tuningDialog;

	/**
	 * Directory listing taken when the MIDI save screen is opened; saveThisName checks the chosen
	 * name against it to decide whether to ask before overwriting.
	 */
	String[] qNames;
	/**
	 * Tab directory listing, refreshed by openTab and saveTabAs; saveTabThisName checks names
	 * against it.
	 */
	String[] tNames;
	/**
	 * Set by the menu item before the shared insert/remove prompt opens and read when its OK
	 * fires: true works on the selected track, false on the whole sheet.
	 */
	boolean doForTrack;
	long msPerBand;
	boolean sdNotAvailable;
	/**
	 * Holds the retained sheet under sheet_RK; non-null in onResume only when the activity was
	 * rebuilt after a configuration change.
	 */
	private HashMap<Integer, Object> configState;
	private final Integer sheet_RK = 1;

	AlertDialog.Builder builder;

	//UI strings
	String[] instList;
	/**
	 * True only from onCreate to the first onResume of this instance, so the sheet is built or
	 * restored once per instance and not on every resume.
	 */
	private boolean created = false;
	int li, mi;

	/**
	 * fieldName of the one pref row whose val stores the input choice instead of a label row.
	 */
	final String INPUT_MODE = "INPUT_MODE";

	///////////////////////
	//////MENU STUFF
	///////////////////////

	private final int MENU_PLAY = 1; 
	/**
	 * Menu ids only need to be distinct from each other; onOptionsItemSelected matches them one by
	 * one.
	 */
	private final int MENU_SILENCE = 3;
	private final int MENU_SAVE_MIDI = 7; 
	private final int MENU_ADD_TRACK = 8; 
	private final int MENU_PLAY_TRACK = 10; 
	private final int MENU_PLAY_TRACK_FROMPOS = 11;

	private final int MENU_NEW_TAB = 12; 
	private final int MENU_ADD_MEASURES = 13; 
	private final int MENU_REM_MEASURES = 14; 
	private final int MENU_SET_TUNING = 15; 
	private final int MENU_INSERT_TRACK_QTRB = 16; 
	private final int MENU_REMOVE_TRACK_QTRB = 17; 
	private final int MENU_REDRAW_BARS = 18; 
	private final int MENU_SET_BEND_RANGE = 19; 
	private final int MENU_CLEAR_ALL_FX_HERE = 20;
	private final int MENU_CLEAR_TRACK_FX_HERE = 21;

	//selection
	private final int MENU_SEL_PLAY = 22;
	private final int MENU_SEL_CUT = 23;
	private final int MENU_SEL_COPY = 24;
	private final int MENU_SEL_PASTE = 25;
	private final int MENU_SEL_CLEAR = 26;
	private final int MENU_VOL_SWELL = 27;
	private final int MENU_VOL_SWELL_STRING = 28;
	private final int MENU_BEND_SWELL = 29;
	private final int MENU_PAN_SWELL = 30;

	private final int MENU_SAVE_TAB_FAST = 31; 
	private final int MENU_SAVEAS_TAB_FAST = 32; 
	private final int MENU_LOAD_TAB_FAST = 33; 
	private final int MENU_HOTKEY = 34; 
	private final int MENU_QUIT_HOTKEYS = 35; 
	private final int MENU_EDIT_TRACKS = 36; 
	private final int MENU_QUIT_EDIT_TRACKS = 37; 
	private final int MENU_REMOVE_TRACK = 38; 
	private final int MENU_VIEW_TRACK_FX = 39; 
	private final int MENU_VIEW_STRING_FX = 40; 
	private final int MENU_VIEW_SHEET_FX = 41;
	private final int MENU_INSERT_SHEET_QTRB = 42; 
	private final int MENU_REMOVE_SHEET_QTRB = 43; 
	private final int MENU_TRACK_INST = 44;
	private final int MENU_TRACK_NAME = 45; 
	private final int MENU_SHEET_TEMPO = 46; 
	private final int MENU_TUT_ADD_NOTE = 47;
	private final int MENU_TUT_SCROLL_LR = 48;
	private final int MENU_TUT_SELECTOR = 49;
	private final int MENU_TUT_HOTKEY = 50;
	private final int MENU_TUT_COPY_STRING = 51;
	private final int MENU_TUT_PLAY_FROM = 52;
	private final int MENU_TUT_TRACKS = 53;
	private final int MENU_TUT_DEMO1 = 54;
	private final int MENU_TUT_DEMO2 = 55;
	private final int MENU_TUT_OTHER = 56;
	private final int MENU_INPUT_MODE = 57;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they live in a
	 * separate space from the menu ids.
	 */
	private final int SAVE_MIDI_REQUEST = 1;
	private final int SAVE_TAB_REQUEST = 3;
	private final int BROWSE_TABS_REQUEST = 6; 
	private final int STRINGS_FX_REQUEST = 7; 
	private final int TRACK_FX_REQUEST = 8; 
	private final int TRACK_V_SWELL_REQUEST = 9; 
	private final int STRING_V_SWELL_REQUEST = 10; 
	private final int TRACK_BEND_SWELL_REQUEST = 11; 
	private final int TRACK_PAN_SWELL_REQUEST = 12; 
	private final int SHEET_FX_REQUEST = 13; 
	private final int TUNING_REQUEST = 14; 
	/**
	 * Decode options shared by every asset bitmap; onCreate sets them to ARGB_4444 before any
	 * image is loaded.
	 */
	private final BitmapFactory.Options opts = new BitmapFactory.Options();

	/**
	 * Descriptions attached to grouped undo commands so each group can be told apart.
	 */
	final String TRACK_FX = "track fx"; 
	final String VOL_SWELL = "volume swell";
	final String BEND_SWELL = "bend swell";
	final String PAN_SWELL = "pan swell";
	final String S_VOL_SWELL = "string volume swell";

	boolean vibOn = true;
	Vibrator vib;
	final int vibTime = 50;
	/**
	 * Paint for the full-panel background fill in Panel.onDraw, set to bgColor in onCreate.
	 */
	private final Paint backPaint = new Paint();
	private int bgColor = Color.BLACK;
	final int initNumTracks = 1;
	final String[] tuningNames = {"guitar (6 string)", "bass guitar (4 string)", "drums"};

	final Paint makeWhite = new Paint();
	/**
	 * A 4x5 color matrix whose red, green and blue rows have zero weights and an offset of 255,
	 * while the alpha row copies alpha: anything drawn through it turns white and keeps its
	 * transparency.
	 */
	final float[] colorMatrix = {
			0F, 0F, 0F, 0F, 255F,
			0F, 0F, 0F, 0F, 255F,
			0F, 0F, 0F, 0F, 255F,
			0F, 0F, 0F, 255F, 0F};
	/**
	 * Applied to makeWhite in loadNumSheet.
	 */
	final ColorMatrixColorFilter hitFilter = new ColorMatrixColorFilter(colorMatrix);
	final Paint textPaintInit = new Paint(Paint.ANTI_ALIAS_FLAG);
	final int textColor = 0x80FFFFFF;

	/////////////////////////////////////////
	//      PLAYBACK STUFF
	/////////////////////////////////////////
	Sequence sequence;
	/**
	 * The track being filled right now; addChordSeqTrack and addFXTracks each replace it with a
	 * new track of the current sequence.
	 */
	javax.sound.midi.Track track;	
	/**
	 * Notes of one string gathered by createSequence before addChordSeqTrack writes them; cleared
	 * for every string.
	 */
	final ArrayList<ChordSeqData> chordSeq = new ArrayList<ChordSeqData>();
	final int msPerMinute = 60000;
	final int bendRangeMax = 12;
	final int bendRangeMin = 0;
	/**
	 * Controller numbers for registered parameter select and data entry, used in that order by
	 * bendRangeRPN.
	 */
	final int RPN_MSB = 101;
	final int RPN_LSB = 100;
	final int DATA_ENTRY_MSB = 6;
	final int DATA_ENTRY_LSB = 38;
	/**
	 * MIDI status bytes for channel 0; createShortEventAtTick adds channelNum, so NOTEON 144 on
	 * channel 2 becomes 146.
	 */
	final int PROGRAM = 192;
	final int CONTROL = 176;
	final int NOTEON = 144;
	final int NOTEOFF = 128;
	final int BEND = 224;
	/**
	 * Controller numbers for modulation, pan, reverb and chorus, sent through controlChange.
	 */
	final int MODULATION = 1; 
	final int PAN = 10;
	final int REVERB = 91;
	final int CHORUS = 93;
	/**
	 * Divided by beats per minute in addTempoChange to get microseconds per quarter note.
	 */
	final int MICROSECONDS_PER_MINUTE = 60000000;
	/**
	 * Meta event type for set tempo, used by addTempoChange.
	 */
	final int TEMPO = 81;

	/**
	 * Channel for the track being written; createSequence sets it before adding a track's events,
	 * and createShortEventAtTick reads it for every short message.
	 */
	int channelNum = 0;

	///////////////////
	//   MIDI STUFF
	///////////////////
	private static String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String ROOT_DIR = SD_CARD + "/tabby/";
	private static final String TEMP_SAVE_DIR = SD_CARD + "/tabby/temp/";
	/**
	 * Same path as tempMidiFile, the file every playback writes and then plays.
	 */
	public static final String tempFileName = TEMP_SAVE_DIR + "temp.mid";
	private static final String fileName = "temp.mid";
	private final String SAVE_DIR = SD_CARD + "/tabby/midi/";
	private final String TABS_DIR = SD_CARD + "/tabby/tabs/";

	/**
	 * Path returned by the latest writeSaveMidiFile call, passed to sheet.playMidi.
	 */
	private String MIDI_FILE = null;
	/**
	 * Directories created by initSaveSystem; rootDir must be made first because the others sit
	 * inside it.
	 */
	private final File rootDir = new File(ROOT_DIR);
	private final File tempSaveDir = new File(TEMP_SAVE_DIR);
	private final File saveDir = new File(SAVE_DIR);
	private final File tabsDir = new File(TABS_DIR);
	private final File tempMidiFile = new File(TEMP_SAVE_DIR + fileName);

	///////////////////
	//   BUNDLE KEYS
	///////////////////
	static final String DIR_NAME_KEY = "DIR_NAME";
	/**
	 * Extras keys for the bundles sent to the child screens and read back in onActivityResult; a
	 * key must be spelled the same on both sides.
	 */
	static final String FILES_LIST_KEY = "FILES_LIST";
	static final String FILE_NAME_KEY = "FILE_NAME";
	static final String FILE_REQUEST_KEY = "FILE_REQUEST_KEY";
	static final String INST_NAME_KEY = "INST_NAME";
	static final String INST_SEL_KEY = "INST_SEL";
	static final String INST_TUNS_KEY = "INST_TUNS_KEY";
	static final String RETURNED_FILE_KEY = "RETURNED_FILE_KEY";
	static final String ROOT_FOLDER_KEY = "ROOT_FOLDER_KEY";
	static final String SAVE_AS_KEY = "SAVE_AS";
	static final String SAVE_FAST_KEY = "SAVE_FAST_KEY";
	static final String SHEET_FX_TEMPO_BOOL_KEY = "SHEET_FX_TEMPO_BOOL_KEY";
	static final String SHEET_FX_TEMPO_VAL_KEY = "SHEET_FX_TEMPO_VAL_KEY";
	static final String SHEET_FX_TICK_KEY = "SHEET_FX_TICK_KEY";
	static final String STRINGS_FX_STRING_NUM_KEY = "STRINGS_FX_STRING_NUM_KEY";
	static final String STRINGS_FX_TICK_KEY = "STRINGS_FX_TICK_KEY";
	static final String STRINGS_FX_TRACK_NUM_KEY = "STRINGS_FX_TRACK_NUM_KEY";
	static final String STRINGS_FX_VOL_BOOL_KEY = "STRINGS_FX_VOL_BOOL_KEY";
	static final String STRINGS_FX_VOL_VAL_KEY = "STRINGS_FX_VOL_VAL_KEY";
	static final String TRACK_FX_BEND_BOOL_KEY = "TRACK_FX_BEND_BOOL_KEY";
	static final String TRACK_FX_BEND_MAX_KEY = "TRACK_FX_BEND_MAX_KEY";
	static final String TRACK_FX_BEND_MIN_KEY = "TRACK_FX_BEND_MIN_KEY";
	static final String TRACK_FX_BEND_VAL_KEY = "TRACK_FX_BEND_VAL_KEY";
	static final String TRACK_FX_CHORUS_BOOL_KEY = "TRACK_FX_CHORUS_BOOL_KEY";
	static final String TRACK_FX_CHORUS_VAL_KEY = "TRACK_FX_CHORUS_VAL_KEY";
	static final String TRACK_FX_INST_BOOL_KEY = "TRACK_FX_INST_BOOL_KEY";
	static final String TRACK_FX_INST_NAME_KEY = "TRACK_FX_INST_NAME_KEY";
	static final String TRACK_FX_INST_NUM_KEY = "TRACK_FX_INST_NUM_KEY";
	static final String TRACK_FX_MOD_BOOL_KEY = "TRACK_FX_MOD_BOOL_KEY";
	static final String TRACK_FX_MOD_VAL_KEY = "TRACK_FX_MOD_VAL_KEY";
	static final String TRACK_FX_PAN_BOOL_KEY = "TRACK_FX_PAN_BOOL_KEY";
	static final String TRACK_FX_PAN_VAL_KEY = "TRACK_FX_PAN_VAL_KEY";
	static final String TRACK_FX_REV_BOOL_KEY = "TRACK_FX_REV_BOOL_KEY";
	static final String TRACK_FX_REV_VAL_KEY = "TRACK_FX_REV_VAL_KEY";
	static final String TRACK_FX_TICK_KEY = "TRACK_FX_TICK_KEY";
	static final String TRACK_FX_TRACK_NAME_KEY = "TRACK_FX_TRACK_NAME_KEY";
	static final String TRACK_FX_TRACK_NUM_KEY = "TRACK_FX_TRACK_NUM_KEY";
	static final String TRACK_FX_VOL_BOOL_KEY = "TRACK_FX_VOL_BOOL_KEY";
	static final String TRACK_FX_VOL_VAL_KEY = "TRACK_FX_VOL_VAL_KEY";
	static final String TRACK_IS_DRUMS_KEY = "TRACK_IS_DRUMS_KEY";
	static final String TUNING_TRACK_NUM_KEY = "TUNING_TRACK_NUM_KEY";
	static final String TUNING_VALS_KEY = "TUNING_VALS_KEY";
	/**
	 * Public request codes 2, 4 and 5 fill the gaps in the private list above; 4 and 5 also come
	 * back under FILE_REQUEST_KEY to tell delete from open.
	 */
	public static final int GET_INST_REQUEST = 2; 
	public static final int FILE_DELETE_REQUEST = 4; 
	public static final int FILE_OPEN_REQUEST = 5; 
	/////////////////////////////////////////
	//       BUTTON STUFF
	/////////////////////////////////////////
	final int numIns = 1;
	/**
	 * Order matters: index 0 and 1 are the values setInputMode understands.
	 */
	final String[] inputNames = {"Wheel", "Num Pad"};
	int inputChoice = 0;
	boolean showingAllTutorials = false;
	/**
	 * Tick saved by promptToRemoveNotesAndSpaceFromTick for the confirmation dialog's OK button.
	 */
	int remNSFromTick;

	/////////////////////////////////////////
	//         TUTORIAL STUFF
	/////////////////////////////////////////

    final int numtuts = 10;
    /**
     * One builder and dialog per tutorial, indexed by tutorial number and built in
     * zcreateTutorialPrompts.
     */
    final AlertDialog.Builder[] builderTutorials = new AlertDialog.Builder[numtuts];
    final AlertDialog[] dialogTutorials = new AlertDialog[numtuts];
    /**
     * Tutorials lock the screen to landscape; cancelling any tutorial dialog releases it back to
     * the sensor.
     */
    DialogInterface.OnCancelListener tutCancelListener = new DialogInterface.OnCancelListener(){

		@Override
		public void onCancel(DialogInterface dialog) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}    	
    };

	///////////////////////////////////
	//    CALL BACK METHODS FOR GAME OBJ
	///////////////////////////////////	
	public void triggerEvent(int t) { // callback for game objects triggering events
	}

	////////////////////////////////////////////////////
	//     ACTIVITY CREATION AND RESTORATION STUFF
	////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: the screen size is read before the panel exists, and dialogs are
		// built after the strings they read.
		super.onCreate(savedInstanceState);

		instList = this.getResources().getStringArray(R.array.instNames);
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE); 

		// Stays paused until onResume; the loop thread started by surfaceCreated only steps the
		// sheet while unpaused.
		pauseGame();

		// Every asset bitmap is decoded at ARGB_4444, half the memory of ARGB_8888.
		opts.inPreferredConfig = Bitmap.Config.ARGB_4444; 
		assets = getAssets();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		// Sizes the panel statics from the display before initSheet and the asset loaders, which
		// scale everything from panelW and panelH.
		setScreenSize(d.getWidth(), d.getHeight());
		
		textPaintInit.setStyle(Paint.Style.FILL);
        textPaintInit.setTypeface(Typeface.MONOSPACE);

        textPaintInit.setTextAlign(Paint.Align.LEFT);

		backPaint.setColor(bgColor);
		backPaint.setStyle(Paint.Style.FILL);

		p = new Panel(this);
		setContentView(p);

		// Creates the storage folders and sets sdNotAvailable before any file is written.
		initSaveSystem();

		// Tutorial texts must be loaded before zcreateTutorialPrompts builds one dialog per entry.
		tutTitles = resStringArray(R.array.tutTitles);
		tutMesses = resStringArray(R.array.tutMesses);

		// Every dialog is built once here and later only shown; the exception is the input mode
		// dialog, rebuilt each time it opens.
		zcreateTempoPrompt();
		zcreateTrackNamePrompt();
		zcreateAddMeasuresPrompt();
		zcreateInsertQtrBeatsPrompt();
		zcreateRemoveQtrBeatsPrompt();
		zcreateSwellPrompt();
		zcreateRedrawMeasuresPrompt();
		zcreateBendRangePrompt();
		zcreateRnsftPrompt();
		zcreateRemMeasuresPrompt();
		zcreateNextTutPrompt();
		zcreateWatchAgainPrompt();
		zcreateTutorialPrompts();
		zcreateFirstTimePrompt();
		zcreateFinalTutorialPrompt();

		// Non-null only when this instance replaces one that retained its sheet; onResume then
		// reuses that sheet instead of building a new one.
		configState = (HashMap<Integer, Object>) getLastNonConfigurationInstance();

		created = true;
	}

	/**
	 * Hands the sheet to the next activity instance, clearing its reference back to this one first
	 * so the retained sheet does not keep the old activity alive; onResume sets the reference
	 * again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configState = new HashMap<Integer, Object>();
		sheet.tabby = null;
		configState.put(sheet_RK, sheet);
		return configState;
	}

	@Override
	protected void onPause() {
		// Stops sheet stepping while in the background; the loop thread itself ends only when the
		// surface is destroyed.
		pauseGame();

		super.onPause();
	}    

	@Override
	protected void onStop() {
		// The preference database is closed here; initDataBase, setPrefs and setInputModePref
		// reopen it when they find it closed.
		sheet.myDB.close();
		super.onStop();
	}    

	@Override
	protected void onResume() {
		super.onResume();
		// Paused while the sheet may be replaced, so the loop never steps a sheet that is half set
		// up.
		pauseGame();

		if (created) {
			if (configState == null) {
				// Fresh start: the sheet is built before the database is opened because loading
				// prefs rearranges the sheet's control labels.
				initSheet();
				initDataBase();
			}
			else{		
				// Restored after a configuration change: the sheet gets its activity back and is
				// re-measured for the new panel size.
				sheet = (Sheet)configState.get(sheet_RK);
				sheet.tabby = this;
				sheet.setSizes(panelW, panelH);
				// When no playback thread is running, the playing flag is cleared so the options
				// menu is not left empty as it is during playback.
				if(sheet.playThread == null || !sheet.playThread._run)
				{
					sheet.playing.set(false);
				}
			}
		}

		unpauseGame();
		// Later resumes of this same instance skip the build/restore branch and only unpause.
		created = false;

		// Reshows a tutorial prompt that was open when the activity was rebuilt; showTutorial
		// drops back to -1 when a guide finishes or the final prompt appears.
		if(sheet.showTutorial > -1)
		{
			dialogTutorials[sheet.showTutorial].show();
		}
	}

	/**
	 * Opens the database if needed, makes sure the pref table exists, applies the stored label
	 * layout and input mode, then makes sure the firstTime table exists and decides on the welcome
	 * dialog. It must run after initSheet because it rearranges sheet.controls.
	 */
	private void initDataBase() {
    	if(sheet.myDB == null || !sheet.myDB.isOpen())
    	{
    		sheet.myDB = openOrCreateDatabase("myDB.db", Context.MODE_PRIVATE, null);
    	}
    	
        sheet.myDB.execSQL("CREATE TABLE IF NOT EXISTS " + "pref" +
                " (fieldName VARCHAR, val INTEGER, ord INTEGER);");

        loadPrefs();

    	sheet.myDB.execSQL("CREATE TABLE IF NOT EXISTS " + "firstTime" +
                " (VersionID INTEGER);");
    	
    	showFirstTimePopup();
    }
	
	/**
	 * Reads every pref row and files label names into three maps by their val, which picks
	 * tLabels, uLabels or bLabels (0, 1, 2), with ord as the position in that row. The INPUT_MODE
	 * row is applied straight away instead, and a val outside 0..2 drops the label from all maps.
	 */
	private void loadPrefs() {
		HashMap<String, Integer> tlabs = new HashMap<String, Integer>();
		HashMap<String, Integer> ulabs = new HashMap<String, Integer>();
		HashMap<String, Integer> blabs = new HashMap<String, Integer>();
		String fieldName;
		int row, ord;
		Cursor cursor = sheet.myDB.query(true, "pref",
                new String[] { "fieldName", "val", "ord"}, 
                null, null, null, null, null, null);
			int fieldNameColumn = cursor.getColumnIndex("fieldName"); 
			int valColumn = cursor.getColumnIndex("val"); 
			int ordColumn = cursor.getColumnIndex("ord");
			// Counts every row read, the INPUT_MODE row included.
			int j=0;
		
			if (cursor != null && cursor.moveToFirst()) {
				
				// Loop through all Results
				do {
					fieldName = cursor.getString(fieldNameColumn);
					if (fieldName.equals(INPUT_MODE)) {
						setInputMode(cursor.getInt(valColumn));
					}
					else
					{
						row = cursor.getInt(valColumn);
						ord = cursor.getInt(ordColumn);
						if (row == 0){
							tlabs.put(cursor.getString(fieldNameColumn), ord);
						}
						else if (row == 1){
							ulabs.put(cursor.getString(fieldNameColumn), ord);
						}
						else if (row == 2){
							blabs.put(cursor.getString(fieldNameColumn), ord);
						}
					}
					j++;
				} while (cursor.moveToNext());
			}
			cursor.close();

		if(j < 18 + 1)
		{// fewer stored rows than expected: write the prefs and read them again
			// doUpdate false only inserts labels that have no row yet and leaves stored positions
			// untouched; loadPrefsAgain then applies the table without counting again, so this
			// retry happens at most once.
			setPrefs(false);
			loadPrefsAgain();
		}
		else
		{
			moveControlLabels(tlabs, ulabs, blabs);	
		}
	}

	/**
	 * Same read as loadPrefs without the row count check, so whatever the table holds after
	 * setPrefs is applied.
	 */
	private void loadPrefsAgain() {
		HashMap<String, Integer> tlabs = new HashMap<String, Integer>();
		HashMap<String, Integer> ulabs = new HashMap<String, Integer>();
		HashMap<String, Integer> blabs = new HashMap<String, Integer>();
		String fieldName;
		int row, ord;
		Cursor cursor = sheet.myDB.query(true, "pref",
                new String[] { "fieldName", "val", "ord"}, 
                null, null, null, null, null, null);
		int fieldNameColumn = cursor.getColumnIndex("fieldName"); 
		int valColumn = cursor.getColumnIndex("val"); 
		int ordColumn = cursor.getColumnIndex("ord");
		int j=0;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				fieldName = cursor.getString(fieldNameColumn);
				if (fieldName.equals(INPUT_MODE)) {
					setInputMode(cursor.getInt(valColumn));
				}
				else
				{
					row = cursor.getInt(valColumn);
					ord = cursor.getInt(ordColumn);
					if (row == 0){
						tlabs.put(cursor.getString(fieldNameColumn), ord);
					}
					else if (row == 1){
						ulabs.put(cursor.getString(fieldNameColumn), ord);
					}
					else if (row == 2){
						blabs.put(cursor.getString(fieldNameColumn), ord);
					}
				}
				j++;
			} while (cursor.moveToNext());
		}
		cursor.close();

		moveControlLabels(tlabs, ulabs, blabs);	
	}

	/**
	 * Rebuilds the three label rows from the stored layout: labels are pooled, each row takes the
	 * labels its map names, sorts them by ord and gets grab bars between them, leftovers join the
	 * uLabels row, and unused grab bars become spares before the layouts are recomputed.
	 */
	private void moveControlLabels(HashMap<String, Integer> tlabs,
			HashMap<String, Integer> ulabs, HashMap<String, Integer> blabs) {
		String fieldName;
		int ord;
		ArrayList<Controls.Label> allLabs = new ArrayList<Controls.Label>();
		
		// Entries whose text is " . " are grab bars; only real labels go into the pool, and the
		// bars are handed out again below.
		for(int i=0; i<sheet.controls.tLabels.size(); i++)
		{
			fieldName = sheet.controls.tLabels.get(i).text;
			if(!fieldName.equals(" . "))
			{
				allLabs.add(sheet.controls.tLabels.get(i));
			}
		}
		for(int i=0; i<sheet.controls.uLabels.size(); i++)
		{
			fieldName = sheet.controls.uLabels.get(i).text;
			if(!fieldName.equals(" . "))
			{
				allLabs.add(sheet.controls.uLabels.get(i));
			}
		}
		for(int i=0; i<sheet.controls.bLabels.size(); i++)
		{
			fieldName = sheet.controls.bLabels.get(i).text;
			if(!fieldName.equals(" . "))
			{
				allLabs.add(sheet.controls.bLabels.get(i));
			}
		}
		// One counter across all three rows, so each grab bar from the array is used once;
		// whatever is left over becomes a spare.
		int grabBarPos = 0;
			
		// Each row is cleared and refilled inside its own lock, so other code holding tLock never
		// sees the list in between.
		synchronized(sheet.controls.tLock)
		{
			sheet.controls.tLabels.clear();
			
			// Walks the pool backwards so removing index i does not shift entries not yet visited.
			for(int i=allLabs.size() - 1; i>-1; i--)
			{
				if(tlabs.get(allLabs.get(i).text) != null)
				{
					sheet.controls.tLabels.add(allLabs.get(i));
					allLabs.remove(i);
				}
			}
			// Moves the label whose ord equals i to position i. With A at ord 1 and B at ord 0,
			// pass 0 finds B at index 1 and moves it to the front, giving B, A. The ords are
			// expected to run 0..n-1, as setPrefsForLabelRow writes them.
			for(int i=0; i<sheet.controls.tLabels.size(); i++)
			{
				for(int j=0; j<sheet.controls.tLabels.size(); j++){
					ord = tlabs.get(sheet.controls.tLabels.get(j).text);

					if(ord == i)
					{
						Controls.Label l = sheet.controls.tLabels.get(j);
						sheet.controls.tLabels.remove(j);
						sheet.controls.tLabels.add(i, l);
						break;
					}
				}
			}
			// Puts n-1 bars at the odd slots between n labels: A, B, C becomes A, bar, B, C after
			// slot 1 and A, bar, B, bar, C after slot 3. lsize is fixed before the loop, so the
			// growing list does not change the count.
			for(int i=0, lsize = sheet.controls.tLabels.size() - 1; i < lsize; i++)
			{
				sheet.controls.tLabels.add(i*2 + 1, sheet.controls.grabBars[grabBarPos++]);
			}
			// The count includes the grab bars, as the list now holds them.
			sheet.controls.numTLabels = sheet.controls.tLabels.size();
		}
		synchronized(sheet.controls.uLock)
		{
			sheet.controls.uLabels.clear();
			
			for(int i=allLabs.size() - 1; i>-1; i--)
			{
				if(ulabs.get(allLabs.get(i).text) != null)
				{
					sheet.controls.uLabels.add(allLabs.get(i));
					allLabs.remove(i);
				}
			}
			for(int i=0; i<sheet.controls.uLabels.size(); i++)
			{
				for(int j=0; j<sheet.controls.uLabels.size(); j++){
					ord = ulabs.get(sheet.controls.uLabels.get(j).text);
					if(ord == i)
					{
						Controls.Label l = sheet.controls.uLabels.get(j);
						sheet.controls.uLabels.remove(j);
						sheet.controls.uLabels.add(i, l);
						break;
					}
				}
			}
			for(int i=0, lsize = sheet.controls.uLabels.size() - 1; i < lsize; i++)
			{
				sheet.controls.uLabels.add(i*2 + 1, sheet.controls.grabBars[grabBarPos++]);
			}
			sheet.controls.numULabels = sheet.controls.uLabels.size();
		}
		synchronized(sheet.controls.bLock)
		{
			sheet.controls.bLabels.clear();
			
			for(int i=allLabs.size() - 1; i>-1; i--)
			{
				if(blabs.get(allLabs.get(i).text) != null)
				{
					sheet.controls.bLabels.add(allLabs.get(i));
					allLabs.remove(i);
				}
			}
			for(int i=0; i<sheet.controls.bLabels.size(); i++)
			{
				for(int j=0; j<sheet.controls.bLabels.size(); j++){
					ord = blabs.get(sheet.controls.bLabels.get(j).text);
					if(ord == i)
					{
						Controls.Label l = sheet.controls.bLabels.get(j);
						sheet.controls.bLabels.remove(j);
						sheet.controls.bLabels.add(i, l);
						break;
					}
				}
			}
			for(int i=0, lsize = sheet.controls.bLabels.size() - 1; i < lsize; i++)
			{
				sheet.controls.bLabels.add(i*2 + 1, sheet.controls.grabBars[grabBarPos++]);
			}
			sheet.controls.numBLabels = sheet.controls.bLabels.size();
		}
		// labels without a stored row go to the middle row
		for(int i=0; i<allLabs.size(); i++)
		{
			// A bar is added before each leftover label only when the row already has something,
			// so bars always sit between labels.
			if (sheet.controls.uLabels.size() > 0){
				sheet.controls.uLabels.add(sheet.controls.grabBars[grabBarPos++]);
			}
			sheet.controls.uLabels.add(allLabs.get(i));
		}
		// Grab bars not handed out above are kept as spares.
		sheet.controls.spareGrabs.clear();
		for(; grabBarPos < sheet.controls.numGrabBars; grabBarPos++)
		{
			sheet.controls.spareGrabs.add(sheet.controls.grabBars[grabBarPos]);
		}
		// Layout runs last, once every row holds its final labels and bars.
		sheet.controls.setLayouts();
	}

	/**
	 * Writes the current label layout into the pref table, one row per label; doUpdate true
	 * rewrites stored rows, false only adds names not yet stored.
	 */
	public void setPrefs(boolean doUpdate) {
		 if(sheet.myDB == null || !sheet.myDB.isOpen())
		 {
			 sheet.myDB = openOrCreateDatabase("myDB.db", Context.MODE_PRIVATE, null);
		 }
		 setPrefsForLabelRow(sheet.controls.tLabels, "0", doUpdate);
		 setPrefsForLabelRow(sheet.controls.uLabels, "1", doUpdate);
		 setPrefsForLabelRow(sheet.controls.bLabels, "2", doUpdate);
	}

	/**
	 * Stores each real label of one row with lrow as its val and its label index as ord; grab bars
	 * are skipped.
	 */
	private void setPrefsForLabelRow(ArrayList<Controls.Label> labels, String lrow, boolean doUpdate) {
		boolean prefsExist;
		String fieldName;
		int id, ord;
		for(int i=0; i < labels.size(); i++)
		{
			 fieldName = labels.get(i).text;
			 if(!fieldName.equals(" . "))
			 {
				 id = labels.get(i).id;

				 if(id == -2) // we don't save untitled id
				 {
					 fieldName = "untitled";
				 }
				 else if(id == 0) // nor the tempo, which a new tab shows as 120 when the labels are restored
				 {
					 fieldName = "tempo 120";
				 }
				 // Labels sit at even indexes with bars between them, so the label at index 4 gets
				 // ord 2.
				 ord = i / 2; // the order field only counts actual labels,
				 // not the grabBars in between them.
				 prefsExist=false;
				 // The name is bound as an argument; finding any row means this label was stored
				 // before.
				 Cursor cursor = sheet.myDB.query(true, "pref",
		                 new String[] { "fieldName" }, 
		                 "fieldName = ?", new String[] { fieldName }, null, null, null, null);

				 if (cursor != null && cursor.moveToFirst()) {
					 prefsExist=true;
				 }
				 cursor.close();

				 // An existing row is rewritten only when asked to; otherwise its stored row and
				 // position win over the current layout.
				 if(prefsExist)
				 {
					 if(doUpdate)
					 {
						 sheet.myDB.execSQL("UPDATE " + "pref" +
								 " SET val = " + lrow +
								 " WHERE fieldName = ?" +
								 ";", new Object[] { fieldName });
						 sheet.myDB.execSQL("UPDATE " + "pref" +
								 " SET ord = " + Integer.toString(ord) +
								 " WHERE fieldName = ?" +
								 ";", new Object[] { fieldName });
					 }
				 }
				 else
				 {
					 // A missing label is always inserted, whatever doUpdate says, so every label
					 // ends up with a row.
					 sheet.myDB.execSQL("INSERT INTO " + "pref" +
						 " (fieldName, val, ord)" +
						 " VALUES (?, " + lrow + ", " + ord + ");", new Object[] { fieldName });      

				 }
			 }
		}
	}

	/**
	 * Inserts or updates the single INPUT_MODE row with the current choice in val; its ord is
	 * written as 0 and not read back.
	 */
	public void setInputModePref() {
		 String fieldName = INPUT_MODE;
		 boolean prefsExist;
		 
		 if(sheet.myDB == null || !sheet.myDB.isOpen())
		 {
			 sheet.myDB = openOrCreateDatabase("myDB.db", Context.MODE_PRIVATE, null);
		 }
		 
		 prefsExist=false;
		 Cursor cursor = sheet.myDB.query(true, "pref",
                 new String[] { "fieldName" }, 
                 "fieldName = '" + fieldName + "'", null, null, null, null, null);
		
		 if (cursor != null && cursor.moveToFirst()) {
			 prefsExist=true;
		 }
		 cursor.close();

		 if(prefsExist)
		 {
			 sheet.myDB.execSQL("UPDATE " + "pref" +
					 " SET val = " + inputChoice +
					 " WHERE fieldName = '" + fieldName + "'" +
					 ";");
			 
		 }
		 else
		 {
			 sheet.myDB.execSQL("INSERT INTO " + "pref" +
					 " (fieldName, val, ord)" +
					 " VALUES ('" + fieldName + "', " + inputChoice + ", 0);");
		 }
	}

	/**
	 * Decides whether to show the welcome dialog: it appears when no version is stored or the
	 * stored one differs from tabby_version, and the stored version is then set so it shows once
	 * per version.
	 */
	private void showFirstTimePopup() {
	   	int versionID; 
 
	   	boolean firstTime = true;
		Cursor cursor = sheet.myDB.query(true, "firstTime",
                new String[] { "VersionID"}, 
                null, null, null, null, null, null);
		int versionIDColumn = cursor.getColumnIndex("VersionID"); 
	
		// An empty table gets the current version inserted while firstTime stays true, so a first
		// install still sees the dialog.
		if (cursor != null) {
			if(cursor.moveToFirst())
			{
				//we have a version number defined, so we've used the app before
				versionID = cursor.getInt(versionIDColumn);

				if(versionID  == tabby_version)
				{
					firstTime = false;
				}
			}
			else
			{
				// insert version number 
				sheet.myDB.execSQL("INSERT INTO " + "firstTime" +
						 " (VersionID)" +
						 " VALUES ('" + tabby_version + "');"); 
			}
		}
		cursor.close();

		// For a changed version the single stored row is overwritten, so the next start compares
		// equal.
		if(firstTime)
		{
			dialogFirstTime.show();
			sheet.myDB.execSQL("UPDATE " + "firstTime" +
					 " SET VersionID = " + tabby_version + ";"); 
		}
		else
		{
			// Without the dialog, orientation is released to the sensor here; when the dialog
			// shows, its buttons or its cancel listener do that instead.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Builds a new sheet and loads every asset into it; the order matters because later steps read
	 * what earlier ones set.
	 */
	private void initSheet()
	{
		sheet = new Sheet(panelW, panelH, this);

		// Tracks are added before init, so the sheet starts with initNumTracks tracks.
		for(int i=0; i<initNumTracks; i++)
		{
			sheet.addTrack(null);
		}

		sheet.init();

		// Both animation slots must exist before loadAnis fills them with sprite strips.
		for(int i=0; i<2; i++)
		{
			sheet.anis[i] = new Ani();
		}

		loadAnis();

		// loadPointer and loadBling both write pointerTipX and pointerTipY; loadBling runs second,
		// so its values are the ones kept.
		try {
			loadPointer();
			loadBling();
		} catch (IOException e) {
			e.printStackTrace();
		}

		sheet.setAnis();
		sheet.redrawMeasures();

		// Both the text labels and the mute/solo images are sized from track 0's small name label
		// height.
		sheet.setEtsLabels(sheet.tracks.get(0).miniNameLabel.getHeight());

		try {
			loadMuteSolo(sheet.tracks.get(0).miniNameLabel.getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Track 0 gets button images loaded just above, so loadMuteSolo must have run first; if it
		// threw, these stay unset.
		sheet.tracks.get(0).muteButton = sheet.muteB;
		sheet.tracks.get(0).soloButton = sheet.soloGrayB;

		// The number sheet is cut from the wheel strip, so loadAnis must have filled bmps[0]
		// first.
		loadNumSheet();
		sheet.numDraw = new NumDraw(sheet.numSheet);

		// Set last so the loop thread draws only a fully built sheet.
		sheet.drawSheet.set(true);
	}

	/**
	 * The menu is rebuilt every time it opens, in priority order: empty while playing, a single
	 * Done in hotkey edit or track edit mode, the selection menu while a selection shows, else the
	 * full menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This method gets called right before the optionsMenu is shown.

		if(sheet.playing.get())
		{
			// An empty menu during playback leaves nothing to pick; back stops playback through
			// dispatchKeyEvent.
			menu.clear();
		}
		else if(sheet.controls.editMode)
		{
			menu.clear();
			menu.add(0, MENU_QUIT_HOTKEYS, 0, "Done");			
		}
		else if(sheet.getEditTracksMode())
		{
			menu.clear();
			menu.add(0, MENU_QUIT_EDIT_TRACKS, 0, "Done");			
		}
		else if (sheet.selector.show)
		{
			menu.clear();
			menu.add(0, MENU_SEL_PLAY, 0, "Play Sel.");
			menu.add(0, MENU_SEL_CUT, 0, "Cut");
			menu.add(0, MENU_SEL_COPY, 0, "Copy");
			// Paste stays visible but is disabled when the clipboard is empty.
			if(!sheet.clipboard.empty)
			{
				menu.add(0, MENU_SEL_PASTE, 0, "Paste").setEnabled(true);
			}
			else
			{
				menu.add(0, MENU_SEL_PASTE, 0, "Paste").setEnabled(false);
			}
			menu.add(0, MENU_SEL_CLEAR, 0, "Clear Sel.");
			SubMenu fxMenu = menu.addSubMenu("FX");
			fxMenu.add(0, MENU_CLEAR_ALL_FX_HERE, 0, "Clear All FX Here");
			fxMenu.add(0, MENU_CLEAR_TRACK_FX_HERE, 0, "Clear Track FX Here");
			fxMenu.add(0, MENU_VOL_SWELL, 0, "Track Volume Swell");
			fxMenu.add(0, MENU_VOL_SWELL_STRING, 0, "String Volume Swell");
			fxMenu.add(0, MENU_BEND_SWELL, 0, "Track Bend Swell");
			fxMenu.add(0, MENU_PAN_SWELL, 0, "Track Pan Swell");
		}
		else{
			menu.clear();
			
			menu.add(0, MENU_HOTKEY, 0, "Edit Hotkeys");			
			menu.add(0, MENU_PLAY, 0, "Play");
			SubMenu fileMenu = menu.addSubMenu("File");
			fileMenu.add(0, MENU_SAVE_TAB_FAST, 0, "Save Tab");
			// Save Tab As appears only once the tab has a name from an open or save.
			if(sheet.currentTabName != null)
			{
				fileMenu.add(0, MENU_SAVEAS_TAB_FAST, 0, "Save Tab As");
			}
			fileMenu.add(0, MENU_SAVE_MIDI, 0, "Save Midi");
			fileMenu.add(0, MENU_LOAD_TAB_FAST, 0, "Open Tab");
			fileMenu.add(0, MENU_NEW_TAB, 0, "New Tab");
			SubMenu editMenu = menu.addSubMenu("Edit");
			// Insert Silence needs a position marker and no selection, since it works at the
			// marker.
			if(sheet.posMarker.show && !sheet.selector.show)
			{
				editMenu.add(0, MENU_SILENCE, 0, "Insert Silence");
			}
			if(!sheet.clipboard.empty)
			{
				editMenu.add(0, MENU_SEL_PASTE, 0, "Paste").setEnabled(true);
			}
			else
			{
				editMenu.add(0, MENU_SEL_PASTE, 0, "Paste").setEnabled(false);
			}

			SubMenu trackMenu = menu.addSubMenu("Track");
			trackMenu.add(0, MENU_EDIT_TRACKS, 0, "Edit Tracks");
			trackMenu.add(0, MENU_TRACK_INST, 0, "Choose Inst.");
			trackMenu.add(0, MENU_TRACK_NAME, 0, "Rename Track");
			trackMenu.add(0, MENU_ADD_TRACK, 0, "Add Track");
			trackMenu.add(0, MENU_VIEW_TRACK_FX, 0, "Track-fx");
			trackMenu.add(0, MENU_VIEW_STRING_FX, 0, "String-fx");
			trackMenu.add(0, MENU_REMOVE_TRACK, 0, "Remove Track");
			trackMenu.add(0, MENU_CLEAR_TRACK_FX_HERE, 0, "Clear Track FX Here");
			trackMenu.add(0, MENU_INSERT_TRACK_QTRB, 0, "Insert Qtr. Beats");
			trackMenu.add(0, MENU_REMOVE_TRACK_QTRB, 0, "Remove Qtr. Beats");
			trackMenu.add(0, MENU_SET_TUNING, 0, "Set Track Tuning");
			
			SubMenu sheetMenu = menu.addSubMenu("Tab");
			sheetMenu.add(0, MENU_INPUT_MODE, 0, "Select Input Mode");
			sheetMenu.add(0, MENU_SHEET_TEMPO, 0, "Set Tempo");
			sheetMenu.add(0, MENU_CLEAR_ALL_FX_HERE, 0, "Clear All FX Here");
			sheetMenu.add(0, MENU_VIEW_SHEET_FX, 0, "Tab-fx");
			sheetMenu.add(0, MENU_INSERT_SHEET_QTRB, 0, "Insert Qtr. Beats");
			sheetMenu.add(0, MENU_REMOVE_SHEET_QTRB, 0, "Remove Qtr. Beats");
			sheetMenu.add(0, MENU_ADD_MEASURES, 0, "Add Qtr. Beats At End");
			sheetMenu.add(0, MENU_REM_MEASURES, 0, "Remove Qtr. Beats From End");
			if(sheet.posMarker.show && !sheet.selector.show)
			{
				sheetMenu.add(0, MENU_REDRAW_BARS, 0, "Redraw Measures From Here");
			}
			sheetMenu.add(0, MENU_SET_BEND_RANGE, 0, "Set Bend Range");
			
			SubMenu tutMenu = menu.addSubMenu("Tutorial");
			tutMenu.add(0, MENU_TUT_ADD_NOTE, 0, "Add A Note");
			tutMenu.add(0, MENU_TUT_SCROLL_LR, 0, "Scroll Left and Right");
			tutMenu.add(0, MENU_TUT_SELECTOR, 0, "Highlight a Selection");
			tutMenu.add(0, MENU_TUT_HOTKEY, 0, "Edit Hotkeys");
			tutMenu.add(0, MENU_TUT_COPY_STRING, 0, "Copy String to String");
			tutMenu.add(0, MENU_TUT_PLAY_FROM, 0, "Play From Position");
			tutMenu.add(0, MENU_TUT_TRACKS, 0, "Edit Tracks");
			tutMenu.add(0, MENU_TUT_DEMO1, 0, "Demo Song 1");
			tutMenu.add(0, MENU_TUT_DEMO2, 0, "Demo Song 2");
			tutMenu.add(0, MENU_TUT_OTHER, 0, "Other Features");
		}
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {}

	/**
	 * Dispatches menu ids by comparison; ids not listed fall through and are still reported as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_INPUT_MODE)
		{
			showInputModeDialog();
		}
		
		else if(item.getItemId() == MENU_PLAY)
		{
			if(sheet.selector.show)
			{
				// A selection that covers one string at one tick is treated as a cursor: play runs
				// from the marker to the end. A real range plays only that range.
				if ( (sheet.selector.startString == sheet.selector.endString) && (sheet.selector.startTick == sheet.selector.endTick) )
				{
					play(true, false);
				}
				else
				{
					playSelection();
				}
			}
			else
			{
				// With no selector, play starts from tick 0.
				play(false, false);
			}
		}
		else if (item.getItemId() == MENU_SILENCE)
		{
			sheet.insertSilence();
		}
		else if (item.getItemId() == MENU_SAVE_TAB_FAST)
		{
			// Save and Save As both end in menuOptionSave.
			menuOptionSave();
		}
		else if (item.getItemId() == MENU_SAVEAS_TAB_FAST)
		{
			menuOptionSave();
		}
		else if (item.getItemId() == MENU_LOAD_TAB_FAST)
		{
			openTab();
		}
		else if (item.getItemId() == MENU_NEW_TAB)
		{
			newTab();
		}
		else if (item.getItemId() == MENU_SAVE_MIDI)
		{
			saveMidi();
		}
		else if (item.getItemId() == MENU_ADD_TRACK)
		{
			sheet.addTrack(sheet.undoStack);
		}
		else if (item.getItemId() == MENU_REMOVE_TRACK)
		{
			sheet.removeTrack(sheet.undoStack);
		}
		else if (item.getItemId() == MENU_SEL_PLAY)
		{
			playSelection();
		}
		else if (item.getItemId() == MENU_SEL_CUT)
		{
			sheet.cutSel(sheet.undoStack);
		}
		else if (item.getItemId() == MENU_SEL_COPY)
		{
			sheet.copySel();
		}
		else if (item.getItemId() == MENU_SEL_PASTE)
		{
			sheet.pasteSel(sheet.undoStack);
		}
		else if (item.getItemId() == MENU_SEL_CLEAR)
		{
			sheet.clearNotesSelection(sheet.undoStack);
		}
		else if (item.getItemId() == MENU_CLEAR_ALL_FX_HERE)
		{
			sheet.clearFXSelection(sheet.undoStack);
		}
		else if (item.getItemId() == MENU_CLEAR_TRACK_FX_HERE)
		{
			sheet.clearTrackFXSelection(sheet.undoStack);
		}
		else if (item.getItemId() == MENU_ADD_MEASURES)
		{
			showAddMeasuresPrompt();
		}
		else if (item.getItemId() == MENU_REM_MEASURES)
		{
			showRemMeasuresPrompt();
		}
		else if (item.getItemId() == MENU_SET_TUNING)
		{
			showTunings();
		}
		else if (item.getItemId() == MENU_REDRAW_BARS)
		{
			// The redraw prompt is reopened with its own last text, so the previous entry stays
			// filled in.
			redrawMeasuresBAD.show(redrawMeasuresBAD.et.getText().toString());
		}
		else if (item.getItemId() == MENU_INSERT_TRACK_QTRB)
		{
			// Scope is set before showing the shared prompt; insertQtrBeats reads it when the OK
			// fires.
			doForTrack = true;

			showInsertQtrBeatsPrompt();
		}
		else if (item.getItemId() == MENU_REMOVE_TRACK_QTRB)
		{
			doForTrack = true;
			removeQtrBeatsBAD.show(removeQtrBeatsBAD.et.getText().toString());
		}
		else if (item.getItemId() == MENU_VOL_SWELL)
		{
			showVolumeSwellPrompt();
		}
		else if (item.getItemId() == MENU_VOL_SWELL_STRING)
		{
			showStringVSwellPrompt();
		}
		else if (item.getItemId() == MENU_BEND_SWELL)
		{
			showBendSwellPrompt();
		}
		else if (item.getItemId() == MENU_PAN_SWELL)
		{
			showPanSwellPrompt();
		}
		else if (item.getItemId() == MENU_SET_BEND_RANGE)
		{
			showBendRangePrompt();
		}
		else if (item.getItemId() == MENU_HOTKEY)
		{
			sheet.controls.setEditMode(true);
		}
		else if (item.getItemId() == MENU_QUIT_HOTKEYS)
		{
			sheet.controls.setEditMode(false);
		}
		else if (item.getItemId() == MENU_EDIT_TRACKS)
		{
			sheet.enterEditTracksMode();
		}
		else if (item.getItemId() == MENU_QUIT_EDIT_TRACKS)
		{
			sheet.leaveEditTracksMode(sheet.undoStack);
		}
		else if (item.getItemId() == MENU_VIEW_TRACK_FX)
		{
			sheet.doControlClick(4); // track fx control
		}
		else if (item.getItemId() == MENU_VIEW_STRING_FX)
		{
			sheet.doControlClick(5); // string fx control
		}
		else if (item.getItemId() == MENU_VIEW_SHEET_FX)
		{
			sheet.doControlClick(13); // tab fx control
		}
		else if (item.getItemId() == MENU_INSERT_SHEET_QTRB)
		{
			doForTrack = false;
			showInsertQtrBeatsPrompt();

		}
		else if (item.getItemId() == MENU_REMOVE_SHEET_QTRB)
		{
			doForTrack = false;
			removeQtrBeatsBAD.show(removeQtrBeatsBAD.et.getText().toString());
		}
		else if (item.getItemId() == MENU_TRACK_INST)
		{
			getNewInst();
		}
		else if (item.getItemId() == MENU_TRACK_NAME)
		{
			getNewName();
		}
		else if (item.getItemId() == MENU_TUT_ADD_NOTE)
		{
			// Tutorial indexes run 0..9, but index 2 has no menu entry; it is reached only through
			// the See Next chain after tutorial 1.
			showTutorialPrompt( 0 );
		}
		else if (item.getItemId() == MENU_TUT_SCROLL_LR)
		{
			showTutorialPrompt( 1 );
		}
		else if(item.getItemId() == MENU_TUT_SELECTOR)
		{
			showTutorialPrompt( 3 );
		}
		else if(item.getItemId() == MENU_TUT_HOTKEY)
		{
			showTutorialPrompt( 4 );
		}
		else if(item.getItemId() == MENU_TUT_COPY_STRING)
		{
			showTutorialPrompt( 5 );
		}
		else if(item.getItemId() == MENU_TUT_PLAY_FROM)
		{
			showTutorialPrompt( 6 );
		}
		else if(item.getItemId() == MENU_TUT_TRACKS)
		{
			showTutorialPrompt( 7 );
		}
		else if(item.getItemId() == MENU_TUT_DEMO1)
		{
			showTutorialPrompt( 8 );
		}
		else if(item.getItemId() == MENU_TUT_DEMO2)
		{
			showTutorialPrompt( 9 );
		}
		else if(item.getItemId() == MENU_TUT_OTHER)
		{
			showFinalTutorialPrompt();
		}
		else if(item.getItemId() == MENU_SHEET_TEMPO)
		{
			getNewTempo();
		}
		return true;
	}

	/**
	 * Both save menu items end here, and it only shows a toast; no file is written on this path.
	 */
	public void menuOptionSave() {
		showSimpleToast("You can't save tabs in the free version.");
	}

	/**
	 * Each child screen answers under its request code; anything other than RESULT_OK is ignored
	 * throughout.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == SAVE_MIDI_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String m = data.getExtras().getString(FILE_NAME_KEY);
				// The name comes back without an extension, so one is added before the existence
				// check.
				m += ".mid";
				saveThisName(m, true);
			}
		}
		else if(requestCode == SAVE_TAB_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String m = data.getExtras().getString(FILE_NAME_KEY);
				m += ".tbb";
				saveTabThisName(m, true);
				// The full path is kept so a later save can write straight to it.
				sheet.currentTabName = TABS_DIR + m;
				sheet.controls.updateTitleLabel(m);
			}
		}
		else if (requestCode == GET_INST_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				int inst = data.getExtras().getInt(INST_SEL_KEY);
				// The picker's selection is reduced by one before it reaches the sheet.
				setTrackInst(inst - 1);
			}
		}
		else if (requestCode == BROWSE_TABS_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				String selFile = data.getExtras().getString(RETURNED_FILE_KEY);
				boolean fast = data.getExtras().getBoolean(SAVE_FAST_KEY);
				// The browser returns either an open or a delete request for the chosen file.
				if(data.getExtras().getInt(FILE_REQUEST_KEY) == FILE_OPEN_REQUEST)
				{
					loadTab(new File(TABS_DIR + selFile));
					sheet.currentTabName = TABS_DIR + selFile;

					sheet.controls.updateTitleLabel(selFile);
				}
				else if(data.getExtras().getInt(FILE_REQUEST_KEY) == FILE_DELETE_REQUEST)
				{
					String delFile = TABS_DIR + selFile;
					deleteFileSD(delFile, fast);
				}
			}
		}
		else if (requestCode == TRACK_FX_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				int changeTrack = data.getExtras().getInt(TRACK_FX_TRACK_NUM_KEY);
				int changeTick = data.getExtras().getInt(TRACK_FX_TICK_KEY);
				// Adds store real MIDI ticks: with tickMulti 24, sheet tick 10 becomes real tick
				// 240. Removes below are given the sheet tick instead.
				int rTick = (int) (changeTick * sheet.tickMulti);
				int changeVal;
				// Each add or remove may push commands into trackFXComds; once any returns true
				// the flag stays true through the ORs.
				boolean changedSomething = false;
				ArrayList<Command> trackFXComds = new ArrayList<Command>();

				if(data.getExtras().getBoolean(TRACK_FX_INST_BOOL_KEY))
				{
					changeVal = data.getExtras().getInt(TRACK_FX_INST_NUM_KEY);
					// A checked effect is added or updated at this tick; an unchecked one is
					// removed from it, so the whole screen is applied on every return.
					if (sheet.tracks.get(changeTrack).addInstChange(rTick, changeVal, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				else
				{
					if (sheet.tracks.get(changeTrack).remInstChange(changeTick, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				if(data.getExtras().getBoolean(TRACK_FX_BEND_BOOL_KEY))
				{
					changeVal = data.getExtras().getInt(TRACK_FX_BEND_VAL_KEY);
					if (sheet.tracks.get(changeTrack).addBendChange(rTick, changeVal, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				else
				{
					if (sheet.tracks.get(changeTrack).remBendChange(changeTick, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				if(data.getExtras().getBoolean(TRACK_FX_CHORUS_BOOL_KEY))
				{
					changeVal = data.getExtras().getInt(TRACK_FX_CHORUS_VAL_KEY);
					if (sheet.tracks.get(changeTrack).addChorusChange(rTick, changeVal, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				else
				{
					if (sheet.tracks.get(changeTrack).remChorusChange(changeTick, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				if(data.getExtras().getBoolean(TRACK_FX_MOD_BOOL_KEY))
				{
					changeVal = data.getExtras().getInt(TRACK_FX_MOD_VAL_KEY);
					if (sheet.tracks.get(changeTrack).addModChange(rTick, changeVal, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				else
				{
					if (sheet.tracks.get(changeTrack).remModChange(changeTick, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				if(data.getExtras().getBoolean(TRACK_FX_PAN_BOOL_KEY))
				{
					changeVal = data.getExtras().getInt(TRACK_FX_PAN_VAL_KEY);
					if (sheet.tracks.get(changeTrack).addPanChange(rTick, changeVal, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				else
				{
					if (sheet.tracks.get(changeTrack).remPanChange(changeTick, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				if(data.getExtras().getBoolean(TRACK_FX_REV_BOOL_KEY))
				{
					changeVal = data.getExtras().getInt(TRACK_FX_REV_VAL_KEY);
					if (sheet.tracks.get(changeTrack).addRevChange(rTick, changeVal, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				else
				{
					if (sheet.tracks.get(changeTrack).remRevChange(changeTick, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				if(data.getExtras().getBoolean(TRACK_FX_VOL_BOOL_KEY))
				{
					changeVal = data.getExtras().getInt(TRACK_FX_VOL_VAL_KEY);
					if (sheet.tracks.get(changeTrack).addVolumeChange(rTick, changeVal, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				else
				{
					if (sheet.tracks.get(changeTrack).remVolumeChange(changeTick, trackFXComds, changeTrack) || changedSomething)
					{
						changedSomething = true;
					}
				}
				// All effect edits from one visit become a single undo step; nothing is pushed
				// when none changed.
				if(changedSomething)
				{
					CommandGroup cg = new CommandGroup(trackFXComds);
					cg.description = TRACK_FX;
					sheet.addToUndoStack( cg );
				}
			}
		}
		else if (requestCode == SHEET_FX_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK) {
				int changeTick = data.getExtras().getInt(SHEET_FX_TICK_KEY);
				int rTick = (int) (changeTick * sheet.tickMulti);
				int changeVal;

				if(data.getExtras().getBoolean(SHEET_FX_TEMPO_BOOL_KEY))
				{
					changeVal = data.getExtras().getInt(SHEET_FX_TEMPO_VAL_KEY);
					// Tempo edits go straight onto the sheet's undo stack, unlike the grouped
					// track effects above.
					sheet.addTempoChange(rTick, changeVal, sheet.undoStack);
				}
				else
				{
					sheet.remTempoChange(changeTick, sheet.undoStack);
				}
			}
		}
		else if (requestCode == STRINGS_FX_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK) {
				int changeTrack = data.getExtras().getInt(STRINGS_FX_TRACK_NUM_KEY);
				int changeTick = data.getExtras().getInt(STRINGS_FX_TICK_KEY);
				int changeString = data.getExtras().getInt(STRINGS_FX_STRING_NUM_KEY);
				int rTick = (int) (changeTick * sheet.tickMulti);
				int changeVal;

				if(data.getExtras().getBoolean(STRINGS_FX_VOL_BOOL_KEY))
				{
					changeVal = data.getExtras().getInt(STRINGS_FX_VOL_VAL_KEY);
					// String volume uses the same add-at-real-tick, remove-at-sheet-tick split as
					// the track effects.
					sheet.tracks.get(changeTrack).strings[changeString].addVolChange(rTick, changeVal, sheet.undoStack, changeTrack, changeString);
				}
				else
				{
					sheet.tracks.get(changeTrack).strings[changeString].remVolChange(changeTick, sheet.undoStack, changeTrack, changeString);
				}
			}
		}
		else if (requestCode == TUNING_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK) {
				int trk = data.getExtras().getInt(TUNING_TRACK_NUM_KEY);
				int[] tuns = data.getExtras().getIntArray(TUNING_VALS_KEY);
				sheet.changeTrackTuning(trk, tuns, sheet.undoStack);
			}
		}
	}

	/**
	 * Asks before deleting a tab file; either answer reopens the file browser so the user lands
	 * back on the refreshed list.
	 */
	public void deleteFileSD(final String fileName, final boolean fast) {
		File target = new File(fileName);
		// A path that is not a plain file only gets an error toast.
		if (target.isFile()) {
			String alertText = "Delete \"" + fileName + "\"?";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(alertText)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!new File(fileName).delete()) {
						showSimpleToast("couldn't delete file");
					}
					openTab();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openTab();
				}
			});
			AlertDialog adialog = builder.create();
			adialog.show();
		} else {
			showSimpleToast("error: can't delete \"" + fileName + "\"");
		}
	}

	/**
	 * Returns false only when the name is already in tNames and overwriting is not allowed;
	 * otherwise it writes, asking first when the name exists. tNames must be current, as set by
	 * openTab or saveTabAs.
	 */
	private boolean saveTabThisName(String m, boolean allowOverwrite) {
		boolean fileExists = false;
		for(int i=0; i < tNames.length; i++)
		{
			if(tNames[i].equals(m))
			{
				fileExists = true;
				break;
			}
		}
		if(fileExists)
		{
			if (!allowOverwrite){
				return false;
			}
			else{
				overwriteTabSD(true, m );
			}
		}
		else 
		{
			overwriteTabSD(false, m );
		}
		return true;
	}

	/**
	 * With over true the write happens later inside the OK handler, after this method has
	 * returned; cancelling writes nothing.
	 */
	private void overwriteTabSD(boolean over, final String m) {
		File saveTabFile;
		if(over)
		{
			String alertText = "overwrite " + m + "?";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(alertText)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					File saveTabFile = new File(TABS_DIR + m);               
					try {
						writeSaveTabFile(saveTabFile, true); // boolean show save confirmation

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			})
			.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//cancel
				}
			});
			AlertDialog adialog = builder.create();
			adialog.show();
		}
		else
		{ 
			saveTabFile = new File(TABS_DIR + m);               
			try {
				writeSaveTabFile(saveTabFile, true); // boolean show save confirmation
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serialises the sheet through writeTabFast into a buffered data stream over the file.
	 */
	private void writeSaveTabFile(File file, boolean toast) {
		DataOutputStream out;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			writeTabFast(out);
			// Flushing pushes the buffered bytes to the file before it is closed.
			out.flush();
			out.close();
			// The toast is shown only once the file is written and closed.
			showSimpleToast("saved " + file.getName());
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as saveTabThisName, checking against qNames as listed by saveMidi.
	 */
	private boolean saveThisName(String m, boolean allowOverwrite) {
		boolean fileExists = false;
		for(int i=0; i < qNames.length; i++)
		{
			if(qNames[i].equals(m))
			{
				fileExists = true;
				break;
			}
		}
		if(fileExists)
		{
			if (!allowOverwrite){
				return false;
			}
			else{
				overwriteMidiSD(true, m );
			}
		}
		else 
		{
			overwriteMidiSD(false, m );
		}
		return true;
	}

	/**
	 * Writes whatever sequence the field holds, which saveMidi built before opening the name
	 * screen.
	 */
	private void overwriteMidiSD(boolean over, final String m) {
		File saveMidiFile;
		if(over)
		{
			String alertText = "overwrite " + m + "?";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(alertText)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					File saveMidiFile = new File(SAVE_DIR + m);               
					try {
						writeSaveMidiFile(saveMidiFile, true); // boolean show save confirmation

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			})
			.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//cancel
				}
			});
			AlertDialog adialog = builder.create();
			adialog.show();
		}
		else
		{ 
			saveMidiFile = new File(SAVE_DIR + m);               
			try {
				writeSaveMidiFile(saveMidiFile, true); // boolean show save confirmation
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the storage folders one level at a time; any failure sets sdNotAvailable, which
	 * makes writeSaveMidiFile write into app-private storage instead.
	 */
	private void initSaveSystem()
	{
		// mkdir makes only the last path level, so the root folder has to exist before its
		// children.
		if (!rootDir.exists()) {
			if (!rootDir.mkdir()) sdNotAvailable = true;
		}
		if (!saveDir.exists()) {
			if (!saveDir.mkdir()) sdNotAvailable = true;
		}
		if (!tempSaveDir.exists()) {
			if (!tempSaveDir.mkdir()) sdNotAvailable = true;
		}
		if (!tabsDir.exists()) {
			if (!tabsDir.mkdir()) sdNotAvailable = true;
		}
	}

	/**
	 * Renders a text label into a bitmap. The width is 0.7 of the text size per character and the
	 * height adds four stroke widths: "Bass" at size 20 gives 56 by 28 pixels.
	 */
	public Bitmap makeTrackLabel(String text, float tSize, Paint tFilter)
	{
		int width = (int) ( text.length() * tSize * 0.7F );
		textPaintInit.setTextSize(tSize);
		Bitmap label = Bitmap.createBitmap(width, (int) (tSize + 4F*strokeW), Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas();
		c.setBitmap(label);
		c.drawColor(Color.BLACK);
		// Red border around black text, drawn on a black fill.
		drawBorderedText(c, text, 0F, tSize*0.8F, strokeW, Color.RED, Color.BLACK, textPaintInit);
		// The drawn label is copied, the original cleared to transparent and the copy drawn back
		// through tFilter, so the filter is applied to the whole label at once.
		Bitmap labelCopy = label.copy(Bitmap.Config.ARGB_4444, true);
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		c.drawBitmap(labelCopy, 0F, 0F, tFilter);
		labelCopy.recycle();
		return label;
	}

	/**
	 * Draws the text eight times, offset by bw in each direction around the anchor, in the border
	 * color, then once at the anchor in the text color on top.
	 */
	public void drawBorderedText(Canvas c, String text, float tx, float ty, float bw, int bc, int tc, Paint tp)
	{
		tp.setColor(bc);
		c.drawText(text, tx-bw, ty-bw, tp);
		c.drawText(text, tx-bw, ty+bw, tp);
		c.drawText(text, tx+bw, ty-bw, tp);
		c.drawText(text, tx+bw, ty+bw, tp);
		c.drawText(text, tx, ty-bw, tp);
		c.drawText(text, tx, ty+bw, tp);
		c.drawText(text, tx+bw, ty, tp);
		c.drawText(text, tx-bw, ty, tp);
		tp.setColor(tc);
		c.drawText(text, tx, ty, tp);    	
	}

	//anis_channels filetype
	private void readAniMeta(BufferedReader in) throws IOException
	{
		//get number of strips
		in.readLine();
		// The following two lines name the sprite strips, one per animation slot.
		for(int i=0; i<2; i++)
		{
			sheet.spriteNames[i] = in.readLine();
		}
	}

	/**
	 * Reads the sprite strip names from a text asset, then loads and scales both strips; any
	 * failure is only logged and leaves the slots unfilled.
	 */
	private void loadAnis() {
		BufferedReader in;
		AssetFileDescriptor afd;

		try {			
			afd = assets.openFd("anis.wav");
			in = new BufferedReader(new InputStreamReader(afd.createInputStream()));
			readAniMeta(in);
			in.close();

			// Runs after the names are read because readAniFiles builds each image file name from
			// them.
			readAniFiles(2, sheet.anis, sheet.bmps, sheet.spriteNames);
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each button image is scaled to an h by h square.
	 */
	private void loadMuteSolo(int h) throws IOException
	{
		sheet.muteB = loadAssetImg("mutebutton.png", h, h);
		sheet.muteXB = loadAssetImg("mutebuttonx.png", h, h);
		sheet.muteGrayB = loadAssetImg("mutebuttongray.png", h, h);
		sheet.muteXGrayB = loadAssetImg("mutebuttonxgray.png", h, h);
		sheet.soloB = loadAssetImg("solobutton.png", h, h);
		sheet.soloGrayB = loadAssetImg("solobuttongray.png", h, h);
	}
	
	/**
	 * Decodes an asset image and returns a copy scaled to w by h; note that the parameter order is
	 * height first.
	 */
	private Bitmap loadAssetImg(String imgName, int h, int w) throws IOException
	{
		AssetFileDescriptor afd;
		afd = assets.openFd(imgName);
		Bitmap b = BitmapFactory.decodeStream(afd.createInputStream(), null, opts);
		afd.close();
		sheet.mat.setScale((float)w/b.getWidth(), (float)h/b.getHeight());
		return Bitmap.createBitmap(b , 0, 0, b.getWidth(), b.getHeight(), sheet.mat, false); // scale it
	}

	/**
	 * Loads the bling image as a square a tenth of the panel's shorter side, then sets the pointer
	 * tip from its size.
	 */
	private void loadBling() throws IOException
	{
		AssetFileDescriptor afd;
		int newH;
		int newW;

		afd = assets.openFd("bling.png");
		sheet.bling = BitmapFactory.decodeStream(afd.createInputStream(), null, opts);

		if (portrait)
		{newH = (int) (panelW * 0.1f);}
		else
		{newH = (int) (panelH * 0.1f);}

		if (portrait)
		{newW = (int) (panelW * 0.1f);}
		else
		{newW = (int) (panelH * 0.1f);}

		// After loadAnis the column count is 1, so this adds nothing; with 4 columns a width of 37
		// would be raised to 40.
		if (newW % sheet.spin.cols != 0) {newW += sheet.spin.cols - (newW % sheet.spin.cols);} // make sure we cap the length so its a multiple of the number of columns

		// scale it
		sheet.mat.setScale((float)newW/sheet.bling.getWidth(), (float)newH/sheet.bling.getHeight());
		sheet.bling = Bitmap.createBitmap(sheet.bling , 0, 0, sheet.bling.getWidth(), sheet.bling.getHeight(), sheet.mat, false); // scale it

		//set the pointer tip from the bling size
		sheet.pointerTipX = 0.1f*sheet.bling.getWidth ();
		// The tip sits at a tenth of the width and an eighth of the height from the top left
		// corner.
		sheet.pointerTipY = 0.125f*sheet.bling.getHeight ();
	}

	/**
	 * Same sizing as loadBling, for the pointer image; its tip values are overwritten when
	 * loadBling runs next in initSheet.
	 */
	private void loadPointer() throws IOException
	{
		AssetFileDescriptor afd;
		int newH;
		int newW;

		afd = assets.openFd("pointer.png");

		sheet.pointer = BitmapFactory.decodeStream(afd.createInputStream(), null, opts);

		if (portrait)
		{newH = (int) (panelW * 0.1f);}
		else
		{newH = (int) (panelH * 0.1f);}

		if (portrait)
		{newW = (int) (panelW * 0.1f);}
		else
		{newW = (int) (panelH * 0.1f);}

		if (newW % sheet.spin.cols != 0) {newW += sheet.spin.cols - (newW % sheet.spin.cols);} // make sure we cap the length so its a multiple of the number of columns

		// scale it
		sheet.mat.setScale((float)newW/sheet.pointer.getWidth(), (float)newH/sheet.pointer.getHeight());
		sheet.pointer = Bitmap.createBitmap(sheet.pointer , 0, 0, sheet.pointer.getWidth(), sheet.pointer.getHeight(), sheet.mat, false); // scale it

		//set the pointer tip position
		sheet.pointerTipX = 0.1f*sheet.pointer.getWidth ();
		sheet.pointerTipY = 0.125f*sheet.pointer.getHeight ();
	}

	/**
	 * For each strip: picks the image file from the name, sets the animation parameters for that
	 * slot, scales the image from the panel size and hands it to its Ani.
	 */
	private void readAniFiles(int numFiles, Ani[] anis, Bitmap[] bmps, String[] names) throws Exception

	{
		int newW, newH;
		AssetFileDescriptor afd;
		for (int i = 0; i < numFiles; i++) //go through and read in the ani info into groups of animations packed onto a spritestrip
		{
			//load the image
			if (names[i].charAt(names[i].length() - 2) == '_')	{
				// A name whose second-to-last character is '_' drops its last two characters to
				// find the image, so "wheel_1" would load "wheel.png".
				afd = assets.openFd(names[i].substring(0, names[i].length() - 2) + ".png");}
			else{
				afd = assets.openFd(names[i] + ".png");}

			bmps[i] = BitmapFactory.decodeStream(afd.createInputStream(), null, opts);

			// Slot 0 is the wheel and slot 1 the screen strip; the spin settings must be set
			// before the sizes below are read.
			switch(i){
			case 0:
				setSpinForWheel();
				break;
			case 1:
				setSpinForScreen();
				break;
			}

			// Height scales with the panel's shorter side and width with the longer one, so the
			// result is the same in either orientation.
			if (portrait)
			{newH = (int) (panelW * sheet.spin.screenSize);}
			else
			{newH = (int) (panelH * sheet.spin.screenSize);}

			if (portrait)
			{newW = (int) (panelH * sheet.spin.screenSizeW);}
			else
			{newW = (int) (panelW * sheet.spin.screenSizeW);}

			if (newW % sheet.spin.cols != 0) {newW += sheet.spin.cols - (newW % sheet.spin.cols);} // make sure we cap the length so its a multiple of the number of columns

			// scale it
			sheet.mat.setScale((float)newW/bmps[i].getWidth(), (float)newH/bmps[i].getHeight());
			bmps[i] = Bitmap.createBitmap(bmps[i] , 0, 0, bmps[i].getWidth(), bmps[i].getHeight(), sheet.mat, false); // scale it

			// The same spin object is reconfigured for the next slot, so Initialise reads it here
			// before the loop changes it.
			anis[i].Initialise(bmps[i], sheet.spin); // set up the Ani with its strip
		}
	}

	/**
	 * Cuts a window out of the wheel strip: 7/13 of a tick wide and ten string heights tall,
	 * starting 3/13 of a tick in and two rows down. With tickW 26 the window is 14 pixels wide and
	 * the strip is drawn 6 pixels to the left.
	 */
	private void loadNumSheet() {

		sheet.numSheet = Bitmap.createBitmap((int)(sheet.tickW * 7F/13F), (int)sheet.stringH * 10, Bitmap.Config.ARGB_4444);
		sheet.numCan = new Canvas();
		sheet.numCan.setBitmap(sheet.numSheet);

		sheet.numCan.clipRect(0F, 0F, sheet.numSheet.getWidth(), sheet.numSheet.getHeight(), Region.Op.REPLACE);
		sheet.numCan.drawBitmap(sheet.bmps[0], -3F/13F * sheet.tickW, -2F*sheet.stringH, null);

		// makeWhite draws any bitmap as pure white through hitFilter.
		makeWhite.setColorFilter(hitFilter);
	}

	/**
	 * Makes the wheel strip numSelPositions string heights tall and one tick wide; the sizes are
	 * fractions of the panel so readAniFiles can multiply back to pixels.
	 */
	private void setSpinForWheel()
	{
		sheet.spin.cols = 1;
		sheet.spin.frames = 1;
		sheet.spin.loop = true;
		sheet.spin.frameLen = 5;

		if (portrait)
		{sheet.spin.screenSize = (sheet.stringH * numSelPositions)/panelW;}
		else
		{sheet.spin.screenSize = (sheet.stringH * numSelPositions)/panelH;}

		if (portrait)
		{sheet.spin.screenSizeW = sheet.tickW/panelH;}
		else
		{sheet.spin.screenSizeW = sheet.tickW/panelW;}
	}

	/**
	 * Same as the wheel settings but four string heights tall.
	 */
	private void setSpinForScreen()
	{
		sheet.spin.cols = 1;
		sheet.spin.frames = 1;
		sheet.spin.loop = true;
		sheet.spin.frameLen = 5; 

		if (portrait)
		{sheet.spin.screenSize = (sheet.stringH * 4f)/panelW;}
		else
		{sheet.spin.screenSize = (sheet.stringH * 4f)/panelH;}

		if (portrait)
		{sheet.spin.screenSizeW = sheet.tickW/panelH;}
		else
		{sheet.spin.screenSizeW = sheet.tickW/panelW;}
	}

	/**
	 * Portrait means taller than wide; a square screen counts as landscape.
	 */
	void setScreenSize(float w, float h) {
		panelW = w;
		panelH = h;
		panelWi = (int) panelW;
		panelHi = (int) panelH;

		portrait = panelH > panelW;

		halfPanelW = panelW * 0.5f;
		halfPanelH = panelH * 0.5f;
	}

	////////////////////////////////
	//     MENU OPTION METHODS
	////////////////////////////////
	private void saveMidi()
	{
		createSequence(0, sheet.totalTicks); //always save the whole sequence

		// Kept for saveThisName, which checks the chosen name against this list.
		qNames = saveDir.list();
		if (qNames == null)
		{
			qNames = new String[0];
		}

		Intent i = new Intent(this, inputString.class);
		Bundle b = new Bundle();
		b.putStringArray(FILES_LIST_KEY, qNames); 
		b.putString(SAVE_AS_KEY, "sdcard");
		b.putString(DIR_NAME_KEY, "saved midis");
		i.putExtras(b);
		startActivityForResult(i, SAVE_MIDI_REQUEST);
	}

	/**
	 * Resets to an empty one-track tab of 100 ticks at tempo 120. Drawing is suspended while the
	 * track list is cleared and rebuilt, and the undo history is dropped last.
	 */
	private void newTab() {
		sheet.drawSheet.set(false);

		sheet.tickBarChanges.clear();
		sheet.tempoChanges.clear();
		sheet.currentTabName = null;
		sheet.controls.updateTitleLabel("untitled");
		sheet.totalTicks = 100;
		sheet.updateLRslider();

		sheet.numTracks = 0;
		sheet.selTrack.set( -1);
		sheet.tracks.clear();
		sheet.trackOrders.clear();

		sheet.addTrack(null);

		sheet.tempo = 120;
		sheet.controls.updateTempoLabel(sheet.tempo);

		sheet.setEtsLabels(sheet.tracks.get(0).miniNameLabel.getHeight());
		sheet.redrawMeasures();

		sheet.drawSheet.set(true);
		sheet.clearStacks();
	}

	/**
	 * Opens the file browser on the sorted tab list; the same listing is kept in tNames for later
	 * name checks.
	 */
	void openTab()
	{
		Intent i = new Intent(this, AndroidFileBrowser.class);
		Bundle b = new Bundle();
		b.putString(DIR_NAME_KEY, "saved tabs");
		tNames = tabsDir.list();
		if (tNames == null)
		{
			tNames = new String[0];
		}
		Arrays.sort(tNames);

		b.putStringArray(ROOT_FOLDER_KEY, tNames);
		i.putExtras(b);
		startActivityForResult(i, BROWSE_TABS_REQUEST);
	}

	/**
	 * Loads a bundled demo tab through the same reader as saved tabs; on failure it alerts and
	 * returns early, leaving drawSheet false.
	 */
	public void loadDemo1()
	{
		sheet.drawSheet.set(false);

		try {
			AssetFileDescriptor afd;
			afd = assets.openFd("demo1.wav");
			DataInputStream in = new DataInputStream(afd.createInputStream());

			readTabFast(in);
			in.close();
			sheet.udSlider.moveToPos(0F);
			// The name is a bare file name, not a path under TABS_DIR.
			sheet.currentTabName = "demo1.tbb";
		} catch (Exception e) {
			showSimpleAlert("There was an error loading the demo file. It may be corrupt.");
			return;
		}

		sheet.drawSheet.set(true);
		sheet.clearStacks();
	}

	public void loadDemo2()
	{
		sheet.drawSheet.set(false);

		try {
			AssetFileDescriptor afd;
			afd = assets.openFd("demo2.wav");
			DataInputStream in = new DataInputStream(afd.createInputStream());

			readTabFast(in);
			in.close();
			sheet.udSlider.moveToPos(0F);
			sheet.currentTabName = "demo2.tbb";
		} catch (Exception e) {
			showSimpleAlert("There was an error loading the demo file. It may be corrupt.");
			return;
		}

		sheet.drawSheet.set(true);
		sheet.clearStacks();
	}

	/**
	 * Loads a tab file, replacing the whole sheet and clearing the undo history; on failure it
	 * alerts and returns early, leaving drawSheet false.
	 */
	private void loadTab(File file)
	{
		sheet.drawSheet.set(false);

		try {
			DataInputStream in = new DataInputStream(
					new BufferedInputStream(new FileInputStream(file)));

			readTabFast(in);
			in.close();
			sheet.udSlider.moveToPos(0F);
		} catch (Exception e) {
			showSimpleAlert("There was an error loading the file. It may be corrupt.");
			return;
		}

		sheet.drawSheet.set(true);
		sheet.clearStacks();
	}

	/**
	 * Writes the tab straight to its current full path without asking.
	 */
	private void saveLoadedTab()
	{
		File saveTabFile = new File(sheet.currentTabName);
		try {
			writeSaveTabFile(saveTabFile, true); // boolean show save confirmation
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the name screen for a tab save; the reply arrives as SAVE_TAB_REQUEST.
	 */
	private void saveTabAs() {
		tNames = tabsDir.list();
		if (tNames == null)
		{
			tNames = new String[0];
		}
		Intent intent = new Intent(this, inputString.class);
		Bundle b = new Bundle();
		b.putStringArray(FILES_LIST_KEY, tNames);
		b.putString(SAVE_AS_KEY, "sdcard");
		b.putString(DIR_NAME_KEY, "saved tabs");
		intent.putExtras(b);
		startActivityForResult(intent, SAVE_TAB_REQUEST);
	}

	/**
	 * Reads the format writeTabFast writes: version, ppq, tempo, tempo changes, total ticks, bar
	 * changes, then per track name, tuning, instrument, instrument changes, volume, six effect
	 * lists and per string open note, volume changes and notes. Every count is followed by that
	 * many entries.
	 */
	private void readTabFast(DataInputStream in) throws IOException
	{
		// The sheet is emptied first, so loading replaces the tab rather than merging into it.
		sheet.numTracks = 0;
		sheet.selTrack.set( -1);
		sheet.tracks.clear();
		sheet.trackOrders.clear();

		sheet.tempoChanges.clear();
		sheet.tickBarChanges.clear();

		in.readInt(); // file format version

		sheet.ppq = in.readInt();
		sheet.tempo = in.readInt();
		int changes = in.readInt();

		for(int i = 0; i < changes; i++)
		{
			int tick = in.readInt();
			int val = in.readInt();
			// Passing null records no undo command; the stored tick is the real tick that
			// writeTabFast wrote.
			sheet.addTempoChange(tick, val, null);
		}

		// Each sheet tick spans a quarter of a quarter note, so with ppq 96 one sheet tick is 24
		// real ticks.
		sheet.tickMulti = sheet.ppq / 4;

		sheet.totalTicks = in.readInt();

		changes = in.readInt();
		for(int i = 0; i < changes; i++)
		{
			int tick = in.readInt();
			int val = in.readInt();
			// Bar changes are stored in sheet ticks, unlike the tempo changes above.
			sheet.addTickBarChange(tick, val, null);
		}
		sheet.updateLRslider();

		int ntracks = in.readInt();
		for(int i=0; i < ntracks; i++)
		{
			String tName = in.readUTF();
			int ttuning = in.readInt();
			int inst = in.readInt();
			// Tracks are added in file order, which is the menu order they were saved in, so they
			// get fresh indexes 0..n-1.
			sheet.addTrack(tName, inst, null);
			sheet.tracks.get(i).updateTuning(ttuning, null, i);
			changes = in.readInt();
			for(int j = 0; j < changes; j++)
			{
				int tick = in.readInt();
				int vol = in.readInt();
				// These pairs are tick and instrument despite the local name.
				sheet.tracks.get(i).addInstChange(tick, vol, null, -1);
			}
			int tempVol = in.readInt();
			sheet.tracks.get(i).volume = tempVol;

			changes = in.readInt();
			for(int j = 0; j < changes; j++)
			{
				int tick = in.readInt();
				int vol = in.readInt();
				sheet.tracks.get(i).addVolumeChange(tick, vol, null, -1);
			}

			changes = in.readInt();
			for(int j = 0; j < changes; j++)
			{
				int tick = in.readInt();
				int val = in.readInt();
				sheet.tracks.get(i).addBendChange(tick, val, null, -1);
			}

			changes = in.readInt();
			for(int j = 0; j < changes; j++)
			{
				int tick = in.readInt();
				int val = in.readInt();
				sheet.tracks.get(i).addModChange(tick, val, null, -1);
			}

			changes = in.readInt();
			for(int j = 0; j < changes; j++)
			{
				int tick = in.readInt();
				int val = in.readInt();
				sheet.tracks.get(i).addPanChange(tick, val, null, -1);
			}

			changes = in.readInt();
			for(int j = 0; j < changes; j++)
			{
				int tick = in.readInt();
				int val = in.readInt();
				sheet.tracks.get(i).addRevChange(tick, val, null, -1);
			}

			changes = in.readInt();
			for(int j = 0; j < changes; j++)
			{
				int tick = in.readInt();
				int val = in.readInt();
				sheet.tracks.get(i).addChorusChange(tick, val, null, -1);
			}

			// The string count comes from the file, so stringOpenNotes and strings must already be
			// long enough for it.
			sheet.tracks.get(i).numStrings = in.readInt();
			for(int j = 0; j < sheet.tracks.get(i).numStrings; j++)
			{
				sheet.tracks.get(i).stringOpenNotes[j] = in.readInt();

				changes = in.readInt();
				for(int k = 0; k < changes; k++)
				{
					int tick = in.readInt();
					int val = in.readInt();
					sheet.tracks.get(i).strings[j].addVolChange(tick, val, null, -1, -1);
				}
				// Notes are appended in file order, which is the list order they had when saved.
				int nnotes = in.readInt();
				for(int k = 0; k < nnotes; k++)
				{
					// same order as written by writeTabFast
					int string = in.readInt();
					int tick = in.readInt();
					int num = in.readInt();
					sheet.tracks.get(i).strings[j].notes.add( new Note (string, tick, num));
				}
			}
			sheet.tracks.get(i).setLabels();
		}
		// Measures, tempo label and small labels are refreshed once all tracks are in.
		sheet.redrawMeasures();
		sheet.controls.updateTempoLabel(sheet.tempo);
		sheet.setEtsLabels(sheet.tracks.get(0).miniNameLabel.getHeight());
	}

	/**
	 * Writes the tab in exactly the order readTabFast reads it; any change here needs the same
	 * change there.
	 */
	private void writeTabFast(DataOutputStream out) throws IOException
	{
		// The current version is written first and read back only to be skipped.
		out.writeInt(tabby_version);
		out.writeInt(sheet.ppq);
		out.writeInt(sheet.tempo);
		out.writeInt(sheet.tempoChanges.size());

		for(int i =0; i < sheet.tempoChanges.size(); i++)
		{
			// Tempo changes are saved by real tick, bar changes below by sheet tick.
			out.writeInt(sheet.tempoChanges.get(i).realTick);
			out.writeInt(sheet.tempoChanges.get(i).val);
		}

		out.writeInt(sheet.totalTicks);
		out.writeInt(sheet.tickBarChanges.size());

		for(int i =0; i < sheet.tickBarChanges.size(); i++)
		{
			out.writeInt(sheet.tickBarChanges.get(i).sheetTick);
			out.writeInt(sheet.tickBarChanges.get(i).val);
		}

		out.writeInt(sheet.numTracks);

		// Loading gives each track a new index in this written order.
		for(int i =0; i < sheet.numTracks; i++) //save what is displayed in the menu, not internal array order
		{
			out.writeUTF(sheet.tracks.get( sheet.trackOrders.get(i)).trackName);
			out.writeInt(sheet.tracks.get( sheet.trackOrders.get(i)).tuningSelection);
			out.writeInt(sheet.tracks.get( sheet.trackOrders.get(i)).instrument);
			out.writeInt(sheet.tracks.get( sheet.trackOrders.get(i)).instChanges.size());

			for(int j = 0; j < sheet.tracks.get( sheet.trackOrders.get(i)).instChanges.size(); j++)
			{
				out.writeInt(sheet.tracks.get( sheet.trackOrders.get(i)).instChanges.get(j).realTick);
				out.writeInt(sheet.tracks.get( sheet.trackOrders.get(i)).instChanges.get(j).val);
			}

			out.writeInt(sheet.tracks.get( sheet.trackOrders.get(i)).volume);

			out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).volumeChanges.size() );

			for(int j = 0; j < sheet.tracks.get( sheet.trackOrders.get(i)).volumeChanges.size(); j++)
			{
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).volumeChanges.get(j).realTick );
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).volumeChanges.get(j).val);
			}

			out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).bendChanges.size() );

			for(int j = 0; j < sheet.tracks.get( sheet.trackOrders.get(i)).bendChanges.size(); j++)
			{
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).bendChanges.get(j).realTick );
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).bendChanges.get(j).val);
			}

			out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).modChanges.size() );

			for(int j = 0; j < sheet.tracks.get( sheet.trackOrders.get(i)).modChanges.size(); j++)
			{
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).modChanges.get(j).realTick );
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).modChanges.get(j).val);
			}

			out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).panChanges.size() );

			for(int j = 0; j < sheet.tracks.get( sheet.trackOrders.get(i)).panChanges.size(); j++)
			{
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).panChanges.get(j).realTick );
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).panChanges.get(j).val);
			}

			out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).reverbChanges.size() );

			for(int j = 0; j < sheet.tracks.get( sheet.trackOrders.get(i)).reverbChanges.size(); j++)
			{
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).reverbChanges.get(j).realTick );
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).reverbChanges.get(j).val);
			}

			out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).chorusChanges.size() );

			for(int j = 0; j < sheet.tracks.get( sheet.trackOrders.get(i)).chorusChanges.size(); j++)
			{
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).chorusChanges.get(j).realTick );
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).chorusChanges.get(j).val);
			}

			out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).strings.length );

			for(int j = 0; j < sheet.tracks.get( sheet.trackOrders.get(i)).strings.length; j++)
			{
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).stringOpenNotes[j] );
				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).strings[j].volumeChanges.size() );

				for(int k = 0; k < sheet.tracks.get( sheet.trackOrders.get(i)).strings[j].volumeChanges.size(); k++)
				{
					out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).strings[j].volumeChanges.get(k).realTick );
					out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).strings[j].volumeChanges.get(k).val);
				}

				out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).strings[j].notes.size() );

				for(int k = 0; k < sheet.tracks.get( sheet.trackOrders.get(i)).strings[j].notes.size(); k++)
				{

					// Each note is stored as string, tick and number, the argument order of the
					// Note constructor on load.
					out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).strings[j].notes.get(k).string );
					out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).strings[j].notes.get(k).tick );
					out.writeInt( sheet.tracks.get( sheet.trackOrders.get(i)).strings[j].notes.get(k).num );
				}
			}
		}
	}

	public void playSelection() {
		play(false, true);
	}

	/**
	 * Builds a sequence for the single tick at the marker on the selected track, all strings, and
	 * plays it from there.
	 */
	public void playCurPos(){
		int fromTick = sheet.posMarker.tick;
		int toTick = createSequence(fromTick, fromTick, sheet.selTrack.get(), sheet.selTrack.get(), 0, (sheet.tracks.get(sheet.selTrack.get()).numStrings - 1));
		boolean toErase = false;
		try {
			MIDI_FILE = writeSaveMidiFile(tempMidiFile, toErase);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Plays strings 0 to 6; the trailing false is passed to playMidi only on this path.
		sheet.playMidi(MIDI_FILE, fromTick, toTick, 0, 6, false); 
	}

	/**
	 * Builds a sequence for the requested range, writes it to the temp file and starts the sheet's
	 * player on it.
	 */
	public void play(boolean fromCurPos, boolean selection){
		// Set first so the options menu empties as soon as playback is requested.
		sheet.playing.set(true);
		int toTick, fromTick = 0;
		// fromCurPos is true is we're playing from the current position
		// selection is true for a selection

		if (fromCurPos)
		{fromTick = sheet.posMarker.tick;}

		if(!selection)
		{
			int soloTrk = -1;
			// Only the first soloed track is played when any track is soloed.
			for(int i = 0; i < sheet.numTracks; i++)
			{
				if(sheet.tracks.get(i).solo)
				{
					soloTrk = i;
					break;
				}
			}
			if(soloTrk > -1)
			{
				toTick = createSequence(fromTick, sheet.totalTicks, soloTrk, soloTrk, 0, (sheet.tracks.get(soloTrk).numStrings - 1));
			}
			else
			{
				// The end is the last note tick plus 8 sheet ticks.
				toTick = createSequence(fromTick, sheet.totalTicks) + 8;
			}
		}
		else
		{
			toTick = createSequence(sheet.selector.startTick, sheet.selector.endTick,
					sheet.selTrack.get(), sheet.selTrack.get(), sheet.selector.startString, sheet.selector.endString);
			// For a selection, playback starts at the selection start whatever fromCurPos was.
			fromTick = sheet.selector.startTick;
		}

		boolean toErase = false;
		try {
			// Every playback overwrites the same temp file without a toast.
			MIDI_FILE = writeSaveMidiFile(tempMidiFile, toErase);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(selection)
		{
			sheet.playMidi(MIDI_FILE, fromTick, toTick, sheet.selector.startString, sheet.selector.endString);
		}
		else
		{
			sheet.playMidi(MIDI_FILE, fromTick, toTick, 0, 6);			
		}
	}

	/**
	 * The whole tab: all tracks and strings 0 to 5, with each track's own string count as the
	 * upper bound.
	 */
	public int createSequence(int fromTick, int toTick) {
		return createSequence(fromTick, toTick, 0, (sheet.numTracks - 1), 0, 5);
	}

	/**
	 * Rebuilds the sequence field for the given tick, track and string range. Per played track it
	 * adds one note track per string and one effects track, and returns the latest note tick found
	 * in sheet ticks.
	 */
	public int createSequence(int fromTick, int toTick, int fromTrack, int toTrack, int fromString, int toString)
	{
		int channelCount = 0;
		int maxTick = 0;
		int fromRTick = (int) (fromTick * sheet.tickMulti);

		int t; //track counter
		int i; // string counter
		int j; // notes counter
		int k;
		try {
			// A division type of 0.0 means pulses per quarter note, with the sheet's ppq as
			// resolution.
			sequence = new Sequence(0.0F, sheet.ppq); // PPQ division
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
		}

		for(t = fromTrack; t <= toTrack; t++)
		{
			// A track plays unless muted, and a soloed track plays even if muted.
			if((!sheet.tracks.get(t).mute) || (sheet.tracks.get(t).solo) )
			{
				// Melodic tracks take channels 0, 1, 2 and so on in order, while a track with
				// tuning selection 2 always uses channel 9. Guitar, drums, bass therefore get 0, 9
				// and 1.
				channelNum = channelCount;

				if( sheet.tracks.get(t).tuningSelection == 2) // when playing midi, this is a drum track
				{
					channelNum = 9; // a zero based counter where nine is the magic drums channel
				}
				else
				{
					channelCount++;
				}
				// When the counter reaches 9 it jumps to 10, so the ninth melodic track gets
				// channel 10.
				if (channelCount == 9)
				{
					channelCount++; //skip channel nine because it may be a drum channel
				}

				for(i = fromString; i < sheet.tracks.get(t).numStrings; i++)
				{
					if( i > toString) break;
					// Cursors into the track and string volume lists, which advance monotonically
					// while the notes are walked in tick order, so each change is looked at once
					// per string.
					int velChangeCount = -1;
					int v = sheet.tracks.get(t).volume;

					int svcCount = -1;
					int sv = 0;

					// Reused for every string; the previous string's notes have already been
					// written.
					chordSeq.clear();
					for(j = 0; j < sheet.tracks.get(t).strings[i].notes.size(); j++)
					{
						int tck = sheet.tracks.get(t).strings[i].notes.get(j).tick;
						// Volume changes before fromTick are still applied, so the level at the
						// range start is right.
						for(k = velChangeCount + 1; k < sheet.tracks.get(t).volumeChanges.size(); k++)
						{
							if(tck >= sheet.tracks.get(t).volumeChanges.get(k).sheetTick)
							{
								velChangeCount = k;
								v = sheet.tracks.get(t).volumeChanges.get(velChangeCount).val;
							}
							else break;
						}

						for(k = svcCount + 1; k < sheet.tracks.get(t).strings[i].volumeChanges.size(); k++)
						{
							if(tck >= sheet.tracks.get(t).strings[i].volumeChanges.get(k).sheetTick)
							{
								svcCount = k;
								sv = sheet.tracks.get(t).strings[i].volumeChanges.get(k).val;
							}
							else break;
						}

						// Notes with a negative number are not played but still end the note
						// before them, as the duration below uses the next list entry.
						if( (sheet.tracks.get(t).strings[i].notes.get(j).num > -1) && 
								(sheet.tracks.get(t).strings[i].notes.get(j).tick >= fromTick) &&
								(sheet.tracks.get(t).strings[i].notes.get(j).tick <= toTick) )
						{

							// Open string note plus fret: open 40 with fret 5 gives note 45,
							// clamped to 0..127 below.
							int midiNum = sheet.tracks.get(t).stringOpenNotes[i] + sheet.tracks.get(t).strings[i].notes.get(j).num;

							float beatLen;
							// A note lasts until the next entry on its string: with tickMulti 24
							// and ppq 96, a gap of 4 sheet ticks is 96 real ticks, one beat. The
							// last note runs to the end of the tab.
							if(j < sheet.tracks.get(t).strings[i].notes.size() - 1)
							{
								beatLen = ( (sheet.tracks.get(t).strings[i].notes.get(j + 1).tick - 
										sheet.tracks.get(t).strings[i].notes.get(j).tick ) * sheet.tickMulti)
										/ sheet.ppq;
							}
							else
							{
								beatLen = ( (sheet.totalTicks - sheet.tracks.get(t).strings[i].notes.get(j).tick) * sheet.tickMulti) / sheet.ppq;
							}

							// Track and string volume add up: 100 plus 40 is clamped to 127.
							int nvol = v + sv;
							if(nvol < 0) nvol = 0;
							else if(nvol > 127) nvol = 127;

							if(midiNum > 127)
							{
								midiNum = 127;
							}
							else if(midiNum < 0)
							{
								midiNum = 0;
							}

							chordSeq.add(new ChordSeqData(midiNum, j, beatLen, nvol));
							int ttk = sheet.tracks.get(t).strings[i].notes.get(j).tick;
							// Event ticks are made relative to the range start, so playback of a
							// range begins at tick 0.
							chordSeq.get(chordSeq.size() - 1).tick = (int) ( (ttk - fromTick) * sheet.tickMulti);

							if( ttk > maxTick) maxTick = ttk;
						}
					}
					// A track is added for every string in range, even with no notes, carrying
					// only the program and tempo events.
					addChordSeqTrack(chordSeq, sheet.tracks.get(t).instrument);
				}
				// Must follow the string loop because it reads the same channelNum set above.
				addFXTracks(t, fromRTick);
			}
		}
		return maxTick;
	}

	/**
	 * Writes the sequence field to a MIDI file and returns the path to play: the bare "temp.mid"
	 * when storage folders were unavailable, else the temp path under TEMP_SAVE_DIR whatever file
	 * was written. Returns null when the writer supports no file type for the sequence.
	 */
	public String writeSaveMidiFile(File file, boolean toast) throws Exception
	{
		StandardMidiFileWriter midiWriter = new StandardMidiFileWriter();
		int[] fileTypes = midiWriter.getMidiFileTypes(sequence);
		
		if (fileTypes.length == 0)
		{
			return null;
		}
		else
		{
			String s;
			
			if(sdNotAvailable)
			{
				String noSDfile = file.getName();
				// Without the storage folders the file goes into app-private storage under the
				// file's name only.
				FileOutputStream fos = openFileOutput(noSDfile, MODE_WORLD_READABLE);
				// A -1 from the writer is turned into an exception for the caller.
				if(midiWriter.write(sequence, fileTypes[0], fos) == -1)
				{
					throw new IOException("Problems writing to file");
				}
				fos.close();
				
				if(toast)
				{
					showSimpleToast("Saved " + file.getAbsolutePath());
				}
				s = "temp.mid";
			}
			else
			{
				if(midiWriter.write(sequence, fileTypes[0], file) == -1)
				{
					throw new IOException("Problems writing to file");
				}
				
				if(toast)
				{
					showSimpleToast("Saved " + file.getAbsolutePath());
				}
				s = TEMP_SAVE_DIR + "temp.mid";
			}
			return s;
		}
	}

	//********* MIDI functions *******

	private void addTempoChange(javax.sound.midi.Track track, int tmpo, int tck) {
		// Tempo becomes microseconds per quarter note, written big-endian in three bytes: 120 bpm
		// gives 500000, sent as 0x07, 0xA1, 0x20.
		final int tempoInMPQ = (MICROSECONDS_PER_MINUTE/tmpo);
		byte data[] = {(byte) ( (tempoInMPQ>>16) & 0xFF),
				(byte) ( (tempoInMPQ>>8) & 0xFF),
				(byte) (tempoInMPQ & 0xFF) };
		addEvent(track, TEMPO, data, tck);
	}

	/**
	 * Adds one track holding the bend range and every effect change of one sheet track plus all
	 * tempo changes, shifted so fromRTick lands at tick 0. Changes at or after the start keep
	 * their offset; a change before the start is re-sent at the start when the next change comes
	 * after it.
	 */
	private void addFXTracks(int tnum, int fromRTick) {
		int i;
		track = sequence.createTrack();

		// The range is set once at tick 0 of every effects track.
		bendRangeRPN(track, sheet.halfBendRange*2 , 0);

		// With bend changes at real ticks 0 and 480 and a start of 240, the first is re-sent at 0
		// and the second lands at 240.
		for(i = 0; i< sheet.tracks.get(tnum).bendChanges.size(); i++)
		{
			if(sheet.tracks.get(tnum).bendChanges.get(i).realTick >= fromRTick )
			{
				// Stored bends are signed offsets from center: -4096 is sent as 4096.
				bendChange(track, sheet.tracks.get(tnum).bendChanges.get(i).val + (BEND_CENTER) , sheet.tracks.get(tnum).bendChanges.get(i).realTick - fromRTick);
			}
			else if( (i < sheet.tracks.get(tnum).bendChanges.size() - 1) && 
					(sheet.tracks.get(tnum).bendChanges.get(i+1).realTick > fromRTick ))
			{
				bendChange(track, sheet.tracks.get(tnum).bendChanges.get(i).val + (BEND_CENTER) , 0);
			}
		}

		for(i = 0; i< sheet.tracks.get(tnum).instChanges.size(); i++)
		{
			if(sheet.tracks.get(tnum).instChanges.get(i).realTick >= fromRTick )
			{
				// Program changes go 2 ticks early so the instrument is switched before notes at
				// the same tick; a carried-over one is placed at tick 2.
				programChange(track, sheet.tracks.get(tnum).instChanges.get(i).val - 1, sheet.tracks.get(tnum).instChanges.get(i).realTick - 2 - fromRTick);
			}
			else if( (i < sheet.tracks.get(tnum).instChanges.size() - 1) && 
					(sheet.tracks.get(tnum).instChanges.get(i+1).realTick > fromRTick ))
			{
				programChange(track, sheet.tracks.get(tnum).instChanges.get(i).val - 1, 2);
			}
		}

		for(i = 0; i< sheet.tracks.get(tnum).modChanges.size(); i++)
		{
			if(sheet.tracks.get(tnum).modChanges.get(i).realTick >= fromRTick )
			{
				controlChange(track, MODULATION, sheet.tracks.get(tnum).modChanges.get(i).val , sheet.tracks.get(tnum).modChanges.get(i).realTick - fromRTick);
			}
			else if( (i < sheet.tracks.get(tnum).modChanges.size() - 1) && 
					(sheet.tracks.get(tnum).modChanges.get(i+1).realTick > fromRTick ))
			{
				controlChange(track, MODULATION, sheet.tracks.get(tnum).modChanges.get(i).val, 0);
			}
		}

		for(i = 0; i< sheet.tracks.get(tnum).panChanges.size(); i++)
		{
			if(sheet.tracks.get(tnum).panChanges.get(i).realTick >= fromRTick )
			{
				// Stored pan runs -64..63 and is shifted to 0..127 here.
				controlChange(track, PAN, sheet.tracks.get(tnum).panChanges.get(i).val + PAN_CENTER , sheet.tracks.get(tnum).panChanges.get(i).realTick - fromRTick);
			}
			else if( (i < sheet.tracks.get(tnum).panChanges.size() - 1) && 
					(sheet.tracks.get(tnum).panChanges.get(i+1).realTick > fromRTick ))
			{
				controlChange(track, PAN, sheet.tracks.get(tnum).panChanges.get(i).val + PAN_CENTER, 0);
			}
		}

		for(i = 0; i< sheet.tracks.get(tnum).reverbChanges.size(); i++)
		{
			if(sheet.tracks.get(tnum).reverbChanges.get(i).realTick >= fromRTick )
			{
				controlChange(track, REVERB, sheet.tracks.get(tnum).reverbChanges.get(i).val , sheet.tracks.get(tnum).reverbChanges.get(i).realTick - fromRTick);
			}
			else if( (i < sheet.tracks.get(tnum).reverbChanges.size() - 1) && 
					(sheet.tracks.get(tnum).reverbChanges.get(i+1).realTick > fromRTick ))
			{
				controlChange(track, REVERB, sheet.tracks.get(tnum).reverbChanges.get(i).val, 0);
			}
		}

		for(i = 0; i< sheet.tracks.get(tnum).chorusChanges.size(); i++)
		{
			if(sheet.tracks.get(tnum).chorusChanges.get(i).realTick >= fromRTick )
			{
				controlChange(track, CHORUS, sheet.tracks.get(tnum).chorusChanges.get(i).val , sheet.tracks.get(tnum).chorusChanges.get(i).realTick - fromRTick);
			}
			else if( (i < sheet.tracks.get(tnum).chorusChanges.size() - 1) && 
					(sheet.tracks.get(tnum).chorusChanges.get(i+1).realTick > fromRTick ))
			{
				controlChange(track, CHORUS, sheet.tracks.get(tnum).chorusChanges.get(i).val, 0);
			}
		}

		// Tempo changes are written into every effects track, one copy per played track.
		for(i =0; i<sheet.tempoChanges.size(); i++)
		{
			if(sheet.tempoChanges.get(i).realTick >= fromRTick )
			{
				addTempoChange(track, sheet.tempoChanges.get(i).val, sheet.tempoChanges.get(i).realTick - fromRTick);
			}
			else if( (i < sheet.tempoChanges.size() - 1) && 
					(sheet.tempoChanges.get(i+1).realTick > fromRTick ))
			{
				addTempoChange(track, sheet.tempoChanges.get(i).val, 0);
			}
		}
	}

	/**
	 * Adds one track playing the collected notes with the track's instrument and the sheet's base
	 * tempo.
	 */
	private void addChordSeqTrack(ArrayList<ChordSeqData> chordsequence, int inst)
	{
		track = sequence.createTrack();

		int offTick, curTickPos = 0;

		programChange(track, inst - 1); // instruments are stored 1-based, midi programs are 0-based
		// Every note track repeats the base tempo at tick 0.
		addTempoChange(track, sheet.tempo, curTickPos);

		for(int i = 0; i < chordsequence.size(); i++)
		{
			curTickPos = chordsequence.get(i).tick;	    		
			// The off event sits one beat duration later in real ticks: a one-beat note at tick
			// 240 with ppq 96 ends at 336.
			offTick = curTickPos + Math.round(chordsequence.get(i).beatDuration * sheet.ppq);					

			int n = chordsequence.get(i).note;					
			int v = chordsequence.get(i).velocity;					

			createShortEventAtTick(track, NOTEON, n, v, curTickPos);
			// The off event reuses the note-on velocity.
			createShortEventAtTick(track, NOTEOFF, n, v, offTick);
		}
	}

	/**
	 * Wraps bytes in a meta event; invalid data is only logged and the event is dropped.
	 */
	private void addEvent(javax.sound.midi.Track track, int type, byte[] data, long tick) {
		MetaMessage message = new MetaMessage();
		try {
			message.setMessage(type, data, data.length);
			MidiEvent event = new MidiEvent(message, tick);
			track.add(event);
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a channel message with the status byte offset by the current channelNum field, so the
	 * caller must set the channel before calling.
	 */
	public void createShortEventAtTick(javax.sound.midi.Track track, int type, int numd1, int vd2, long tick)
	{
		ShortMessage  message = new ShortMessage();
		try {
			message.setMessage(channelNum + type, numd1, vd2);
			MidiEvent event = new MidiEvent(message, tick);
			track.add(event);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the bend range: selects registered parameter 0,0, writes val through data entry, then
	 * selects 127,127 so later data entry messages change nothing.
	 */
	private void bendRangeRPN(javax.sound.midi.Track track, int val, int tick) {

		createShortEventAtTick(track, CONTROL, RPN_MSB, 0, tick);
		createShortEventAtTick(track, CONTROL, RPN_LSB, 0, tick);
		createShortEventAtTick(track, CONTROL, DATA_ENTRY_MSB, val, tick);
		createShortEventAtTick(track, CONTROL, DATA_ENTRY_LSB, 0, tick);
		// reset the RPN so later data entry changes nothing
		createShortEventAtTick(track, CONTROL, RPN_MSB, 127, tick);
		createShortEventAtTick(track, CONTROL, RPN_LSB, 127, tick);
	}

	/**
	 * Splits a 14-bit bend into low then high 7 bits: 8192 becomes 0 and 64.
	 */
	private void bendChange(javax.sound.midi.Track track, int val, int tick) {
		int bend1 = val & 0x7f;		// first 7 bits
		int bend2 = (val>>7) & 0x7f;     // second 7 bits

		createShortEventAtTick(track, BEND, bend1, bend2, tick);
	}

	private void controlChange(javax.sound.midi.Track track, int cont, int val, int tick) {
		createShortEventAtTick(track, CONTROL, cont, val, tick);
	}

	/**
	 * Sends a program change at the given tick with 127 as the second data byte.
	 */
	private void programChange(javax.sound.midi.Track track, int inst, int tick) {
		createShortEventAtTick(track, PROGRAM, inst, 127, tick);
	}
	private void programChange(javax.sound.midi.Track track, int inst) {
		createShortEventAtTick(track, PROGRAM, inst, 127, 0);
	}

	//********** END MIDI functions **************

	public void pauseGame() {
		if(!paused) paused = true;
	}

	public void unpauseGame() {
		if(paused) paused = false;
	}

	public void togglePause() {
		if(paused) unpauseGame();
		else pauseGame();
	}

	/**
	 * Vibrates for vibTime milliseconds.
	 */
	public void vibrate() {
		vib.vibrate(vibTime);
	}

	//********************************
	//  BEGIN MENU OPTION FUNCTIONS
	//********************************

	public void getNewName() {
		// The prompt opens prefilled with the selected track's current name.
		trackNameBAD.show(sheet.tracks.get(sheet.selTrack.get()).trackName);
	}

	private void setTrackName(String nextName) {
		sheet.setTrackName(sheet.selTrack.get(), nextName, sheet.undoStack);
	}

	// returns the value of the effect at this tick, or 16384 if there is none
	private int checkFXChangesAtTick(ArrayList<TrackEffect> fx, int pmt) {
		// Assumes the list is sorted by sheet tick, so the scan stops at the first later entry.
		// With entries at ticks 4 and 9, tick 4 returns its value while tick 6 and tick 12 both
		// return 16384.
		for(int i=0; i < fx.size(); i ++)
		{
			if(fx.get(i).sheetTick == pmt)
			{
				return fx.get(i).val;
			}
			else if(fx.get(i).sheetTick > pmt)
			{
				return 16384;

			}
		}
		return 16384;
	}

	/**
	 * Opens the tuning screen for the selected track; the reply arrives as TUNING_REQUEST.
	 */
	public void showTunings() {
		int trk = sheet.selTrack.get();
		Intent intent = new Intent(this, ViewTrackTuning.class);
		Bundle b = new Bundle();
		b.putBoolean(TRACK_IS_DRUMS_KEY, (sheet.tracks.get(trk).tuningSelection == 2) );
		b.putInt(TUNING_TRACK_NUM_KEY, trk);
		// A clone of the open notes is sent, so the live tuning array is not the one put in the
		// bundle.
		b.putIntArray(TUNING_VALS_KEY, ( sheet.tracks.get(trk).stringOpenNotes.clone()) );
		b.putString(TRACK_FX_TRACK_NAME_KEY, sheet.tracks.get(trk).trackName);
		intent.putExtras(b);
		startActivityForResult(intent, TUNING_REQUEST);
	}

	/**
	 * Opens the tab effects screen at the marker, with the tempo change found there or else the
	 * base tempo as the value to show.
	 */
	public void showSheetFX() {
		int pmt = sheet.posMarker.tick;

		Intent intent = new Intent(this, ViewSheetEffects.class);
		Bundle b = new Bundle();

		int changeTempo = checkFXChangesAtTick(sheet.tempoChanges, pmt);
		boolean tempoChangeHere = false;
		if(changeTempo < 16384)
		{
			tempoChangeHere = true;
		}
		if(!tempoChangeHere)
		{
			changeTempo = sheet.tempo;
		}

		b.putInt(SHEET_FX_TICK_KEY, pmt);
		b.putBoolean(SHEET_FX_TEMPO_BOOL_KEY, tempoChangeHere);
		b.putInt(SHEET_FX_TEMPO_VAL_KEY, changeTempo);
		intent.putExtras(b);
		startActivityForResult(intent, SHEET_FX_REQUEST);
	}

	/**
	 * Collects each effect at the marker for the selected track: when none sits exactly at that
	 * tick, the flag is false and a default value is sent instead. The reply is applied in
	 * onActivityResult under TRACK_FX_REQUEST.
	 */
	public void showTrackFX() {
		int st = sheet.selTrack.get();
		int pmt = sheet.posMarker.tick;

		Intent intent = new Intent(this, ViewTrackEffects.class);
		Bundle b = new Bundle();

		int changeInstNum = checkFXChangesAtTick(sheet.tracks.get(st).instChanges, pmt);
		int changeVol = checkFXChangesAtTick(sheet.tracks.get(st).volumeChanges, pmt);
		int changeBend = checkFXChangesAtTick(sheet.tracks.get(st).bendChanges, pmt);
		int changeMod = checkFXChangesAtTick(sheet.tracks.get(st).modChanges, pmt);
		int changePan = checkFXChangesAtTick(sheet.tracks.get(st).panChanges, pmt);
		int changeRev = checkFXChangesAtTick(sheet.tracks.get(st).reverbChanges, pmt);
		int changeChorus = checkFXChangesAtTick(sheet.tracks.get(st).chorusChanges, pmt);

		boolean instChangeHere = false;
		if(changeInstNum < 16384)
		{
			instChangeHere = true;
		}
		if(!instChangeHere)
		{
			changeInstNum = sheet.tracks.get(st).instrument;
		}

		// Instruments are numbered from 1, so the name is looked up one index lower.
		String changeInstName = instList[changeInstNum - 1];

		boolean volChangeHere = false;
		if(changeVol < 16384)
		{
			volChangeHere = true;
		}
		if(!volChangeHere)
		{
			// Volume defaults to 127 and the other effects to 0 when no change sits at the marker.
			changeVol = 127;
		}

		boolean bendChangeHere = false;
		if(changeBend < 16384)
		{
			bendChangeHere = true;
		}
		if(!bendChangeHere)
		{
			changeBend = 0;
		}

		boolean modChangeHere = false;
		if(changeMod < 16384)
		{
			modChangeHere = true;
		}
		if(!modChangeHere)
		{
			changeMod = 0;
		}

		boolean panChangeHere = false;
		if(changePan < 16384)
		{
			panChangeHere = true;
		}
		if(!panChangeHere)
		{
			changePan = 0;
		}

		boolean revChangeHere = false;
		if(changeRev < 16384)
		{
			revChangeHere = true;
		}
		if(!revChangeHere)
		{
			changeRev = 0;
		}

		boolean chorusChangeHere = false;
		if(changeChorus < 16384)
		{
			chorusChangeHere = true;
		}
		if(!chorusChangeHere)
		{
			changeChorus = 0;
		}

		b.putString(TRACK_FX_TRACK_NAME_KEY, sheet.tracks.get(st).trackName);
		b.putIntArray(INST_TUNS_KEY, sheet.tracks.get(st).stringOpenNotes);

		b.putInt(TRACK_FX_TRACK_NUM_KEY, st);
		b.putInt(TRACK_FX_TICK_KEY, pmt);
		b.putBoolean(TRACK_FX_VOL_BOOL_KEY, volChangeHere);
		b.putInt(TRACK_FX_VOL_VAL_KEY, changeVol);
		b.putBoolean(TRACK_FX_BEND_BOOL_KEY, bendChangeHere);
		b.putInt(TRACK_FX_BEND_VAL_KEY, changeBend);

		// The bend limit is in cents, 100 per semitone: a half range of 2 gives -200..200. The
		// field is kept for makeSwell.
		bendMax = sheet.halfBendRange*100; // in cents
		b.putInt(TRACK_FX_BEND_MIN_KEY, -bendMax);
		b.putInt(TRACK_FX_BEND_MAX_KEY, bendMax);

		b.putBoolean(TRACK_FX_MOD_BOOL_KEY, modChangeHere);
		b.putInt(TRACK_FX_MOD_VAL_KEY, changeMod);
		b.putBoolean(TRACK_FX_PAN_BOOL_KEY, panChangeHere);
		b.putInt(TRACK_FX_PAN_VAL_KEY, changePan);
		b.putBoolean(TRACK_FX_REV_BOOL_KEY, revChangeHere);
		b.putInt(TRACK_FX_REV_VAL_KEY, changeRev);
		b.putBoolean(TRACK_FX_CHORUS_BOOL_KEY, chorusChangeHere);
		b.putInt(TRACK_FX_CHORUS_VAL_KEY, changeChorus);

		b.putBoolean(TRACK_FX_INST_BOOL_KEY, instChangeHere);
		b.putString(TRACK_FX_INST_NAME_KEY, changeInstName);
		b.putInt(TRACK_FX_INST_NUM_KEY, changeInstNum);

		intent.putExtras(b);
		startActivityForResult(intent, TRACK_FX_REQUEST);
	}

	/**
	 * Opens the string effects screen for the string and tick under the marker, with its volume
	 * change or 0.
	 */
	public void showStringFX() {
		int st = sheet.selTrack.get();
		int pmt = sheet.posMarker.tick;
		int pms = sheet.posMarker.stringNum;

		Intent intent = new Intent(this, ViewStringEffects.class);
		Bundle b = new Bundle();

		int changeVol = checkFXChangesAtTick(sheet.tracks.get(st).strings[pms].volumeChanges, pmt);

		boolean volChangeHere = false;
		if(changeVol < 16384)
		{
			volChangeHere = true;
		}
		if(!volChangeHere)
		{
			changeVol = 0;
		}

		b.putString(TRACK_FX_TRACK_NAME_KEY, sheet.tracks.get(st).trackName);

		b.putInt(STRINGS_FX_TRACK_NUM_KEY, st);
		b.putInt(STRINGS_FX_TICK_KEY, pmt);
		b.putInt(STRINGS_FX_STRING_NUM_KEY, pms);
		b.putBoolean(STRINGS_FX_VOL_BOOL_KEY, volChangeHere);
		b.putInt(STRINGS_FX_VOL_VAL_KEY, changeVol);

		intent.putExtras(b);
		startActivityForResult(intent, STRINGS_FX_REQUEST);
	}

	/**
	 * Opens the instrument picker with the track's open notes; the reply is applied as
	 * GET_INST_REQUEST.
	 */
	public void getNewInst() {
		Intent i = new Intent(this, InstSelect.class);
		Bundle b = new Bundle();
		int st = sheet.selTrack.get();
		b.putIntArray(INST_TUNS_KEY, sheet.tracks.get(st).stringOpenNotes);
		i.putExtras(b);
		startActivityForResult(i, GET_INST_REQUEST);
	}

	private void setTrackInst(int instNum) {
		sheet.setTrackInst(sheet.selTrack.get(), instNum, sheet.undoStack);
	}

	public void getNewTempo() {
		tempoBAD.show(Integer.toString(sheet.tempo));
	}

	private void addTicksAtEnd(int at) {
		sheet.addTicksAtEnd(at, sheet.undoStack);
	}

	/**
	 * Passes no undo stack here; the sheet's check method takes only the count.
	 */
	private void remTicksAtEnd(int at) {
		sheet.checkRemoveTicksFromEnd(at);
	}

	/**
	 * Works on the selected track or the whole sheet depending on doForTrack, set when the menu
	 * item was picked.
	 */
	private void removeQtrBeats(int qb) {
		if(doForTrack)
		{
			sheet.removeQtrBeatsTrack(qb, sheet.undoStack);
		}
		else
		{
			sheet.removeQtrBeatsSheet(qb, sheet.undoStack);
		}
	}

	private void insertQtrBeats(int qb) {
		if(doForTrack)
		{
			sheet.insertQtrBeatsTrack(qb, sheet.undoStack);
		}
		else
		{
			sheet.insertQtrBeatsSheet(qb, sheet.undoStack);
		}
	}
	
	/**
	 * Records an undo command only when a stack is given and the value actually changes; passing
	 * null sets it silently.
	 */
	public void setBendRange(int hbr, ArrayList<Command> comdStack) {
		if (comdStack != null)
		{
			if( sheet.halfBendRange != hbr){
				comdStack.add( new BendRangeChangeComd(hbr, sheet.halfBendRange) );
			}
		}
			
		sheet.halfBendRange = hbr;
	}

	/**
	 * Clamps to minTempo..maxTempo first, so a request of 20 becomes 30 and is recorded as 30. An
	 * undo command is added only when the clamped value differs.
	 */
	public void setTempo(int nextTempo, ArrayList<Command> comdStack) {
		
		if(nextTempo < minTempo)
		{
			nextTempo = minTempo; 
		}
		else if(nextTempo > maxTempo)
		{
			nextTempo = maxTempo;
		}
		
		if (comdStack != null)
		{
			if( sheet.tempo != nextTempo){
				comdStack.add( new TempoChangeComd( nextTempo, sheet.tempo) );
			}
		}

		sheet.tempo = nextTempo;
		sheet.controls.updateTempoLabel(sheet.tempo);
	}

	//******************************
	//    END MENU OPTION METHODS
	//******************************

	private void showInsertQtrBeatsPrompt(){
		// Reopens with the last entered text, which starts as "16".
		insertQtrBeatsBAD.show(insertQtrBeatsBAD.et.getText().toString());
	}

	private void showAddMeasuresPrompt() {
		addMeasuresBAD.show();
	}

	private void showRemMeasuresPrompt() {
		remMeasuresBAD.show();
	}

	/**
	 * Turns the dialog's from/to values into a swell of the kind chosen by the prompt that opened
	 * it, over the saved selection, and pushes every resulting command as one undo step.
	 */
	private void makeSwell(int swellReq) {
		// The real tick range covers the whole end sheet tick: with tickMulti 24, sheet ticks 2 to
		// 5 become real ticks 48 to 143.
		int fromrtick = (int)(swellFromTick*sheet.tickMulti);
		int tortick = (int)(swellToTick*sheet.tickMulti + sheet.tickMulti - 1);
		int startVal, endVal;

		// If either field is not an integer, nothing is changed.
		try{
			startVal = Integer.parseInt(etVSwellFrom.getText().toString());
			endVal = Integer.parseInt(etVSwellTo.getText().toString());
		} catch(Exception e)
		{
			return;
		}

		ArrayList<Command> swellComd = new ArrayList<Command>();
		String desc = "";
		int bendStart, bendEnd;
		if(swellReq == TRACK_V_SWELL_REQUEST)
		{
			desc = VOL_SWELL; 
			sheet.tracks.get(swellTrack).makeVSwell(fromrtick, tortick, Integer.parseInt(etVSwellFrom.getText().toString()), Integer.parseInt(etVSwellTo.getText().toString()), swellComd, swellTrack);
		}
		else if (swellReq == TRACK_PAN_SWELL_REQUEST)
		{
			desc = PAN_SWELL;
			sheet.tracks.get(swellTrack).makePanSwell(fromrtick, tortick, Integer.parseInt(etVSwellFrom.getText().toString()), Integer.parseInt(etVSwellTo.getText().toString()), swellComd, swellTrack);
		}
		else if (swellReq == TRACK_BEND_SWELL_REQUEST)
		{
			desc = BEND_SWELL;
			// Cents are scaled by the integer BEND_CENTER divided by bendMax: with bendMax 200 the
			// factor is 40, so 100 cents becomes 4000. A bend range of 0 bends nothing.
			bendStart = bendMax == 0 ? 0 : startVal*(BEND_CENTER/bendMax); 
			bendEnd = bendMax == 0 ? 0 : endVal*(BEND_CENTER/bendMax); 
			sheet.tracks.get(swellTrack).makeBendSwell(fromrtick, tortick, bendStart, bendEnd, swellComd, swellTrack);
		}
		else if (swellReq == STRING_V_SWELL_REQUEST)
		{
			desc = S_VOL_SWELL; 
			// Every string from the selection's start to end string inclusive gets its own swell.
			for(int i = swellFromString; i <= swellToString; i++)
			{
				sheet.tracks.get(swellTrack).strings[i].makeVSwell(fromrtick, tortick, Integer.parseInt(etVSwellFrom.getText().toString()), Integer.parseInt(etVSwellTo.getText().toString()), swellComd, swellTrack, i);
			}
		}
		// Pushed even when no command was added for the request.
		CommandGroup gc = new CommandGroup(swellComd);
		gc.description = desc;
		sheet.addToUndoStack( gc );
	}

	/**
	 * Saves the selection and limits for a string volume swell, then shows the shared dialog with
	 * its title and range changed.
	 */
	private void showStringVSwellPrompt() {
		swellFromTick = sheet.selector.startTick;
		swellToTick = sheet.selector.endTick;
		swellFromString = sheet.selector.startString;
		swellToString = sheet.selector.endString;
		swellTrack = sheet.selTrack.get();
		dialogVSwell.setTitle("String Volume Swell");
		swellMax = 127;
		// String volume is an offset that may go below zero, hence -128..127.
		swellMin = -128;
		swellRequest = STRING_V_SWELL_REQUEST;

		swellUnitsTV.setText("");
		swellRangeTV.setText(" " + Integer.toString(swellMin) + " to " + Integer.toString(swellMax));
		dialogVSwell.show();
	}

	private void showBendSwellPrompt() {
		swellFromTick = sheet.selector.startTick;
		swellToTick = sheet.selector.endTick;
		swellTrack = sheet.selTrack.get();
		dialogVSwell.setTitle("Track Bend Swell");
		swellMax = sheet.halfBendRange*100;
		// bendMax is saved here because makeSwell needs it after the dialog closes.
		bendMax = swellMax;
		swellMin = -sheet.halfBendRange*100;
		swellRequest = TRACK_BEND_SWELL_REQUEST;

		swellUnitsTV.setText(resString(R.string.cents));
		swellRangeTV.setText(" " + Integer.toString(swellMin) + " to " + Integer.toString(swellMax) + " ");
		dialogVSwell.show();
	}

	private void showPanSwellPrompt() {
		swellFromTick = sheet.selector.startTick;
		swellToTick = sheet.selector.endTick;
		swellTrack = sheet.selTrack.get();
		dialogVSwell.setTitle("Track Pan Swell");
		// Pan runs from -64 left to 63 right.
		swellMax = 63;
		swellMin = -64;
		swellRequest = TRACK_PAN_SWELL_REQUEST;

		swellUnitsTV.setText("");
		swellRangeTV.setText(" " + Integer.toString(swellMin) + " (left) to " + Integer.toString(swellMax) + " (right)");
		dialogVSwell.show();
	}

	private void showVolumeSwellPrompt() {
		swellFromTick = sheet.selector.startTick;
		swellToTick = sheet.selector.endTick;
		swellTrack = sheet.selTrack.get();
		dialogVSwell.setTitle("Track Volume Swell");
		swellMax = 127;
		swellMin = 0;
		swellRequest = TRACK_V_SWELL_REQUEST;

		swellUnitsTV.setText("");
		swellRangeTV.setText(" " + Integer.toString(swellMin) + " to " + Integer.toString(swellMax));
		dialogVSwell.show();
	}

	/**
	 * The field is reset to the current half range each time the prompt opens.
	 */
	private void showBendRangePrompt() {
		etBendRange.setText(Integer.toString(sheet.halfBendRange));
		bendRangeDialog.show();
	}

	/**
	 * Keeps the tick for the confirmation's OK handler, which removes notes and space from it.
	 */
	public void promptToRemoveNotesAndSpaceFromTick(int rnsft)
	{
		remNSFromTick = rnsft;
		rnsftDialog.show();
	}

	//*****************************
	//          DIALOGS
	//*****************************

	private void zcreateRnsftPrompt() {
		// Built once; OK removes everything from remNSFromTick with an undo record, and Cancel
		// does nothing.
		rnsftBuilder = new AlertDialog.Builder(this);
		rnsftTV = new TextView(this);
		rnsftTV.setText("Some data will be lost if you remove these spaces. Click OK to continue anyway.");
		rnsftBuilder.setView(rnsftTV);
		rnsftBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				sheet.removeAllFromTick(remNSFromTick, sheet.undoStack);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		rnsftDialog = rnsftBuilder.create();
	}

	/**
	 * Builds the one dialog used by all four swell kinds; title, units and range text are set by
	 * whichever show method opens it.
	 */
	private void zcreateSwellPrompt() {
		builderVSwell = new AlertDialog.Builder(this);

		llVSwellY = new LinearLayout(this);
		llVSwellX1 = new LinearLayout(this);
		llVSwellX2 = new LinearLayout(this);

		etVSwellFrom = new EditText(this);
		// An edit made only of digits and minus signs, or a deletion (empty source), is accepted
		// by returning null; anything else returns the text it would replace, which cancels the
		// edit.
		etVSwellFrom.setFilters(new InputFilter[] { 
				new InputFilter() { 
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
						if(isNumericOrMinus(source.toString()) || source.length() == 0){
							return null;

						}else{
							return dest.subSequence(dstart, dend);
						}
					}} 
		});
		// After each key the field is parsed and clamped into swellMin..swellMax, rewriting the
		// text when it was out of range; returning false lets the key be handled normally.
		etVSwellFrom.setOnKeyListener(new View.OnKeyListener() { 
			public boolean onKey(View v, int keyCode, KeyEvent event) { 
				try
				{
					swellFrom = Integer.parseInt(etVSwellFrom.getText().toString());
				}catch(Exception e)
				{
					// Text that does not parse, such as a lone minus, counts as 0 and is left as
					// typed.
					swellFrom = 0;
				}

				if(swellFrom > swellMax)
				{
					swellFrom = swellMax;
					etVSwellFrom.setText(Integer.toString(swellFrom));
				}
				else if(swellFrom < swellMin)
				{
					swellFrom = swellMin;
					etVSwellFrom.setText(Integer.toString(swellFrom));
				}
				return false; 
			} 
		});
		etVSwellTo = new EditText(this);
		etVSwellTo.setFilters(new InputFilter[] { 
				new InputFilter() { 
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
						if(isNumericOrMinus(source.toString()) || source.length() == 0){
							return null;

						}else{
							return dest.subSequence(dstart, dend);
						}
					}} 
		});
		etVSwellTo.setOnKeyListener(new View.OnKeyListener() { 
			public boolean onKey(View v, int keyCode, KeyEvent event) { 
				try
				{
					swellTo = Integer.parseInt(etVSwellTo.getText().toString());
				}catch(Exception e)
				{
					swellTo = 0;
				}

				if(swellTo > swellMax)
				{
					swellTo = swellMax;
					etVSwellTo.setText(Integer.toString(swellTo));
				}
				else if(swellTo < swellMin)
				{
					swellTo = swellMin;

					etVSwellTo.setText(Integer.toString(swellTo));
				}
				return false; 
			} 
		});

		TextView tvFrom = new TextView(this);
		tvFrom.setText("From Value:");
		TextView tvTo = new TextView(this);
		tvTo.setText("To Value:");

		LinearLayout llVSwellX3 = new LinearLayout(this);

		swellUnitsTV = new TextView(this);
		swellUnitsTV.setText("");
		swellRangeTV = new TextView(this);
		swellRangeTV.setText("");
		llVSwellX3.setOrientation(LinearLayout.HORIZONTAL);
		llVSwellX3.addView(swellRangeTV);
		llVSwellX3.addView(swellUnitsTV);

		llVSwellY.setOrientation(LinearLayout.VERTICAL);
		llVSwellX1.setOrientation(LinearLayout.HORIZONTAL);
		llVSwellX2.setOrientation(LinearLayout.HORIZONTAL);
		llVSwellX1.addView(tvFrom);
		llVSwellX1.addView(etVSwellFrom);
		llVSwellX2.addView(tvTo);
		llVSwellX2.addView(etVSwellTo);
		// Stacked as range line, then the from row, then the to row.
		llVSwellY.addView(llVSwellX3);
		llVSwellY.addView(llVSwellX1);
		llVSwellY.addView(llVSwellX2);
		builderVSwell.setView(llVSwellY);
		builderVSwell.setTitle("Volume Swell");
		builderVSwell.setPositiveButton("OK", new DialogInterface.OnClickListener() {


			public void onClick(DialogInterface dialog, int which) {
				// The request kind was saved by the show method that opened the dialog.
				makeSwell(swellRequest); 
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel
			}
		});
		dialogVSwell = builderVSwell.create();
	}	

    /**
     * Built once; View Tutorial starts the run through every tutorial from 0, while Skip and
     * cancel release the orientation.
     */
    private void zcreateFirstTimePrompt() {
    	builderFirstTime = new AlertDialog.Builder(this);
    	builderFirstTime.setTitle(updateString);
    	builderFirstTime.setMessage(resString(R.string.updates) + 
        		" Would you like to view the tutorial? (You can also view " +
        		"the tutorial at any time by accessing it through the menu.)"
        		);
        builderFirstTime.setPositiveButton("View Tutorial", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showingAllTutorials = true;
                showTutorialPrompt(0);
            }
        }).setNegativeButton("Skip Tutorial", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	showingAllTutorials = false;
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
        dialogFirstTime = builderFirstTime.create();
        dialogFirstTime.setOnCancelListener(tutCancelListener);
   }
	
    /**
     * Runs the cleanup for the tutorial that just played, on the UI thread since it may be called
     * from another thread, then rolls back the demo's edits with undos and offers the next step.
     */
    public void finishGuide(final int undos) {
		sheet.showTutorial = -1;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				int undosPlus = 0;

				// Tutorials 5 to 9 restore the control state saved for the demo; 6, 8 and 9 also
				// stop playback and start a new tab.
				if(sheet.lastTutorial == 4)
				{
					sheet.controls.setEditMode(false);
				}
				else if(sheet.lastTutorial == 5)
				{
					sheet.controls.popState();
				}
				else if(sheet.lastTutorial == 8)
				{
					sheet.controls.popState();
					sheet.stop(false);
					newTab();
				}
				else if(sheet.lastTutorial == 9)
				{
					sheet.controls.popState();
					sheet.stop(false);
					newTab();
				}
				else if(sheet.lastTutorial == 6)
				{
					sheet.controls.popState();
					sheet.stop(false);
					newTab();
				}
				else if(sheet.lastTutorial == 7)
				{
					if(sheet.tracks.get(0).mute)
					{
						sheet.tracks.get(0).pressMute();
					}
					sheet.tracks.get(0).canTouchMute = true;
					sheet.controls.popState();
					sheet.editTracksMode = false;
					newTab();
					// Tutorial 7 ends in newTab, which already clears the history, so its undo
					// count is cancelled out to zero.
					undosPlus -= undos;
				}

				// Undoes the number of edits the guide reported, without the usual feedback.
				for(int i = 0; i < undos + undosPlus; i++)
				{
					sheet.undo(false);
				}

				// After tutorial 1, and during a full run, the next-step prompt appears; otherwise
				// only Watch Again or Quit are offered.
				if(showingAllTutorials || sheet.lastTutorial == 1)
				{
					showNextTutPrompt();
				}
				else
				{
					showWatchAgainPrompt();
				}
			}
		});
	}
	
	private void showWatchAgainPrompt() {
		dialogWatchAgain.show();
	}
	
	private void zcreateWatchAgainPrompt() {
        
        builderWatchAgain = new AlertDialog.Builder(this);
        
        builderWatchAgain.setMessage("What would you like to do now?");

        builderWatchAgain.setPositiveButton("Watch Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Replays only a valid tutorial index.
            	if(sheet.lastTutorial >= 0 && sheet.lastTutorial < numtuts)
                {
                    sheet.performGuide(sheet.lastTutorial);
                }
            }
          }).setNegativeButton("Quit Tutorial", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
          		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
              }
          });
        
        dialogWatchAgain = builderWatchAgain.create();
        dialogWatchAgain.setOnCancelListener(tutCancelListener);
    }

	/**
	 * Exceptions from showing the dialog are swallowed.
	 */
	private void showNextTutPrompt() {
		try{
			dialogNextTut.show();
		} catch (Exception e){
		}	
	}
	
	private void zcreateNextTutPrompt() {
        
        builderNextTut = new AlertDialog.Builder(this);
        
        builderNextTut.setMessage("What would you like to do now?");

        builderNextTut.setPositiveButton("Watch Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if(sheet.lastTutorial >= 0 && sheet.lastTutorial < numtuts)
                {
                    sheet.performGuide(sheet.lastTutorial);
                }
            }
          });
        builderNextTut.setNeutralButton("See Next", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// After the last tutorial, 9, See Next goes to the final prompt instead.
            	if(sheet.lastTutorial < 9)
                {
                    showTutorialPrompt(sheet.lastTutorial + 1);
                }
            	else
            	{
                	showFinalTutorialPrompt();
                }
            }
          }).setNegativeButton("Quit Tutorial", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
        		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
              }
          });
        
        dialogNextTut = builderNextTut.create();
        dialogNextTut.setOnCancelListener(tutCancelListener);
	}

	/**
	 * Ends a full run and clears showTutorial, so onResume no longer reopens a tutorial prompt.
	 */
	private void showFinalTutorialPrompt() {
		showingAllTutorials = false;
		sheet.showTutorial = -1;
		dialogFinTut.show();
	}
	
	private void zcreateFinalTutorialPrompt() {
		builderFinTut = new AlertDialog.Builder(this);
		builderFinTut.setTitle(resString(R.string.finalTitle));
		builderFinTut.setMessage( resString(R.string.finalMess) ).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    dialog.cancel();
            }
        });
		dialogFinTut = builderFinTut.create();
		dialogFinTut.setOnCancelListener(tutCancelListener);
	}
	
	/**
	 * Builds one prompt per tutorial. Show Demo runs that tutorial's guide, and Skip Demo moves on
	 * during a full run or else releases the orientation.
	 */
	private void zcreateTutorialPrompts() {
		for(int i=0; i<numtuts; i++)
		{
            // Copies of the loop index for the listeners, which run long after the loop has
            // finished.
            final int nextTutorial = i + 1;
            final int thisTut = i;
			
			builderTutorials[i] = new AlertDialog.Builder(this);
			builderTutorials[i].setTitle(tutTitles[i]);
			builderTutorials[i].setMessage( tutMesses[i] );
			builderTutorials[i].setPositiveButton("Show Demo", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    		    	sheet.performGuide(thisTut);
		    	}
		    }).setNegativeButton("Skip Demo", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	if(showingAllTutorials)
		        	{
		        		showTutorialPrompt( nextTutorial );
		        	}
		        	else{
		        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		        	}
		        }
		    });
			dialogTutorials[i] = builderTutorials[i].create();
			dialogTutorials[i].setOnCancelListener(tutCancelListener);			
		}
	}

	/**
	 * Records the index as last tutorial, locks landscape and shows its prompt; an index past the
	 * end shows the final prompt instead. showTutorial lets onResume reopen the prompt after a
	 * rebuild.
	 */
	private void showTutorialPrompt(int nextTutorial) {
		sheet.lastTutorial = nextTutorial;

		if( nextTutorial < numtuts)
		{
			sheet.showTutorial = nextTutorial;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			dialogTutorials[nextTutorial].show();
		}
		else
		{
			showFinalTutorialPrompt();
		}
	}
	
	/**
	 * 0 selects the wheel and 1 the num pad; any other value only updates inputChoice.
	 */
	public void setInputMode(int m){
		inputChoice = m;
		if(inputChoice == 0)
		{
			sheet.numSel.marbMode = false;
		}
		else if (inputChoice == 1)
		{
			sheet.numSel.marbMode = true;
		}
	}

	/**
	 * The dialog is rebuilt each time so its checked item matches the current choice.
	 */
	private void showInputModeDialog(){
		zcreateInputModeDialog();
		inputModeDialog.show();
	}

	private void zcreateInputModeDialog() {
		final int oldInputChoice = inputChoice;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose note input method");
		// Each pick is applied and saved at once, before OK is pressed.
		builder.setSingleChoiceItems(inputNames, inputChoice, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int item) {
	               inputChoice = item;
	               setInputMode(inputChoice);
	               setInputModePref();
	           }
	       })
	       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               dialog.cancel();
	           }
	       })
	       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   // Cancel puts inputChoice back to the value captured when the dialog was built.
	        	   inputChoice = oldInputChoice;
	        	   dialog.cancel();
	           }
	       });
		inputModeDialog = builder.create();
	}

	
	/**
	 * Built once; the field is clamped to 0..12 after each key, and OK applies it with an undo
	 * record.
	 */
	private void zcreateBendRangePrompt() {
		bendRangeBuilder = new AlertDialog.Builder(this);
		llBendRange = new LinearLayout(this);
		TextView plusMinTV = new TextView(this);
		plusMinTV.setText("+/-");
		TextView semitoneTV = new TextView(this);
		semitoneTV.setText("semitones");
		etBendRange = new EditText(this);
		etBendRange.setFilters(new InputFilter[] { 
				new InputFilter() { 
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
						if(isNumericOrMinus(source.toString()) || source.length() == 0){
							return null;

						}else{
							return dest.subSequence(dstart, dend);
						}
					}

				} });
		etBendRange.setOnKeyListener(new View.OnKeyListener() { 
			public boolean onKey(View v, int keyCode, KeyEvent event) { 
				try
				{
					// The clamped value is kept in the sheet's tempHBR while typing; OK parses the
					// field text again.
					sheet.tempHBR = Integer.parseInt(etBendRange.getText().toString());
				}catch(Exception e)
				{
					sheet.tempHBR = 0;
				}

				if(sheet.tempHBR > 12)
				{
					sheet.tempHBR = 12;
					etBendRange.setText(Integer.toString(sheet.tempHBR));
				}
				else if(sheet.tempHBR < 0)
				{
					sheet.tempHBR = 0;
					etBendRange.setText(Integer.toString(sheet.tempHBR));
				}
				return false; 
			} 
		});
		llBendRange.setOrientation(LinearLayout.HORIZONTAL);
		llBendRange.addView(plusMinTV);
		llBendRange.addView(etBendRange);
		llBendRange.addView(semitoneTV);

		bendRangeBuilder.setView(llBendRange);
		bendRangeBuilder.setTitle("Set Bend Range [0 to 12]");
		bendRangeBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				try{
					setBendRange(Integer.parseInt(etBendRange.getText().toString()), sheet.undoStack);
				}catch(NumberFormatException e){
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel
			}
		});
		bendRangeDialog = bendRangeBuilder.create();
	}

	private void zcreateTrackNamePrompt() {
		// Prompt dialogs are shown with their current text; OK handlers parse or read that text
		// and ignore a bad number unless noted.
		trackNameBAD = new BunniesAlertDialog(this, resString(R.string.setTrackName));    	
		trackNameBAD.setListeners(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					setTrackName(trackNameBAD.et.getText().toString());
				}catch(NumberFormatException e){                    	    	
				}                                                                               
			}                           
		},                      
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel

			}
		});
	}

	private void zcreateRemMeasuresPrompt() {
		remMeasuresBAD = new BunniesAlertDialog(this, resString(R.string.remMeasures));    	
		remMeasuresBAD.setListeners(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					remTicksAtEnd(Integer.parseInt(remMeasuresBAD.et.getText().toString()));
				}catch(NumberFormatException e){                    	    	
				}                                                                               
			}                           
		},                      
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel

			}
		});
	}

	private void zcreateAddMeasuresPrompt() {
		addMeasuresBAD = new BunniesAlertDialog(this, resString(R.string.addMeasures));    	
		addMeasuresBAD.setListeners(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					addTicksAtEnd(Integer.parseInt(addMeasuresBAD.et.getText().toString()));
				}catch(NumberFormatException e){                    	    	
				}                                                                               
			}                           
		},                      
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel

			}
		});
	}

	private void zcreateRedrawMeasuresPrompt() {
		redrawMeasuresBAD = new BunniesAlertDialog(this, "Qtr. Beats per Measure:");    	
		redrawMeasuresBAD.setListeners(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					sheet.redrawMeasuresFromTick(sheet.posMarker.tick, Integer.parseInt(redrawMeasuresBAD.et.getText().toString()), sheet.undoStack);
				}catch(NumberFormatException e){                    	    	
				}                                                                               
			}                           
		},                      
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel

			}
		});
	}

	private void zcreateRemoveQtrBeatsPrompt() {
		removeQtrBeatsBAD = new BunniesAlertDialog(this, resString(R.string.removeQtr));
		// The quarter beat prompts start at 16, and a bad number shows a toast.
		removeQtrBeatsBAD.et.setText("16");
		removeQtrBeatsBAD.setListeners(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					removeQtrBeats(Integer.parseInt(removeQtrBeatsBAD.et.getText().toString()));
				}catch(NumberFormatException e){
					showSimpleToast("Please enter a valid number");
				}                                                                               
			}                           
		},                      
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel

			}
		});
	}

	private void zcreateInsertQtrBeatsPrompt() {
		insertQtrBeatsBAD = new BunniesAlertDialog(this, resString(R.string.insertQtr));
		insertQtrBeatsBAD.et.setText("16");
		insertQtrBeatsBAD.setListeners(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					insertQtrBeats(Integer.parseInt(insertQtrBeatsBAD.et.getText().toString()));
				}catch(NumberFormatException e){                    	    	
					showSimpleToast("Please enter a valid number");
				}
			}                           
		},                      
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel
			}
		});
	}

	private void zcreateTempoPrompt() {

		tempoBAD = new BunniesAlertDialog(this, resString(R.string.setTempo));    	
		tempoBAD.setListeners(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					setTempo(Integer.parseInt(tempoBAD.et.getText().toString()), sheet.undoStack);
				}catch(NumberFormatException e){                    	    	
				}                                                                               
			}                           
		},                      
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel
			}
		});
	}	

	/**
	 * Looks up a string resource by id.
	 */
	public String resString(int res)
	{
		return this.getResources().getString(res);
	}

	public String[] resStringArray(int res)
	{
		return this.getResources().getStringArray(res);

	}

	/**
	 * True when every character is a digit or '-', in any position; an empty string is true too.
	 */
	private boolean isNumericOrMinus(String s){  
		char[] chars = s.toCharArray(); 
		for(int x = 0; x < chars.length; x++){
			char c = chars[x];
			if( ((c < '0') || (c > '9')) && (c != '-' )) return false; // not valid
		}
		return true;
	}

	/**
	 * Posts the alert to the UI thread so it can be raised from any thread, such as while loading.
	 */
	public void showSimpleAlert(final String alertText){
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Tabby.this);
				builder.setMessage(alertText)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog adialog = builder.create();
				adialog.show();
			}
		});
	}

	/**
	 * Must be called on the UI thread; unlike showSimpleAlert it is not posted.
	 */
	public void showSimpleToast(String toastText)
	{
		Toast.makeText(Tabby.this, toastText, Toast.LENGTH_SHORT).show();   
	}

	/**
	 * Every touch goes to the sheet and none to child views. While a guide is playing, user
	 * touches only recolor the guide's hand on press.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(sheet.guide.performing)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				sheet.guide.setHandColorRandom(true);
			}
		}
		else
		{
			sheet.touch(event.getX(), event.getY(), event.getAction());
		}
		return true;
    }

	/**
	 * Any key but volume first tries to cancel a running guide and is consumed when it did. Back
	 * then leaves hotkey edit mode, leaves track edit mode or stops playback, in that order;
	 * otherwise the default handling runs.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean canceled = false;
		if((event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN) && 
				(event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) &&
				(sheet.guide.cancelPerformance()))
		{
			canceled = true;
		}
		else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if(sheet.controls.editMode)
				{
					sheet.controls.setEditMode(false);
					return true;
				}
				else if (sheet.getEditTracksMode())
				{
					sheet.leaveEditTracksMode(sheet.undoStack);
					return true;
				}
				else if (sheet.playing.get())
				{
					sheet.stop(true);
					return true;
				}
			}
		}
		if(!canceled)
		{
			return super.dispatchKeyEvent(event);
		}
		else
		{
			return true;
		}
    }

}
