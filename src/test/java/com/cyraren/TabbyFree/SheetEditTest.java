/*
 * Edits the first track's notes through touches, the wheel, the num pad, the menus and the
 * hotkeys, then checks cells with note(string, tick) and the undo stack's depth. A cell value of
 * −2 is empty and −1 is a rest, and the wheel steps through frets from there. Touches are aimed at
 * cells with EditorTestBase's cellX and cellY. Several helpers call advanceState by hand so the
 * editor's per-frame work runs without its loop thread.
 */
package com.cyraren.TabbyFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SheetEditTest extends EditorTestBase {
	/**
	 * Short names for the three touch actions.
	 */
	final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;

	/**
	 * Reads track 0 only, which every test here edits.
	 */
	int note(int string, int tick) {
		return sheet.tracks.get(0).getNote(string, tick);
	}

	/** Drags the wheel at the marker by rows string heights (up is positive) and lets go slowly. */
	void spinWheel(int rows) throws InterruptedException {
		// A frame is drawn first so the wheel has its bounds.
		frame();
		// The target lies rows·stringH above the marker, so a negative rows drags down.
		float x = cellX(sheet.posMarker.tick), y = cellY(sheet.posMarker.stringNum), to = y - rows * sheet.stringH;
		touch(DOWN, x, y);
		touch(MOVE, x, to);
		Thread.sleep(60);
		// A second move at the same point after the pause, so the last movement before release is
		// still.
		touch(MOVE, x, to);
		touch(UP, x, to);
		// Five frames let the wheel settle and write its value.
		for (int i = 0; i < 5; i++) sheet.advanceState();
		idle();
	}

	@Test
	public void aTouchOnACellPlacesTheMarker() throws Exception {
		tapCell(5, 2);
		assertTrue(sheet.posMarker.show);
		assertEquals(5, sheet.posMarker.tick);
		assertEquals(2, sheet.posMarker.stringNum);
		tapCell(12, 4);
		assertEquals(12, sheet.posMarker.tick);
		assertEquals(4, sheet.posMarker.stringNum);
	}

	@Test
	public void theWheelSetsTheFretRestOrNothingAtTheMarker() throws Exception {
		tapCell(5, 2);
		// An empty cell is −2, so seven rows up give −2+7=5, one undo step.
		spinWheel(7);
		assertEquals(5, note(2, 5));
		assertEquals(1, undoSteps());
		// Six down gives 5−6=−1, a rest; one more gives −2, empty again.
		spinWheel(-6);
		assertEquals(-1, note(2, 5));
		spinWheel(-1);
		assertEquals(-2, note(2, 5));
		// Each spin is its own undo step.
		assertEquals(3, undoSteps());
	}

	/** A plain tap on the marker, down and up with no move, then the wheel's frames. */
	void tapMarker() {
		frame();
		float x = cellX(sheet.posMarker.tick), y = cellY(sheet.posMarker.stringNum);
		touch(DOWN, x, y);
		touch(UP, x, y);
		// Forty frames so whatever the tap opened plays out before the note is read.
		for (int i = 0; i < 40; i++) sheet.advanceState();
		idle();
	}

	@Test
	public void aPlainTapOnTheMarkerKeepsItsNote() throws Exception {
		sheet.tracks.get(0).addNote(3, 7, 5);
		sheet.tracks.get(0).addNote(3, 12, 9);
		tapCell(7, 3);
		tapMarker();
		// The plain tap leaves fret 5 as it was.
		assertEquals(5, note(3, 7));
		spinWheel(-4);
		// Four rows down from 5 gives 1.
		assertEquals(1, note(3, 7));
		tapCell(12, 3);
		tapMarker();
		assertEquals(9, note(3, 12));
	}

	/** Presses a num pad button: 0..8 are digits 1..9, 9 is 0, 10 x, 11 _, 12 b, 13 e (landscape: 4x3, then b and e). */
	void pad(int button) {
		MarbBoard pad = sheet.numSel.marbBoard;
		int b = (int) pad.buttonBorder;
		// Landscape layout: five equal columns across and three rows down after the borders are
		// taken off.
		int w = (int) ((sheet.screenW - pad.borderHorizontalSum) / 5), h = (int) ((sheet.screenH - pad.borderVerticalSum) / 3);
		// Digits and x, _ sit four to a row; b and e share the fifth column; button 6, for one, is
		// column 6%4=2.
		int col = button < 12 ? button % 4 : 4;
		// Button 6 is row 6/4=1; b and e split the height in two, so e's top is one half-height
		// plus a border down.
		int top = button < 12 ? button / 4 * (h + b) : (button - 12) * ((int) ((sheet.screenH - 5 * pad.buttonBorder) / 2) + b);
		// Five pixels in from the button's top-left corner, past the outer double border.
		float x = 2 * b + col * (w + b) + 5, y = 2 * b + top + 5;
		touch(DOWN, x, y);
		touch(UP, x, y);
	}

	void openPad() {
		// Needs the frame's bounds; a tap on the marker in pad mode opens the pad.
		frame();
		float x = cellX(sheet.posMarker.tick), y = cellY(sheet.posMarker.stringNum);
		touch(DOWN, x, y);
		touch(UP, x, y);
		assertTrue(sheet.numSel.marbBoard.show);
	}

	@Test
	public void theNumPadEntersNotesAndItsModeIsKeptForTheNextStart() throws Exception {
		menu("Tab", "Select Input Mode");
		// Item 1 of the input-mode list turns pad mode on.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertTrue(sheet.numSel.marbMode);
		sheet.tracks.get(0).addNote(3, 6, 3);
		tapCell(6, 3);

		openPad();
		pad(0);
		pad(1);
		// Digits 1 then 2 make fret 12.
		assertEquals(12, note(3, 6));
		pad(13);
		assertFalse(sheet.numSel.marbBoard.show);
		// e closes the pad, and the whole entry is one undo step.
		assertEquals(1, undoSteps());

		openPad();
		pad(10);
		// x writes a rest.
		assertEquals(-1, note(3, 6));
		pad(12);
		// b brings back the fret the pad opened on, and no step is added.
		assertEquals(12, note(3, 6));
		assertEquals(1, undoSteps());

		openPad();
		pad(11);
		pad(13);
		// _ then e empties the cell, a second undo step.
		assertEquals(-2, note(3, 6));
		assertEquals(2, undoSteps());

		Cursor c = sheet.myDB.rawQuery("SELECT val FROM pref WHERE fieldName = ?", new String[] {"INPUT_MODE"});
		assertTrue(c.moveToFirst());
		// The mode is stored in the pref table as 1.
		assertEquals(1, c.getInt(0));
		c.close();
		controller.pause().stop().destroy();
		// A new editor, built after the first is torn down, reads the stored mode back.
		Tabby next = Robolectric.buildActivity(Tabby.class, new Intent("com.cyraren.TabbyFree.Tabby")).setup().get();
		assertTrue(next.sheet.numSel.marbMode);
	}

	@Test
	public void undoAndRedoHotkeysAnswerWithToastsAndANewEditDropsRedo() throws Exception {
		tapCell(4, 1);
		spinWheel(7);
		spinWheel(1);
		// −2+7=5, then +1=6, two undo steps.
		assertEquals(6, note(1, 4));
		undo();
		// The toast names the command undone.
		assertEquals("undid add note", ShadowToast.getTextOfLatestToast());
		assertEquals(5, note(1, 4));
		tapHotkey(sheet.controls.redoL, sheet.controls.tLabels);
		assertEquals("redid add note", ShadowToast.getTextOfLatestToast());
		assertEquals(6, note(1, 4));
		undo();
		undo();
		// Two more undos go back to the empty cell.
		assertEquals(-2, note(1, 4));
		undo();
		// An empty stack answers with a toast and changes nothing.
		assertEquals("nothing to undo", ShadowToast.getTextOfLatestToast());

		tapHotkey(sheet.controls.redoL, sheet.controls.tLabels);
		assertEquals(5, note(1, 4));
		// Redo brought back 5; a new spin gives 5+2=7 and drops what was left to redo.
		spinWheel(2);
		tapHotkey(sheet.controls.redoL, sheet.controls.tLabels);
		assertEquals("nothing to redo", ShadowToast.getTextOfLatestToast());
		assertEquals(7, note(1, 4));
	}

	/** Two notes inside ticks 3..5 of strings 1..2, one beside them, and that block selected. */
	void selectNotes() throws InterruptedException {
		Track t = sheet.tracks.get(0);
		t.addNote(1, 3, 1);
		t.addNote(2, 4, 2);
		t.addNote(0, 4, 9);
		select(3, 1, 5, 2);
	}

	@Test
	public void holdAndDragSelectsThenCopyAndPasteAtTheMarker() throws Exception {
		selectNotes();
		assertTrue(sheet.selector.show);
		assertEquals(3, sheet.selector.startTick);
		assertEquals(5, sheet.selector.endTick);
		assertEquals(1, sheet.selector.startString);
		assertEquals(2, sheet.selector.endString);

		// Copy takes the two notes inside the block; the fret 9 on string 0 lies outside it.
		menu("Copy");
		// The first tap off the selection only hides it; the second places the marker.
		tapCell(10, 4);
		assertFalse(sheet.selector.show);
		tapCell(10, 4);
		assertEquals(10, sheet.posMarker.tick);
		// Pasted at the marker, the notes keep their strings and shift so the block starts at tick
		// 10, as one undo step.
		menu("Edit", "Paste");
		assertEquals(1, note(1, 10));
		assertEquals(2, note(2, 11));
		// The note beside the block was not copied.
		assertEquals(-2, note(0, 11));
		assertEquals(1, undoSteps());
		// One undo removes the whole paste.
		undo();
		assertEquals(-2, note(1, 10));
		assertEquals(-2, note(2, 11));

		// into a smaller selection away from string 0 and tick 0, only what fits is pasted
		select(12, 3, 13, 3);
		menu("Paste");
		assertEquals(1, note(3, 12));
		// The note that would land on string 4 falls outside the one-string target and is left
		// out.
		assertEquals(-2, note(4, 13));
	}

	@Test
	public void cutAndClearSelRemoveTheSelectedNotes() throws Exception {
		selectNotes();
		menu("Cut");
		assertEquals(-2, note(1, 3));
		assertEquals(-2, note(2, 4));
		assertEquals(9, note(0, 4));
		// Cut empties both cells, keeps the 9 outside, and holds the two notes.
		assertEquals(2, sheet.clipboard.relNotes.size());

		// Pasted back into the still-shown selection.
		menu("Paste");
		assertEquals(1, note(1, 3));
		menu("Clear Sel.");
		assertEquals(-2, note(1, 3));
		assertEquals(-2, note(2, 4));
		// Cut, paste and clear are one step each, and the undo below reverses only the clear.
		assertEquals(3, undoSteps());
		undo();
		assertEquals(1, note(1, 3));
		assertEquals(2, note(2, 4));
	}

	@Test
	public void insertSilencePutsRestsOnEveryStringAtTheMarker() throws Exception {
		sheet.tracks.get(0).addNote(0, 4, 9);
		tapCell(4, 2);
		menu("Edit", "Insert Silence");
		// Rests on all six strings at tick 4, replacing the 9 on string 0.
		for (int s = 0; s < 6; s++) assertEquals(-1, note(s, 4));
		assertEquals(1, undoSteps());
		undo();
		assertEquals(9, note(0, 4));
		// Undo brings back the 9 and leaves string 2 empty.
		assertEquals(-2, note(2, 4));
	}

	@Test
	public void clearFxHereRemovesEffectsInTheirRange() throws Exception {
		menu("Track", "Add Track");
		Track t0 = sheet.tracks.get(0), t1 = sheet.tracks.get(1);
		sheet.addTempoChange(30, 90, null);
		t0.addVolumeChange(30, 100, null, -1);
		t1.addPanChange(31, 10, null, -1);
		t0.addModChange(36, 5, null, -1);
		// Puts the track slider at its first position before the marker is placed.
		sheet.udSlider.moveToPos(0);
		tapCell(5, 0);
		// Tick 5 spans MIDI ticks 5×6=30 to 35, so tempo, volume and track 1's pan at 30 and 31
		// go, and the mod change at 36 stays.
		menu("Tab", "Clear All FX Here");
		assertTrue(sheet.tempoChanges.isEmpty());
		assertTrue(t0.volumeChanges.isEmpty());
		assertTrue(t1.panChanges.isEmpty());
		assertEquals(1, t0.modChanges.size());
		undo();
		// One undo brings them all back.
		assertEquals(1, sheet.tempoChanges.size());
		assertEquals(1, t1.panChanges.size());

		// String volume changes at MIDI tick 36 on strings 1 and 4.
		t0.strings[1].addVolChange(36, -5, null, 0, 1);
		t0.strings[4].addVolChange(36, -5, null, 0, 4);
		// Ticks 5–6 span MIDI 30–41 and strings 0–2, so the mod at 36 and string 1's change are
		// inside and string 4's is not.
		select(5, 0, 6, 2);
		menu("FX", "Clear Track FX Here");
		assertTrue(t0.volumeChanges.isEmpty());
		assertTrue(t0.modChanges.isEmpty());
		assertTrue(t0.strings[1].volumeChanges.isEmpty());
		assertEquals(1, t0.strings[4].volumeChanges.size());
		assertEquals(1, t1.panChanges.size());
		// Only track 0's effects in that span go; track 1's pan and the tempo stay.
		assertEquals(1, sheet.tempoChanges.size());
	}

	@Test
	public void swellsFillTheSelectionEachAsOneStep() throws Exception {
		Track t = sheet.tracks.get(0);
		select(4, 1, 5, 2);
		// Ticks 4–5 span MIDI 24–35, one change per MIDI tick, so twelve, the first at 24.
		swell("Track Volume Swell", "0", "200");
		assertEquals(12, t.volumeChanges.size());
		assertEquals(24, t.volumeChanges.get(0).realTick);
		assertEquals(0, t.volumeChanges.get(0).val);
		// 200 is held to 127.
		assertEquals(127, t.volumeChanges.get(11).val);
		swell("String Volume Swell", "-10", "10");
		// The string swell covers only the selected strings 1 and 2.
		assertEquals(12, t.strings[1].volumeChanges.size());
		assertEquals(10, t.strings[2].volumeChanges.get(11).val);
		assertTrue(t.strings[0].volumeChanges.isEmpty());
		swell("Track Pan Swell", "-64", "63");
		assertEquals(63, t.panChanges.get(11).val);
		swell("Track Bend Swell", "-100", "100");
		// −100..100 becomes −2000..2000, twenty per unit.
		assertEquals(-2000, t.bendChanges.get(0).val);
		assertEquals(2000, t.bendChanges.get(11).val);
		// Each swell is one undo step.
		assertEquals(4, undoSteps());

		for (int i = 0; i < 4; i++) undo();
		assertTrue(t.volumeChanges.isEmpty() && t.bendChanges.isEmpty() && t.panChanges.isEmpty());
		assertTrue(t.strings[1].volumeChanges.isEmpty() && t.strings[2].volumeChanges.isEmpty());
	}

	@Test
	public void theSlidersAndADoubleTapDragScroll() throws Exception {
		android.graphics.RectF lr = sheet.lrSlider.rect;
		float y = lr.centerY();
		float start = lr.left + 5, end = start + sheet.lrSlider.trackL / 2;
		touch(DOWN, start, y);
		for (float x = start; x <= end; x += 5) touch(MOVE, x, y);
		touch(UP, end, y);
		// Dragging half the slider's track in 5-pixel moves lands leftPos near 40.
		assertEquals(40f, sheet.leftPos, 0.5f);

		tapCell(50, 3);
		float x = cellX(50);
		// With no pause after tapCell this touch counts as a second tap, and dragging three cells
		// left scrolls 40→43.
		touch(DOWN, x, cellY(3));
		touch(MOVE, x - 3 * sheet.tickW, cellY(3));
		touch(UP, x - 3 * sheet.tickW, cellY(3));
		assertEquals(43f, sheet.leftPos, 0.5f);

		menu("Track", "Add Track");
		menu("Track", "Add Track");
		// Each Add Track selects the new track, so the last is 2.
		assertEquals(2, sheet.selTrack.get());
		android.graphics.Rect ud = sheet.udSlider.rect;
		float ux = ud.exactCenterX();
		// Dragged to the screen's top and let go still, the slider stops on track 0.
		touch(DOWN, ux, ud.top + 5);
		touch(MOVE, ux, 0);
		Thread.sleep(60);
		touch(MOVE, ux, 0);
		touch(UP, ux, 0);
		for (int i = 0; i < 5; i++) sheet.advanceState();
		assertEquals(0, sheet.selTrack.get());

		// a quick flick down spins on to the last track
		float trackL = sheet.udSlider.trackL;
		// A tenth of the track, then half of it within 10 ms, is fast enough to leave the slider
		// spinning.
		touch(DOWN, ux, ud.top + 5);
		touch(MOVE, ux, ud.top + 5 + 0.1f * trackL);
		Thread.sleep(10);
		touch(MOVE, ux, ud.top + 5 + 0.5f * trackL);
		touch(UP, ux, ud.top + 5 + 0.5f * trackL);
		assertTrue(sheet.udSlider.spinning);
		for (int i = 0; i < 5; i++) sheet.advanceState();
		assertEquals(2, sheet.selTrack.get());
	}
}
