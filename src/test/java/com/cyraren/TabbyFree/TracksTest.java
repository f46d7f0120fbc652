/*
 * Tests the Track menu: choosing instruments, renaming, adding and removing tracks, the
 * edit-tracks screen, the effect screens and tunings. Commands that open another screen start it
 * with startedScreen, edit its widgets directly and hand its result back with returnResult before
 * the sheet is checked. pickInstrument is shared with the effect screens' instrument button, whose
 * picker is built by hand from the started intent and whose result is delivered with
 * receiveResult. Undo is checked after each change, often with the toast it shows.
 */
package com.cyraren.TabbyFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TracksTest extends EditorTestBase {

	/** Taps a row of the instrument list and confirms it. */
	static void pickInstrument(InstSelect picker, int row) {
		// A row click opens a confirmation dialog; the latest alert dialog is taken to be it, and
		// the looper is idled so the confirm's work finishes.
		picker.getListView().performItemClick(null, row, row);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void chooseInstSetsTheInstrumentAndDrumSetSwitchesToDrums() {
		Track t = sheet.tracks.get(0);
		menu("Track", "Choose Inst.");
		InstSelect picker = startedScreen(InstSelect.class);
		ListAdapter rows = picker.getListView().getAdapter();
		// 130 rows: CANCEL and Drum Set first, then 128 instruments, so row r gives instrument r -
		// 1 (row 2, the piano, is instrument 1).
		assertEquals(130, rows.getCount());
		assertEquals("CANCEL", ((Map<?, ?>) rows.getItem(0)).get("instName"));
		assertEquals("Drum Set", ((Map<?, ?>) rows.getItem(1)).get("instName"));
		assertEquals("Acoustic Grand Piano", ((Map<?, ?>) rows.getItem(2)).get("instName"));
		assertEquals("Gunshot", ((Map<?, ?>) rows.getItem(129)).get("instName"));
		Bitmap pianoLabel = t.instLabel;
		// Row 27 gives instrument 26, and the track's name label is replaced.
		pickInstrument(picker, 27);
		returnResult(picker);
		assertEquals(26, t.instrument);
		assertNotSame(pianoLabel, t.instLabel);

		menu("Track", "Choose Inst.");
		picker = startedScreen(InstSelect.class);
		// Row 1, Drum Set, switches the tuning to drums but keeps the track's instrument at 26.
		pickInstrument(picker, 1);
		returnResult(picker);
		assertEquals(2, t.tuningSelection);
		assertArrayEquals(sheet.drumOpenNotes, t.stringOpenNotes);

		// One undo reverts the drum tuning; a second undo returns the instrument to 1.
		undo();
		assertEquals("undid set track instrument", ShadowToast.getTextOfLatestToast());
		assertEquals(0, t.tuningSelection);
		assertArrayEquals(sheet.guitarOpenNotes, t.stringOpenNotes);
		assertEquals(26, t.instrument);
		undo();
		assertEquals(1, t.instrument);
	}

	@Test
	public void renameTrackIsUndoable() {
		menu("Track", "Rename Track");
		assertEquals("track 1", tabby.trackNameBAD.et.getText().toString());
		answer(tabby.trackNameBAD, "lead");
		assertEquals("lead", sheet.tracks.get(0).trackName);
		undo();
		assertEquals("track 1", sheet.tracks.get(0).trackName);
	}

	@Test
	public void addTrackStopsAtFifteenAndRemoveTrackKeepsOne() {
		// 14 adds bring the one starting track to 15, the limit.
		for (int i = 0; i < 14; i++) menu("Track", "Add Track");
		assertEquals(15, sheet.numTracks);
		menu("Track", "Add Track");
		assertEquals(15, sheet.numTracks);
		assertEquals("You can't have more than 15 tracks.", ShadowToast.getTextOfLatestToast());
		// The refused add pushed no undo step, so this undo removes the 15th track.
		undo();
		assertEquals(14, sheet.numTracks);

		// Of these 14 removes on 14 tracks, the last is refused, leaving one track, the first one.
		for (int i = 0; i < 14; i++) menu("Track", "Remove Track");
		assertEquals(1, sheet.numTracks);
		assertEquals("track 1", sheet.tracks.get(0).trackName);
		undo();
		assertEquals(2, sheet.numTracks);
	}

	/**
	 * A tap with no movement between press and release.
	 */
	void tapAt(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void editTracksMutesSolosAndReordersAsOneUndoStep() throws Exception {
		menu("Track", "Add Track");
		menu("Track", "Add Track");
		menu("Track", "Edit Tracks");
		assertTrue(sheet.getEditTracksMode());
		Sheet.EditTracksScreen ets = sheet.ets;
		Track first = sheet.tracks.get(0);
		float row0 = first.miniNameLabelY + ets.bmpH / 2, row2 = sheet.tracks.get(2).miniNameLabelY + ets.bmpH / 2;

		// Taps the middle of the first track's mute button.
		tapAt(ets.muteX + ets.bmpW / 2, first.miniNameLabelY + ets.bmpW / 2);
		assertTrue(first.mute);
		assertSame(sheet.muteXB, first.muteButton);
		// Soloing track 1 grays the first track's mute and blocks touching it.
		tapAt(ets.soloX + ets.bmpW / 2, sheet.tracks.get(1).miniNameLabelY + ets.bmpW / 2);
		assertTrue(sheet.tracks.get(1).solo);
		assertSame(sheet.muteXGrayB, first.muteButton);
		assertFalse(first.canTouchMute);

		touch(MotionEvent.ACTION_DOWN, ets.labX + 10, row0);
		// Waiting past the hold threshold and advancing the sheet lets it see a long press before
		// the drag starts.
		Thread.sleep(ets.holdThreshMillis + 50);
		sheet.advanceState();
		touch(MotionEvent.ACTION_MOVE, ets.labX + 10, row2);
		touch(MotionEvent.ACTION_UP, ets.labX + 10, row2);
		// Dragging the first track's label down to the third row moves track 0 to the end of the
		// order.
		assertEquals(Arrays.asList(1, 2, 0), sheet.trackOrders);

		int before = undoSteps();
		menu("Done");
		assertFalse(sheet.getEditTracksMode());
		// The mutes, solo and reorder made in the edit-tracks screen become a single undo step
		// when it closes.
		assertEquals(before + 1, undoSteps());
		undo();
		assertEquals(Arrays.asList(0, 1, 2), sheet.trackOrders);
	}

	@Test
	public void trackFxStoresCheckedEffectsAtTheMarkerAsOneStep() throws Exception {
		Track t = sheet.tracks.get(0);
		// A reverb change at real tick 48 already exists, so the fx screen opens with reverb
		// checked.
		t.addRevChange(48, 30, null, -1);
		// Column 8 is real tick 48, where all new effects are stored.
		tapCell(8, 2);
		menu("Track", "Track-fx");
		ViewTrackEffects fx = startedScreen(ViewTrackEffects.class);
		assertEquals("track 1 FX", fx.getTitle().toString());
		assertTrue(fx.revCB.isChecked());

		fx.volumeCB.setChecked(true);
		type(fx.volumeET, "90");
		fx.panCB.setChecked(true);
		type(fx.panET, "-20");
		fx.bendCB.setChecked(true);
		type(fx.bendET, "150");
		// Unchecking reverb removes the existing change on save.
		fx.revCB.setChecked(false);
		// a value put in without key events, as a soft keyboard does
		fx.modCB.setChecked(true);
		fx.modET.setText("70");
		fx.instCB.setChecked(true);
		fx.instB.performClick();
		// The instrument button starts the picker for a result; the test builds it from that
		// intent and feeds its result back by hand.
		Intent pick = shadowOf(fx).getNextStartedActivityForResult().intent;
		InstSelect picker = Robolectric.buildActivity(InstSelect.class, pick).setup().get();
		pickInstrument(picker, 27);
		shadowOf(fx).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The chosen row 27 names the button's instrument.
		assertEquals("Acoustic Guitar (steel)", fx.instB.getText().toString());
		fx.saveB.performClick();
		returnResult(fx);

		assertEquals(90, t.volumeChanges.get(0).val);
		assertEquals(48, t.volumeChanges.get(0).realTick);
		assertEquals(-20, t.panChanges.get(0).val);
		assertEquals(150, t.bendChanges.get(0).val);
		assertEquals(26, t.instChanges.get(0).val);
		assertTrue(t.reverbChanges.isEmpty());
		assertEquals(70, t.modChanges.get(0).val);
		// Every checked effect and the removed reverb were saved as one undo step.
		assertEquals(1, undoSteps());

		undo();
		assertEquals("undid track fx", ShadowToast.getTextOfLatestToast());
		assertTrue(t.volumeChanges.isEmpty() && t.panChanges.isEmpty() && t.bendChanges.isEmpty() && t.instChanges.isEmpty() && t.modChanges.isEmpty());
		// The one undo clears all new effects and brings the reverb back.
		assertEquals(30, t.reverbChanges.get(0).val);
	}

	@Test
	public void trackFxPickersCancelAndDrumSetRowsKeepTheInstrument() throws Exception {
		tapCell(8, 2);
		menu("Track", "Track-fx");
		ViewTrackEffects fx = startedScreen(ViewTrackEffects.class);
		String inst = fx.instB.getText().toString();
		fx.instCB.setChecked(true);
		// Row 0 is CANCEL and row 1 is Drum Set; neither changes the button's instrument.
		for (int row = 0; row < 2; row++) {
			fx.instB.performClick();
			Intent pick = shadowOf(fx).getNextStartedActivityForResult().intent;
			InstSelect picker = Robolectric.buildActivity(InstSelect.class, pick).setup().get();
			pickInstrument(picker, row);
			shadowOf(fx).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		}
		assertEquals(inst, fx.instB.getText().toString());
		fx.saveB.performClick();
		returnResult(fx);
		// Saving with instrument checked but unchanged stores the track's own instrument at the
		// marker.
		assertEquals(sheet.tracks.get(0).instrument, sheet.tracks.get(0).instChanges.get(0).val);
		menu("Track", "Track-fx");
		// A second visit to the screen shows the same instrument.
		assertEquals(inst, startedScreen(ViewTrackEffects.class).instB.getText().toString());
	}

	@Test
	public void stringFxAndTabFxStoreTheirValueAtTheMarker() throws Exception {
		// Column 6 is real tick 36; row 3 is the string whose effects are edited.
		tapCell(6, 3);
		menu("Track", "String-fx");
		ViewStringEffects sfx = startedScreen(ViewStringEffects.class);
		sfx.volumeCB.setChecked(true);
		type(sfx.volumeET, "-3");
		// The field reads -30 after the appended digit, and that is the value stored.
		sfx.volumeET.append("0");
		sfx.saveB.performClick();
		returnResult(sfx);
		assertEquals(-30, sheet.tracks.get(0).strings[3].volumeChanges.get(0).val);
		assertEquals(36, sheet.tracks.get(0).strings[3].volumeChanges.get(0).realTick);

		menu("Tab", "Tab-fx");
		ViewSheetEffects tfx = startedScreen(ViewSheetEffects.class);
		// The title keeps its leading space, and the tempo field starts at the sheet's tempo.
		assertEquals(" Tab FX", tfx.getTitle().toString());
		assertEquals("120", tfx.tempoET.getText().toString());
		tfx.tempoCB.setChecked(true);
		tfx.tempoET.setText("90");
		tfx.saveB.performClick();
		returnResult(tfx);
		assertEquals(90, sheet.tempoChanges.get(0).val);
		assertEquals(36, sheet.tempoChanges.get(0).realTick);

		// The string effect and the tab effect are two undo steps, undone newest first.
		undo();
		assertTrue(sheet.tempoChanges.isEmpty());
		undo();
		assertTrue(sheet.tracks.get(0).strings[3].volumeChanges.isEmpty());
	}

	@Test
	public void setTrackTuningTakesTypedNotesAndPresets() {
		Track t = sheet.tracks.get(0);
		menu("Track", "Set Track Tuning");
		ViewTrackTuning tuning = startedScreen(ViewTrackTuning.class);
		assertEquals(6, tuning.tuningETs.length);
		// Typing a note number updates the note name shown beside that string.
		type(tuning.tuningETs[5], "38");
		assertEquals("D", tuning.tuningTVs[5].getText().toString());
		// A value set without key events is still read on save.
		tuning.tuningETs[0].setText("65");
		tuning.saveB.performClick();
		returnResult(tuning);
		assertArrayEquals(new int[] {65, 59, 55, 50, 45, 38}, t.stringOpenNotes);

		menu("Track", "Set Track Tuning");
		tuning = startedScreen(ViewTrackTuning.class);
		pick(tuning, "preset tunings", "four-string bass");
		tuning.saveB.performClick();
		returnResult(tuning);
		assertArrayEquals(new int[] {52, 47, 43, 38, 33, 28}, t.stringOpenNotes);

		// The typed tuning and the preset undo separately.
		undo();
		assertArrayEquals(new int[] {65, 59, 55, 50, 45, 38}, t.stringOpenNotes);
		undo();
		assertArrayEquals(sheet.guitarOpenNotes, t.stringOpenNotes);
	}
}
