/*
 * Opens, deletes and fails to open tab files through the editor's file browser, and checks New
 * Tab, the refused saves and the tutorial demos. Tab files are made by copying demo assets into
 * the tabs folder under tabbyDir, which EditorTestBase empties before every test, so each test
 * sees only the files it puts there. The browser is built from the intent the editor starts, and a
 * row and context-menu entry are chosen in it. The result is then handed back to the editor as the
 * system would.
 */
package com.cyraren.TabbyFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TabFilesTest extends EditorTestBase {
	final File tabs = new File(tabbyDir(), "tabs");

	/** Puts a copy of a demo asset into the tabs folder under the given name. */
	void copyDemo(String asset, String name) throws Exception {
		try (InputStream in = tabby.getAssets().open(asset)) {
			// Files.copy fails if the target exists, so each name is used once per test.
			Files.copy(in, new File(tabs, name).toPath());
		}
	}

	AndroidFileBrowser openBrowser() {
		menu("File", "Open Tab");
		return startedScreen(AndroidFileBrowser.class);
	}

	/** Taps a row, picks an entry of the menu it opens and hands the result back to the editor. */
	void choose(AndroidFileBrowser browser, int row, int menuEntry) {
		ListView list = browser.getListView();
		// The row click opens the row's menu; the entry is then picked directly and the browser
		// must have finished.
		list.performItemClick(null, row, row);
		browser.onContextItemSelected(new RoboMenuItem(menuEntry));
		returnResult(browser);
	}

	@Test
	public void openTabListsTabFilesAndLoadsTheChosenOne() throws Exception {
		copyDemo("demo2.wav", "waltz.tbb");
		// A file without .tbb must not be listed.
		new File(tabs, "notes.txt").createNewFile();
		menu("Track", "Add Track");
		// One undo step that loading the tab must clear.
		assertEquals(1, undoSteps());

		AndroidFileBrowser browser = openBrowser();
		ListView list = browser.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("waltz.tbb", list.getAdapter().getItem(0));
		choose(browser, 0, browser.MENU_OPEN);

		assertTrue(sheet.drawSheet.get());
		assertEquals(3, sheet.numTracks);
		Track lead = sheet.tracks.get(0), drums = sheet.tracks.get(2);
		assertEquals("lead", lead.trackName);
		assertEquals(28, lead.instrument);
		// Tuning choice 2 gives the drum open notes.
		assertEquals(2, drums.tuningSelection);
		assertArrayEquals(new int[] {49, 37, 46, 42, 38, 35}, drums.stringOpenNotes);
		assertEquals(2, lead.getNote(4, 3));
		assertEquals(100, sheet.tempo);
		assertEquals(110, sheet.tempoChanges.get(0).val);
		// The tempo change sits at sheet tick 37.
		assertEquals(37, sheet.tempoChanges.get(0).sheetTick);
		assertEquals(80, sheet.totalTicks);
		// Tick 13 carries a bar line and tick 17 does not.
		assertTrue(sheet.tickBars.get(13));
		assertFalse(sheet.tickBars.get(17));
		assertEquals(31, lead.instChanges.get(0).val);
		assertEquals(110, lead.volumeChanges.get(0).val);
		assertEquals(-20, lead.panChanges.get(0).val);
		assertEquals(-10, lead.strings[0].volumeChanges.get(0).val);
		assertEquals("waltz.tbb", sheet.controls.titleL.text);
		// Both sides go through File so the paths compare in the same form.
		assertEquals(new File(tabs, "waltz.tbb").getPath(), new File(sheet.currentTabName).getPath());
		assertEquals(0, undoSteps());
	}

	@Test
	public void deleteAsksThenDeletesAndReopensTheBrowser() throws Exception {
		copyDemo("demo1.wav", "old.tbb");
		AndroidFileBrowser browser = openBrowser();
		choose(browser, 0, browser.MENU_DEL);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("Delete \""));
		// Nothing is deleted until the question is answered.
		assertTrue(new File(tabs, "old.tbb").exists());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(tabs, "old.tbb").exists());
		// After the delete the editor starts the browser again.
		Intent again = shadowOf(tabby).getNextStartedActivityForResult().intent;
		assertEquals(AndroidFileBrowser.class.getName(), again.getComponent().getClassName());
		// The extra under ROOT_FOLDER_KEY is an empty array.
		assertEquals(0, again.getStringArrayExtra(Tabby.ROOT_FOLDER_KEY).length);
	}

	@Test
	public void aFileThatDoesNotReadGivesTheAlert() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(tabs, "bad.tbb"))) {
			// Plain text, so the load fails.
			out.write("not a tab".getBytes());
		}
		AndroidFileBrowser browser = openBrowser();
		choose(browser, 0, browser.MENU_OPEN);
		assertEquals("There was an error loading the file. It may be corrupt.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void newTabGivesAnEmptyUntitledTab() throws Exception {
		menu("Track", "Add Track");
		sheet.tracks.get(0).addNote(2, 5, 7);
		// Recorded on the undo stack, unlike the other setup edits.
		sheet.addTempoChange(30, 90, sheet.undoStack);
		menu("Tab", "Add Qtr. Beats At End");
		// Twenty quarter beats grow 100 ticks to 120.
		answer(tabby.addMeasuresBAD, "20");
		assertEquals(120, sheet.totalTicks);

		menu("File", "New Tab");
		assertEquals(1, sheet.numTracks);
		assertEquals(-2, sheet.tracks.get(0).getNote(2, 5));
		assertEquals(100, sheet.totalTicks);
		assertEquals(120, sheet.tempo);
		assertTrue(sheet.tempoChanges.isEmpty());
		assertEquals("untitled", sheet.controls.titleL.text);
		// New Tab also leaves nothing to undo.
		assertEquals(0, undoSteps());
	}

	@Test
	public void savingTabsAnswersTheFreeVersionToastAndWritesNothing() throws Exception {
		copyDemo("demo1.wav", "song.tbb");
		AndroidFileBrowser browser = openBrowser();
		choose(browser, 0, browser.MENU_OPEN);
		// Kept to show later that the file was not rewritten.
		long before = new File(tabs, "song.tbb").lastModified();
		sheet.tracks.get(0).addNote(0, 20, 5);

		menu("File", "Save Tab");
		assertEquals("You can't save tabs in the free version.", ShadowToast.getTextOfLatestToast());
		// Reset so each check sees only its own toast.
		ShadowToast.reset();
		menu("File", "Save Tab As");
		assertEquals("You can't save tabs in the free version.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tapHotkey(sheet.controls.saveL, sheet.controls.bLabels);
		assertEquals("You can't save tabs in the free version.", ShadowToast.getTextOfLatestToast());

		assertArrayEquals(new String[] {"song.tbb"}, tabs.list());
		assertEquals(before, new File(tabs, "song.tbb").lastModified());
		// No name screen was started for a save.
		assertNull(shadowOf(tabby).getNextStartedActivityForResult());
	}

	/** Picks a Tutorial menu entry and presses Show Demo; returns once the guide is performing. */
	void showDemo(String entry) throws InterruptedException {
		menu("Tutorial", entry);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is Show Demo.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Waits up to two seconds for the guide to start performing.
		for (int i = 0; i < 100 && !sheet.guide.performing; i++) Thread.sleep(20);
	}

	/** Any key stops a running guide; once its clean-up has shown Watch Again, Quit Tutorial. */
	void stopGuide() throws InterruptedException {
		// The Back key must be taken by the editor while a guide runs.
		assertTrue(tabby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		awaitPrompt(tabby.dialogWatchAgain);
		// The negative button quits the tutorial.
		tabby.dialogWatchAgain.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void demoSongOneLoadsAndItsGuidePlaysIt() throws Exception {
		showDemo("Demo Song 1");
		assertEquals(3, sheet.numTracks);
		assertEquals("demo1.tbb", sheet.currentTabName);
		assertEquals(26, sheet.tracks.get(0).instrument);
		// Waits up to ten seconds for the guide to start play.
		for (int i = 0; i < 500 && !sheet.playing.get(); i++) Thread.sleep(20);
		assertTrue(sheet.playing.get());
		// The demo's play file holds note 48 at MIDI tick 6.
		assertTrue(notesOn(new File(Tabby.tempFileName)).contains("48 @6"));
		stopGuide();
		assertFalse(sheet.playing.get());
		// Quitting the tutorial leaves a one-track tab.
		assertEquals(1, sheet.numTracks);
	}

	@Test
	public void demoSongTwoAndPlayFromPositionLoadTheirDemos() throws Exception {
		showDemo("Demo Song 2");
		assertEquals(3, sheet.numTracks);
		assertEquals("lead", sheet.tracks.get(0).trackName);
		assertEquals(100, sheet.tempo);
		stopGuide();

		showDemo("Play From Position");
		assertEquals(3, sheet.numTracks);
		assertEquals("guitar", sheet.tracks.get(0).trackName);
		// the guide holds the cell 30% across until the editor's loop makes it a selection, then taps play
		int held = (int) (0.3f * sheet.ticksPerScreen) - 1;
		// Steps the editor's frames by hand, one per dt, until the play label has turned to stop.
		for (int i = 0; i < 500 && sheet.controls.playLisPlay; i++) {
			Thread.sleep(Tabby.dt);
			sheet.advanceState();
		}
		assertTrue(sheet.playing.get());
		// With, say, 40 ticks per screen, held is 12−1=11, and play must have carried the cursor
		// at least that far.
		assertTrue(held > 0 && sheet.cursorPos >= held);
		stopGuide();
	}
}
