package com.cyraren.TabbyFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does the Android host's part for the app on Robolectric. Run with
 * mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** Hands a panel its surface, which starts the app's own loop thread; false takes it away again. */
	static void surface(SurfaceView panel, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(panel).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) callback.surfaceCreated(holder);
			else callback.surfaceDestroyed(holder);
		}
	}

	/** Accepts every file the app plays, as an audio device would, lasting a second. */
	static void acceptMedia() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Starts Splash, waits for the intent it starts and starts the activity that intent resolves to. */
	static Tabby start() throws Exception {
		acceptMedia();
		Application app = RuntimeEnvironment.getApplication();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		surface(splash.p, true);
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50);
			next = shadowOf(app).getNextStartedActivity();
		}
		ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
		Class<? extends Activity> cls = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
		return (Tabby) Robolectric.buildActivity(cls, next).setup().get();
	}

	@Test
	public void run() throws Exception {
		Tabby tabby = start();
		surface(tabby.p, true);
		Thread.sleep(500);
		Bitmap screen = Bitmap.createBitmap(Tabby.panelWi, Tabby.panelHi, Bitmap.Config.ARGB_8888);
		tabby.p.onDraw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		surface(tabby.p, false);
		System.out.println("Started Splash, then " + tabby.getClass().getSimpleName() + " through "
				+ tabby.getIntent().getAction() + ": " + tabby.sheet.numTracks + " track(s), "
				+ tabby.sheet.totalTicks + " ticks at " + tabby.sheet.tempo + " bpm, screen "
				+ Tabby.panelWi + "x" + Tabby.panelHi + " written to target/screen.png");
	}
}
