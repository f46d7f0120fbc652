/*
 * Drives playback and MIDI export from the editor as a user would, then reads back the MIDI the
 * app writes, either the play file at Tabby.tempFileName or a saved file in the midi folder,
 * through midiEvents and notesOn. Notes go straight onto the sheet with addNote(string, tick,
 * fret). Each expected note follows from the open strings the instrument preview shows, 64 on
 * string 0 down to 40 on string 5, plus the fret. Each sheet tick is six MIDI ticks. Play is
 * stopped with Back or the play hotkey, or a test waits for it to end by itself.
 */
package com.cyraren.TabbyFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends EditorTestBase {
	/**
	 * The file the editor writes before it plays; tests read it as soon as the call that starts
	 * play returns.
	 */
	final File temp = new File(Tabby.tempFileName);

	@Test
	public void menuPlayWritesTheTabAndBackStopsIt() throws Exception {
		sheet.tracks.get(0).addNote(0, 4, 0);
		sheet.tracks.get(0).addNote(5, 2, 3);
		sheet.tracks.get(0).addInstChange(48, 26, null, -1);
		sheet.addTempoChange(48, 90, null);

		menu("Play");
		assertTrue(sheet.playing.get());
		assertTrue(sheet.mp.isPlaying());
		assertTrue(sheet.selector.show);
		List<String> events = midiEvents(temp);
		// instrument 1 is program 0; the change to instrument 26 sends program 25 two ticks early
		assertTrue(events.containsAll(Arrays.asList("192 0 0 0 @0", "192 0 25 0 @46", "tempo 120 @0", "tempo 90 @48")));
		// String 0 open at tick 4 gives 64 at 4×6=24, and string 5 at fret 3 on tick 2 gives
		// 40+3=43 at 12; assertEquals also fixes the order the file lists them in.
		assertEquals(Arrays.asList("64 @24", "43 @12"), notesOn(temp));

		// Back once the cursor has moved, where the marker is dropped
		for (int i = 0; i < 100 && sheet.cursorPos < 2; i++) Thread.sleep(20);
		// A bare key-down is enough; Back must stop play, let the player go and swap the selection
		// for the position marker.
		tabby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(sheet.playing.get());
		assertNull(sheet.mp);
		assertFalse(sheet.selector.show);
		assertTrue(sheet.posMarker.show);
	}

	@Test
	public void playHotkeyStartsAndStopsPlayback() throws Exception {
		sheet.tracks.get(0).addNote(2, 3, 5);
		// The play label sits in the bottom row, so the bottom row's scroll offset is passed;
		// playLisPlay is false while it shows stop.
		tapHotkey(sheet.controls.playL, sheet.controls.bLabels);
		assertTrue(sheet.playing.get());
		assertFalse(sheet.controls.playLisPlay);
		// String 2 opens on 55, so fret 5 is 60, and tick 3 becomes 3×6=18.
		assertEquals(Arrays.asList("60 @18"), notesOn(temp));

		tapHotkey(sheet.controls.playL, sheet.controls.bLabels);
		assertFalse(sheet.playing.get());
		assertTrue(sheet.controls.playLisPlay);
	}

	@Test
	public void playbackEndsOnItsOwnAndTheEditorIsFreeAgain() throws Exception {
		sheet.tracks.get(0).addNote(1, 2, 0);
		// a selection played to its end is shown again
		select(2, 1, 3, 1);
		menu("Play Sel.");
		// Polls for up to five seconds for the selection's play to run out by itself.
		for (int i = 0; i < 100 && sheet.playing.get(); i++) Thread.sleep(50);
		assertTrue(sheet.selector.show);
		// A tap on another cell after play ends drops the re-shown selection.
		tapCell(6, 1);
		assertFalse(sheet.selector.show);

		menu("Play");
		for (int i = 0; i < 100 && sheet.playing.get(); i++) Thread.sleep(50);
		assertFalse(sheet.playing.get());
		assertTrue(sheet.controls.playLisPlay);
		assertFalse(sheet.selector.show);
		// The cursor was carried along by play, at least to tick 10, before play stopped by
		// itself.
		assertTrue(sheet.cursorPos >= 10);
	}

	@Test
	public void muteAndSoloPickTheTracksThatPlay() throws Exception {
		menu("Track", "Add Track");
		// Tuning choice 2 is the one the load test reads back as drums, whose string 5 opens on
		// 35, so its note is 35 at 2×6=12.
		sheet.tracks.get(1).updateTuning(2, null, 1);
		sheet.tracks.get(0).addNote(0, 2, 0);
		sheet.tracks.get(1).addNote(5, 2, 0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		menu("Play");
		// the drum track always plays on channel 9
		assertTrue(midiEvents(temp).containsAll(Arrays.asList("144 0 64 127 @12", "144 9 35 127 @12")));
		tabby.dispatchKeyEvent(back);

		// With track 0 muted only the drum note is written.
		sheet.tracks.get(0).pressMute();
		menu("Play");
		assertEquals(Arrays.asList("35 @12"), notesOn(temp));
		tabby.dispatchKeyEvent(back);

		// Soloing track 0 leaves only its 64, even though it was muted just before.
		sheet.ets.pressSolo(0);
		menu("Play");
		assertEquals(Arrays.asList("64 @12"), notesOn(temp));
		tabby.dispatchKeyEvent(back);
	}

	@Test
	public void playSelPlaysOnlyTheSelectedStringsAndTicks() throws Exception {
		Track t = sheet.tracks.get(0);
		t.addNote(1, 3, 1);
		t.addNote(2, 5, 2);
		t.addNote(0, 4, 0);
		t.addNote(1, 7, 0);
		select(3, 1, 5, 2);
		menu("Play Sel.");
		assertTrue(sheet.playing.get());
		// (1,3,1) is 59+1=60 and plays at @0 because play starts at the selection's first tick;
		// (2,5,2) is 55+2=57 at (5−3)×6=12; string 0 and tick 7 lie outside and are left out.
		assertEquals(Arrays.asList("60 @0", "57 @12"), notesOn(temp));
		// The selection stays in place while it plays.
		assertEquals(1, sheet.selector.startString);
		assertEquals(2, sheet.selector.endString);
	}

	@Test
	public void oneCellSelectionPlaysFromTheMarkerToTheEnd() throws Exception {
		sheet.tracks.get(0).addNote(0, 2, 0);
		sheet.tracks.get(0).addNote(3, 6, 1);
		// Same start and end cell, so the selection is one cell wide and high.
		select(4, 1, 4, 1);
		assertTrue(sheet.selector.show);
		tapHotkey(sheet.controls.playL, sheet.controls.bLabels);
		assertTrue(sheet.playing.get());
		// The note at tick 2 lies before the marker and is skipped; string 3 opens on 50, so fret
		// 1 is 51 at (6−4)×6=12.
		assertEquals(Arrays.asList("51 @12"), notesOn(temp));
	}

	@Test
	public void touchingACellSoundsTheNotesAtItsTick() throws Exception {
		sheet.tracks.get(0).addNote(0, 3, 0);
		sheet.tracks.get(0).addNote(2, 3, 2);
		sheet.tracks.get(0).addNote(0, 4, 7);
		tapCell(3, 0);
		// Tick 3 holds 64 on string 0 and 55+2=57 on string 2, both written at @0; the fret 7 on
		// string 0 sits at tick 4 and is not sounded.
		assertEquals(Arrays.asList("64 @0", "57 @0"), notesOn(temp));
		assertTrue(sheet.mp.isPlaying());
		// A cell sounds through the media player without setting the playing flag.
		assertFalse(sheet.playing.get());

		// Deleted first, so a tap on an empty tick is seen to write no file at all.
		temp.delete();
		tapCell(6, 1);
		assertFalse(temp.exists());
	}

	/** Opens File > Save Midi and returns the name screen it starts. */
	inputString openSaveMidi() {
		menu("File", "Save Midi");
		return startedScreen(inputString.class);
	}

	/**
	 * Types a name, presses confirm and returns the text of the newest alert dialog, which is how
	 * refused names are reported.
	 */
	String alertFor(inputString screen, String name) {
		((EditText) screen.findViewById(R.id.in_string)).setText(name);
		screen.findViewById(R.id.confirm_file_name).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void saveMidiListsNamesAndRefusesBadOnes() throws Exception {
		// An existing .mid file is listed by its name without the extension.
		new File(tabbyDir(), "midi/song.mid").createNewFile();
		inputString screen = openSaveMidi();
		ListView list = screen.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("song", list.getAdapter().getItem(0));
		assertEquals(screen.getString(R.string.file_name_empty), alertFor(screen, ""));
		assertEquals(screen.getString(R.string.file_alert), alertFor(screen, "my song"));
		// Eleven letters draw the too-long message.
		assertEquals(screen.getString(R.string.file_name_long), alertFor(screen, "abcdefghijk"));
		// None of the refused names finished the screen.
		assertFalse(screen.isFinishing());
	}

	/**
	 * Confirms a name, checks the screen set RESULT_OK and hands that result back, which is when
	 * the editor saves or asks first.
	 */
	void saveAs(String name) {
		inputString screen = openSaveMidi();
		((EditText) screen.findViewById(R.id.in_string)).setText(name);
		screen.findViewById(R.id.confirm_file_name).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		returnResult(screen);
	}

	@Test
	public void saveMidiWritesTheWholeTabAndAsksBeforeOverwriting() throws Exception {
		sheet.tracks.get(0).addNote(4, 10, 2);
		saveAs("tune");
		File tune = new File(tabbyDir(), "midi/tune.mid");
		// String 4 opens on 45, so fret 2 is 47, at tick 10×6=60.
		assertEquals(Arrays.asList("47 @60"), notesOn(tune));
		assertEquals("Saved " + tune.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		sheet.tracks.get(0).addNote(4, 12, 3);
		saveAs("tune");
		// The same name again brings a question, and the file keeps its old contents until OK is
		// pressed.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("overwrite tune.mid?", shadowOf(ask).getMessage().toString());
		assertEquals(Arrays.asList("47 @60"), notesOn(tune));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The second note is 45+3=48 at 12×6=72.
		assertEquals(Arrays.asList("47 @60", "48 @72"), notesOn(tune));
	}

	@Test
	public void instrumentPreviewPlaysTheOpenStringsInTheChosenProgram() throws Exception {
		menu("Track", "Choose Inst.");
		InstSelect picker = startedScreen(InstSelect.class);
		ListView list = picker.getListView();
		// Row 27 is the steel acoustic guitar, as the question below names it.
		list.performItemClick(null, 27, 27);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("set instrument to Acoustic Guitar (steel)?", shadowOf(ask).getMessage().toString());
		// The neutral button plays the preview.
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		List<String> events = midiEvents(temp);
		// The preview sends program 25 on channel 1 at the start.
		assertTrue(events.contains("192 1 25 0 @0"));
		// The six open strings from low to high, 24 MIDI ticks apart.
		assertEquals(Arrays.asList("40 @0", "45 @24", "50 @48", "55 @72", "59 @96", "64 @120"), notesOn(temp));
		assertTrue(picker.mp.isPlaying());
		// a second preview lets the first player go
		android.media.MediaPlayer first = picker.mp;
		list.performItemClick(null, 27, 27);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The first player has reached END once the second preview starts.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}
}
