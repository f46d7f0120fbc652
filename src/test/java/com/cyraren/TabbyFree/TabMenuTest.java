/*
 * Tests the Tab menu and the hotkey editor by driving menus and dialog answers through the
 * EditorTestBase helpers and checking the shared sheet after each step. Most tests undo their
 * edits one step at a time, in reverse order, to show each menu command pushes its own undo step.
 * The last test also reads the stored hotkey layout from the database, then builds a second
 * activity to show the layout is loaded again.
 */
package com.cyraren.TabbyFree;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TabMenuTest extends EditorTestBase {

	/**
	 * Reads back the value stored at a string and sheet tick of one track; addNote takes its
	 * arguments in the same string, tick, value order, as note(0, 1, 6) reading 3 after addNote(1,
	 * 6, 3) shows.
	 */
	int note(int track, int string, int tick) {
		return sheet.tracks.get(track).getNote(string, tick);
	}

	@Test
	public void setTempoKeepsWithinItsRangeAndIsUndoable() {
		menu("Tab", "Set Tempo");
		assertEquals("120", tabby.tempoBAD.et.getText().toString());
		// 20 is below the allowed range, so the tempo is raised to 30; 900 further down is cut to
		// 500.
		answer(tabby.tempoBAD, "20");
		assertEquals(30, sheet.tempo);
		assertEquals("tempo 30", sheet.controls.tempoL.text);
		// the tempo's row is laid out again for its narrower label
		Controls.Label tempoL = sheet.controls.tempoL;
		// The next label in the row starts one half tick width after the tempo label's right edge.
		assertEquals(tempoL.x + tempoL.bmp.getWidth() + (int) sheet.tickW / 2, sheet.controls.uLabels.get(1).x);
		menu("Tab", "Set Tempo");
		answer(tabby.tempoBAD, "900");
		assertEquals(500, sheet.tempo);
		// The two tempo changes undo separately, first to 30 and then to the starting 120.
		undo();
		assertEquals(30, sheet.tempo);
		undo();
		assertEquals(120, sheet.tempo);
	}

	@Test
	public void insertAndRemoveQtrBeatsInTheTrackAndInTheTab() throws Exception {
		menu("Track", "Add Track");
		sheet.tracks.get(0).addNote(1, 6, 3);
		sheet.tracks.get(0).addNote(2, 9, 4);
		sheet.tracks.get(1).addNote(1, 6, 5);
		sheet.udSlider.moveToPos(0);
		// Puts the marker in column 5 of the top track, where Insert and Remove start.
		tapCell(5, 0);

		menu("Track", "Insert Qtr. Beats");
		answer(tabby.insertQtrBeatsBAD, "4");
		// Insert from the Track menu shifts only the current track: track 0's note moves by 4
		// ticks, from 6 to 10, while track 1's note stays at tick 6.
		assertEquals(3, note(0, 1, 10));
		assertEquals(5, note(1, 1, 6));
		undo();
		assertEquals(3, note(0, 1, 6));

		menu("Track", "Remove Qtr. Beats");
		answer(tabby.removeQtrBeatsBAD, "2");
		// Removing 2 beats deletes the note at tick 6 and pulls the later note from tick 9 back to
		// 7.
		assertEquals(-2, note(0, 1, 6));
		assertEquals(4, note(0, 2, 7));
		undo();
		assertEquals(3, note(0, 1, 6));
		assertEquals(4, note(0, 2, 9));

		menu("Tab", "Insert Qtr. Beats");
		answer(tabby.insertQtrBeatsBAD, "3");
		// The Tab menu shifts every track, so notes in both tracks move by 3 ticks.
		assertEquals(3, note(0, 1, 9));
		assertEquals(5, note(1, 1, 9));
		undo();
		assertEquals(5, note(1, 1, 6));

		menu("Tab", "Remove Qtr. Beats");
		answer(tabby.removeQtrBeatsBAD, "3");
		assertEquals(4, note(0, 2, 6));
		// Removing 3 beats over all tracks deletes track 1's note at tick 6 and moves track 0's
		// note from 9 to 6.
		assertEquals(-2, note(1, 1, 6));
		undo();
		assertEquals(5, note(1, 1, 6));
		assertEquals(4, note(0, 2, 9));
	}

	@Test
	public void qtrBeatsAtTheEndAreAddedAndRemovedWithinLimits() {
		menu("Tab", "Add Qtr. Beats At End");
		answer(tabby.addMeasuresBAD, "20");
		// One quarter beat is one tick here: 20 beats take the sheet from 100 to 120 ticks.
		assertEquals(120, sheet.totalTicks);
		undo();
		assertEquals(100, sheet.totalTicks);

		menu("Tab", "Remove Qtr. Beats From End");
		answer(tabby.remMeasuresBAD, "81");
		// Removing 81 is refused with a toast and leaves all 100 ticks in place.
		assertEquals("you can't remove that much space.", ShadowToast.getTextOfLatestToast());
		assertEquals(100, sheet.totalTicks);

		menu("Tab", "Remove Qtr. Beats From End");
		answer(tabby.remMeasuresBAD, "10");
		assertEquals(90, sheet.totalTicks);

		undo();
		assertEquals(100, sheet.totalTicks);
	}

	@Test
	public void removingQtrBeatsFromEndPastNotesRemovesThemUntilUndone() {
		// A note at tick 90 lies inside the last 14 ticks, so removing them needs confirmation.
		sheet.tracks.get(0).addNote(2, 90, 6);
		menu("Tab", "Remove Qtr. Beats From End");
		answer(tabby.remMeasuresBAD, "14");
		assertTrue(tabby.rnsftDialog.isShowing());
		// Nothing is removed while the confirmation dialog is still open.
		assertEquals(100, sheet.totalTicks);
		tabby.rnsftDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		menu("Tab", "Add Qtr. Beats At End");
		answer(tabby.addMeasuresBAD, "10");
		// The confirmed removal left 86 ticks; adding 10 gives 96, and the note at tick 90 is
		// gone.
		assertEquals(96, sheet.totalTicks);
		assertEquals(-2, note(0, 2, 90));
		undo();
		// Two undos reverse the add and then the removal, which brings the note back.
		undo();
		assertEquals(100, sheet.totalTicks);
		assertEquals(6, note(0, 2, 90));
	}

	/**
	 * Collects the sheet tick of each tempo change, in list order.
	 */
	List<Integer> tempoTicks() {
		List<Integer> ticks = new ArrayList<Integer>();
		for (TrackEffect t : sheet.tempoChanges) ticks.add(t.sheetTick);
		return ticks;
	}

	@Test
	public void theTabsQtrBeatsMoveTempoChangesAndUndoPutsThemBack() throws Exception {
		// The first argument is a real tick, six times the sheet tick, so 60 and 180 land at sheet
		// ticks 10 and 30.
		sheet.addTempoChange(60, 90, null);
		sheet.addTempoChange(180, 140, null);
		tapCell(8, 0);
		menu("Tab", "Insert Qtr. Beats");
		answer(tabby.insertQtrBeatsBAD, "4");
		// Inserting 4 beats from column 8 moves both changes, which lie after the marker, by 4.
		assertEquals(Arrays.asList(14, 34), tempoTicks());
		undo();
		assertEquals(Arrays.asList(10, 30), tempoTicks());
		menu("Tab", "Remove Qtr. Beats");
		answer(tabby.removeQtrBeatsBAD, "4");
		// Removing 4 beats from column 8 takes ticks 8 to 11, which drops the change at 10 and
		// moves the one at 30 to 26.
		assertEquals(Arrays.asList(26), tempoTicks());
		undo();
		assertEquals(Arrays.asList(10, 30), tempoTicks());
		assertEquals(90, sheet.tempoChanges.get(0).val);
	}

	/**
	 * Confirms the bend range dialog, then lets queued work on the main thread run.
	 */
	void okBendRange() {
		tabby.bendRangeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void redrawMeasuresFromHereAndSetBendRange() throws Exception {
		tapCell(9, 0);
		menu("Tab", "Redraw Measures From Here");
		answer(tabby.redrawMeasuresBAD, "12");
		// Bars before the marker stay, as at tick 1; from tick 9 they repeat every 12 ticks, at 9
		// and 21, so the old bar at 17 goes.
		assertTrue(sheet.tickBars.get(1));
		assertTrue(sheet.tickBars.get(9));
		assertTrue(sheet.tickBars.get(21));
		assertFalse(sheet.tickBars.get(17));
		undo();
		assertTrue(sheet.tickBars.get(17));
		assertFalse(sheet.tickBars.get(21));

		menu("Tab", "Set Bend Range");
		assertEquals("4", tabby.etBendRange.getText().toString());
		type(tabby.etBendRange, "20");
		// Typing 20 is capped to 12 in the field itself.
		assertEquals("12", tabby.etBendRange.getText().toString());
		okBendRange();
		assertEquals(12, sheet.halfBendRange);
		undo();
		assertEquals(4, sheet.halfBendRange);

		menu("Tab", "Set Bend Range");
		// An empty field leaves the range at 4.
		tabby.etBendRange.setText("");
		okBendRange();
		assertEquals(4, sheet.halfBendRange);
		menu("Tab", "Set Bend Range");
		type(tabby.etBendRange, "0");
		okBendRange();
		assertEquals(0, sheet.halfBendRange);
		select(4, 1, 5, 1);
		// With a range of 0, a bend swell over the selection stores 0.
		swell("Track Bend Swell", "0", "0");
		assertEquals(0, sheet.tracks.get(0).bendChanges.get(0).val);
	}

	/** Drags a hotkey label, picked up near its left end, to a point. */
	void drag(Controls.Label label, Controls.LArrayList row, float toX, float toY) {
		// The pick-up point is 10 pixels in from the label's left edge, less the row's loff, at
		// the label's vertical middle.
		float x = label.x + 10 - row.loff, y = (label.y + label.B) / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Ten even moves, so the drag passes through points along the straight line to the target.
		for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	@Test
	public void editedHotkeysAreStoredAndRestoredAtTheNextStart() {
		Controls c = sheet.controls;
		menu("Tab", "Set Tempo");
		answer(tabby.tempoBAD, "96");
		menu("Edit Hotkeys");
		assertTrue(c.editMode);
		// Dropping the cut label just right of the undo label's center puts it at index 4 of the
		// top row.
		drag(c.cutL, c.bLabels, c.undoL.cx + 20, (c.undoL.y + c.undoL.B) / 2f);
		assertEquals(c.cutL, c.tLabels.get(4));
		// Dropping the tempo label just right of play puts it at index 2 of the bottom row.
		drag(c.tempoL, c.uLabels, c.playL.cx + 20, (c.playL.y + c.playL.B) / 2f);
		assertEquals(c.tempoL, c.bLabels.get(2));
		menu("Done");
		assertFalse(c.editMode);

		// The cut hotkey's place was written to the pref table once editing was done.
		Cursor row = sheet.myDB.rawQuery("SELECT val, ord FROM pref WHERE fieldName = ?", new String[] {"cut"});
		assertTrue(row.moveToFirst());
		assertEquals(0, row.getInt(0));
		assertEquals(2, row.getInt(1));
		row.close();

		controller.pause().stop().destroy();
		// A fresh activity loads the saved label layout; its tempo label reads 120 because the
		// tempo set earlier was not carried into it.
		Controls next = Robolectric.buildActivity(Tabby.class, new Intent("com.cyraren.TabbyFree.Tabby")).setup().get().sheet.controls;
		assertEquals("cut", next.tLabels.get(4).text);
		assertEquals("tempo 120", next.bLabels.get(2).text);
		assertFalse(next.uLabels.contains(next.tempoL));
	}
}
