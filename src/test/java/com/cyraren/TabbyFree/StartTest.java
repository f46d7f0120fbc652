/*
 * Checks the app's start the way the launcher runs it, through Launch's helpers. The splash must
 * hand on to an editor holding one track of 100 ticks with the welcome dialog up. Leaving during
 * the splash must finish it without starting anything.
 */
package com.cyraren.TabbyFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void splashLeadsToEditorWithOneTrackAndWelcome() throws Exception {
		Tabby tabby = Launch.start();
		assertEquals(1, tabby.sheet.numTracks);
		assertEquals(100, tabby.sheet.totalTicks);
		assertTrue(tabby.dialogFirstTime.isShowing());
	}

	@Test
	public void homeDuringTheSplashOpensNoEditor() throws Exception {
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		Launch.surface(splash.get().p, true);
		// userLeaving stands for pressing Home while the splash still has its surface.
		splash.userLeaving().pause().stop();
		Launch.surface(splash.get().p, false);
		assertTrue(splash.get().isFinishing());
		// No activity was started after the splash was left.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
