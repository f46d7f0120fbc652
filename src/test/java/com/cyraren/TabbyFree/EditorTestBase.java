package com.cyraren.TabbyFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** Opens the editor as Splash does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EditorTestBase {
	ActivityController<Tabby> controller;
	Tabby tabby;
	Sheet sheet;

	/** The app's tabby folder; its path is fixed when Tabby is first loaded, so each test empties it. */
	static File tabbyDir() {
		return new File(Tabby.tempFileName).getParentFile().getParentFile();
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}

	@Before
	public void openEditor() {
		delete(tabbyDir());
		Launch.acceptMedia();
		controller = Robolectric.buildActivity(Tabby.class, new Intent("com.cyraren.TabbyFree.Tabby")).setup();
		tabby = controller.get();
		sheet = tabby.sheet;
		tabby.dialogFirstTime.dismiss();
	}

	/** Picks an editor menu entry by its titles, as the menu shows them: menu("File", "Save Midi"). */
	void menu(String... titles) {
		pick(tabby, titles);
	}

	void pick(Activity screen, String... titles) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		MenuItem item = null;
		for (String title : titles) {
			item = menu.findMenuItem(title);
			if (item.hasSubMenu()) menu = (RoboMenu) item.getSubMenu();
		}
		screen.onOptionsItemSelected(item);
		idle();
	}

	Intent started;

	/** Builds the screen the editor has just started for a result, as the system would. */
	<T extends Activity> T startedScreen(Class<T> cls) {
		started = shadowOf(tabby).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/** Hands a finished screen's result back to the editor. */
	void returnResult(Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(tabby).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** Selects what a field holds and types over it key by key, as a keyboard does. */
	static void type(EditText field, String text) {
		field.selectAll();
		for (char c : text.toCharArray()) {
			int code = c == '-' ? KeyEvent.KEYCODE_MINUS : KeyEvent.KEYCODE_0 + (c - '0');
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	int undoSteps() {
		return ((List<?>) sheet.undoStack).size();
	}

	/** Types into a prompt the editor shows and presses its OK. */
	void answer(BunniesAlertDialog prompt, String text) {
		assertTrue(prompt.dialog.isShowing());
		prompt.et.setText(text);
		prompt.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A guide posts its clean-up to the main thread just after it stops; waits for the prompt that ends it. */
	void awaitPrompt(AlertDialog prompt) throws InterruptedException {
		for (int i = 0; i < 500 && !prompt.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(prompt.isShowing());
	}

	void touch(int action, float x, float y) {
		long t = System.currentTimeMillis();
		tabby.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	float cellX(int tick) {
		return (tick - sheet.leftPos + 0.5f) * sheet.tickW;
	}

	float cellY(int string) {
		return sheet.masterOffset + (string + sheet.tstrOff - sheet.topPos + 0.5f) * sheet.stringH;
	}

	/** A tap on a cell, after a pause long enough not to count as a double tap. */
	void tapCell(int tick, int string) throws InterruptedException {
		Thread.sleep(sheet.handGrabTime + 20);
		touch(MotionEvent.ACTION_DOWN, cellX(tick), cellY(string));
		touch(MotionEvent.ACTION_UP, cellX(tick), cellY(string));
		idle();
	}

	/** Makes a swell of the given kind over the selection from the FX menu's dialog. */
	void swell(String kind, String from, String to) {
		menu("FX", kind);
		assertEquals(kind, shadowOf(tabby.dialogVSwell).getTitle().toString());
		type(tabby.etVSwellFrom, from);
		type(tabby.etVSwellTo, to);
		tabby.dialogVSwell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The undo hotkey. */
	void undo() {
		tapHotkey(sheet.controls.undoL, sheet.controls.tLabels);
	}

	/** Holds a cell until select mode starts, then drags to another cell to grow the selection. */
	void select(int fromTick, int fromString, int toTick, int toString) throws InterruptedException {
		Thread.sleep(sheet.handGrabTime + 20);
		touch(MotionEvent.ACTION_DOWN, cellX(fromTick), cellY(fromString));
		Thread.sleep(sheet.selectModeThresh + 50);
		sheet.advanceState();
		touch(MotionEvent.ACTION_MOVE, cellX(toTick), cellY(toString));
		touch(MotionEvent.ACTION_UP, cellX(toTick), cellY(toString));
		idle();
	}

	/** Taps a hotkey label near its left end, which shows even when the label runs off the screen. */
	void tapHotkey(Controls.Label label, Controls.LArrayList row) {
		float x = label.x + 10 - row.loff;
		float y = (label.y + label.B) / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Draws one frame, as the loop thread does; the wheel and sliders take their bounds from it. */
	void frame() {
		Bitmap b = Bitmap.createBitmap(Tabby.panelWi, Tabby.panelHi, Bitmap.Config.ARGB_8888);
		tabby.p.onDraw(new Canvas(b));
	}

	/** A MIDI file's channel messages as "command channel data1 data2 @tick", tempos as "tempo bpm @tick". */
	static List<String> midiEvents(File f) throws Exception {
		List<String> out = new ArrayList<String>();
		for (Track t : MidiSystem.getSequence(f).getTracks()) {
			for (int i = 0; i < t.size(); i++) {
				MidiEvent e = t.get(i);
				if (e.getMessage() instanceof ShortMessage) {
					ShortMessage m = (ShortMessage) e.getMessage();
					out.add(m.getCommand() + " " + m.getChannel() + " " + m.getData1() + " " + m.getData2() + " @" + e.getTick());
				} else if (((MetaMessage) e.getMessage()).getType() == 0x51) {
					byte[] d = ((MetaMessage) e.getMessage()).getData();
					out.add("tempo " + 60000000 / (((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF)) + " @" + e.getTick());
				}
			}
		}
		return out;
	}

	/** The note-ons of a MIDI file as "note @tick". */
	static List<String> notesOn(File f) throws Exception {
		List<String> out = new ArrayList<String>();
		for (String e : midiEvents(f)) {
			String[] p = e.split(" ");
			if (p[0].equals("144")) out.add(p[2] + " " + p[4]);
		}
		return out;
	}
}
