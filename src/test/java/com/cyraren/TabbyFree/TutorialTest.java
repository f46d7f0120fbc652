/*
 * Tests the welcome dialog, the tutorial prompts and guides, the back key and screen rotation
 * against a running editor. restart rebuilds the activity and refreshes the base class's fields,
 * so later helpers act on the new editor. Guides run on the sheet's loop, which the tests step by
 * hand with step, waiting for the guide to start and to finish before checking the dialog its
 * clean-up shows. Each dialog button press idles the main looper so its results are visible.
 */
package com.cyraren.TabbyFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class TutorialTest extends EditorTestBase {

	/**
	 * Destroys the running activity and builds a new one, updating controller, tabby and sheet,
	 * which the base class's helpers use.
	 */
	Tabby restart() {
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Tabby.class, new Intent("com.cyraren.TabbyFree.Tabby")).setup();
		tabby = controller.get();
		sheet = tabby.sheet;
		return tabby;
	}

	void click(AlertDialog dialog, int button) {
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		idle();
	}

	/** One pass of the editor's loop thread: a 50 ms step of the sheet and a frame. */
	void step() throws InterruptedException {
		// The sleep keeps the elapsed time per step equal to the editor's own step length.
		Thread.sleep(Tabby.dt);
		sheet.advanceState();
		frame();
	}

	/** Runs the loop until the guide started has finished and its clean-up has shown the next step. */
	void runGuide() throws InterruptedException {
		// Waits up to 2 seconds (100 waits of 20 ms) for the guide to begin before stepping it.
		for (int i = 0; i < 100 && !sheet.guide.performing; i++) Thread.sleep(20);
		while (sheet.guide.performing) step();
		awaitPrompt(tabby.dialogNextTut);
	}

	@Test
	public void theWelcomeShowsOncePerVersionAndViewTutorialRunsTheGuidesInTurn() throws Exception {
		// After one full start the stored version matches, so the welcome stays hidden.
		restart();
		assertFalse(tabby.dialogFirstTime.isShowing());
		// Writing another version into firstTime makes the next start show the welcome again.
		sheet.myDB.execSQL("UPDATE firstTime SET VersionID = ?", new Object[] {7});
		restart();
		assertTrue(tabby.dialogFirstTime.isShowing());

		click(tabby.dialogFirstTime, DialogInterface.BUTTON_POSITIVE);
		assertTrue(tabby.dialogTutorials[0].isShowing());
		// Declining prompt 0 moves straight to prompt 1; accepting prompt 1 runs its guide.
		click(tabby.dialogTutorials[0], DialogInterface.BUTTON_NEGATIVE);
		assertTrue(tabby.dialogTutorials[1].isShowing());
		click(tabby.dialogTutorials[1], DialogInterface.BUTTON_POSITIVE);
		runGuide();
		// The neutral button on the next-tutorial dialog opens prompt 2.
		click(tabby.dialogNextTut, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(tabby.dialogTutorials[2].isShowing());
	}

	@Test
	public void eachTutorialEntryShowsItsPromptAndOtherFeaturesTheClosingDialog() {
		String[] entries = {"Add A Note", "Scroll Left and Right", "Highlight a Selection", "Edit Hotkeys",
				"Copy String to String", "Play From Position", "Edit Tracks", "Demo Song 1", "Demo Song 2"};
		// The entries have no guide 2, so from "Highlight a Selection" on, each entry's guide
		// index is one ahead of its list position.
		int[] guides = {0, 1, 3, 4, 5, 6, 7, 8, 9};
		for (int i = 0; i < entries.length; i++) {
			menu("Tutorial", entries[i]);
			AlertDialog prompt = tabby.dialogTutorials[guides[i]];
			assertTrue(prompt.isShowing());
			assertEquals(tabby.tutTitles[guides[i]], shadowOf(prompt).getTitle().toString());
			// Each tutorial prompt locks the screen to landscape.
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tabby.getRequestedOrientation());
			click(prompt, DialogInterface.BUTTON_NEGATIVE);
		}
		menu("Tutorial", "Other Features");
		assertTrue(tabby.dialogFinTut.isShowing());
		assertEquals(tabby.getString(R.string.finalTitle), shadowOf(tabby.dialogFinTut).getTitle().toString());
	}

	@Test
	public void aGuideDrivesTheSheetThenItsEditsAreUndone() throws Exception {
		menu("Tutorial", "Add A Note");
		click(tabby.dialogTutorials[0], DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 100 && !sheet.guide.performing; i++) Thread.sleep(20);
		boolean noteSet = false;
		while (sheet.guide.performing) {
			step();
			// Records whether any string of the first track held a note at any step while the
			// guide ran.
			for (int s = 0; s < 6; s++) noteSet |= !sheet.tracks.get(0).strings[s].notes.isEmpty();
		}
		awaitPrompt(tabby.dialogWatchAgain);
		assertTrue(noteSet);
		// Once the guide ends, the notes it added are gone.
		for (int s = 0; s < 6; s++) assertTrue(sheet.tracks.get(0).strings[s].notes.isEmpty());
		click(tabby.dialogWatchAgain, DialogInterface.BUTTON_NEGATIVE);
		// Declining to watch again gives orientation back to the sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, tabby.getRequestedOrientation());
	}

	void back() {
		tabby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tabby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backLeavesEachModeInTurnAndThenClosesTheEditor() throws Exception {
		menu("Edit Hotkeys");
		back();
		assertFalse(sheet.controls.editMode);
		menu("Track", "Edit Tracks");
		back();
		assertFalse(sheet.getEditTracksMode());
		// A note gives Play something to play, so playing mode is entered.
		sheet.tracks.get(0).addNote(0, 3, 0);
		menu("Play");
		back();
		assertFalse(sheet.playing.get());
		assertFalse(tabby.isFinishing());
		// With no mode left to leave, back closes the editor.
		back();
		assertTrue(tabby.isFinishing());
	}

	@Test
	public void turningTheScreenKeepsTheTab() throws Exception {
		sheet.tracks.get(0).addNote(2, 7, 5);
		menu("Track", "Rename Track");
		answer(tabby.trackNameBAD, "lead");
		Sheet before = sheet;
		RuntimeEnvironment.setQualifiers("+port");
		// The configuration change builds a new activity but keeps the same Sheet, now pointing at
		// it.
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		Tabby turned = controller.get();
		assertNotSame(tabby, turned);
		assertSame(before, turned.sheet);
		assertSame(turned, turned.sheet.tabby);
		assertTrue(Tabby.portrait);
		assertEquals(5, turned.sheet.tracks.get(0).getNote(2, 7));
		assertEquals("lead", turned.sheet.tracks.get(0).trackName);
		// Only the rename is on the undo stack; the note was added straight to the track.
		assertEquals(1, ((java.util.List<?>) turned.sheet.undoStack).size());
		// Later helpers in this test act on the rotated activity, which frame then draws.
		tabby = turned;
		frame();
	}
}
