/*
 * Shows a full-screen splash animation and then opens the main activity. onCreate reads the screen
 * size, loads a sprite sheet and its frame info from the assets, scales them, and passes them to
 * Ani and AniHandler. When the panel's surface exists, a thread steps the animation in fixed 50 ms
 * steps and draws each frame through an offscreen bitmap. After 3000 ms of animation time,
 * exitSplash starts the Tabby activity unless back or home has cleared the launch flag, and then
 * finishes.
 */
package com.cyraren.TabbyFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

public class Splash extends Activity {
	/**
	 * The UI thread writes this flag from key and leave events, and the render thread reads it in
	 * exitSplash.
	 */
	private final AtomicBoolean launch = new AtomicBoolean(true);
	Panel p;
	protected int _splashTime = 3000; // time to display the splash screen in ms
	protected Handler _exitHandler = null;
	protected Runnable _exitRunnable = null;
	protected float panelW, panelH;
	/**
	 * The middle of the screen, where the animation is drawn.
	 */
	protected int drawx, drawy;
	private Bitmap bmp;
	private final SpriteInfo spin = new SpriteInfo();
	private final Matrix mat = new Matrix();
	private final Ani ani = new Ani();
	private final AniHandler aniHand = new AniHandler();
	/**
	 * Full-screen offscreen buffer; each frame is composed here and then copied to the surface.
	 */
	private Bitmap pbmp;
	private Canvas pcan;
	private final String aniName = "splash.png";
	private final String aniInfo = "splash.wav";
	private int dt = 50; //animation step length in ms

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

      //no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		//full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//get screen dimen
        WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		panelW = d.getWidth();
		drawx = (int)panelW/2;
		panelH = d.getHeight();
		drawy = (int)panelH/2;

        //load the pngs
        loadSplashAni();

		//panels
		pbmp = Bitmap.createBitmap((int)panelW, (int)panelH, Bitmap.Config.ARGB_4444);
		pcan = new Canvas(pbmp);
		p = new Panel(this);
        setContentView(p);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Back or home pressed stops the launch, and the event still goes on to the default
        // handling.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) && event.getAction() == KeyEvent.ACTION_DOWN)
			launch.set(false);
    	return super.dispatchKeyEvent(event);
    }

    /** The home key never reaches dispatchKeyEvent; leaving the splash by it lands here. */
    @Override
    protected void onUserLeaveHint() {
        launch.set(false);
    }

    /**
     * Scales the sheet so its height is the screenSize fraction of the panel height, keeping the
     * aspect ratio, with the width rounded up to a multiple of cols so every frame column has the
     * same whole width. For example, panelH 800 and screenSize 0.5 give newH 400; a 600x200 sheet
     * gives newW 1200; with 7 columns the remainder is 3, so newW becomes 1204. Any exception is
     * only printed, and the Ani setup is skipped.
     */
    private void loadSplashAni() {
		try {
			AssetFileDescriptor afd = getAssets().openFd(aniName);
			bmp = BitmapFactory.decodeStream(afd.createInputStream());
			afd.close();
			afd = getAssets().openFd(aniInfo);
			spin.read(new BufferedReader(new InputStreamReader(afd.createInputStream())));
			afd.close();
			int newH = (int)(panelH*spin.screenSize);
			//keep the aspect ratio, width padded to a multiple of the frame columns
			int newW = (int)((float)newH * bmp.getWidth() / bmp.getHeight());
			if (newW%spin.cols != 0)
				newW += spin.cols - (newW%spin.cols);
			mat.setScale((float)newW/bmp.getWidth(), (float)newH/bmp.getHeight());
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, false);
			ani.Initialise(bmp, spin);
			aniHand.setAni(ani);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }


	/**
	 * Runs on the render thread once its loop ends.
	 */
	private void exitSplash() {
		//we don't want this to be called if the back or home key is pressed
		if (launch.get()) {
			final Intent intent = new Intent("com.cyraren.TabbyFree.Tabby");
			startActivity(intent);
		}
		// The splash finishes in every case, launch or not.
		finish();
	}

	class Panel extends SurfaceView implements SurfaceHolder.Callback {
		public Panel(Context context) {
			super(context);
			getHolder().addCallback(this);
		}

		@Override
		public void onDraw(Canvas canvas){
			if (canvas !=null) {
				// The frame is composed offscreen first and then copied whole onto the surface
				// canvas.
				pcan.drawColor(Color.BLACK);
				aniHand.draw(pcan, drawx, drawy, null);
				canvas.drawBitmap(pbmp, 0, 0, null);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new thread is made for each created surface, since a finished Thread cannot be
			// started again.
			splashThread = new SplashThread(holder, p);
			splashThread.setRunning(true);
			splashThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stops the thread and joins it, retrying after interrupts, so the thread no longer
			// draws on this holder once the method returns.
			retry = true;
			splashThread.setRunning(false);
			while(retry){
				try {
					splashThread.join();
					retry = false;
				} catch (InterruptedException e) {}//we will try it again and again
			}
		}
	}

	private boolean retry;
	private SplashThread splashThread;
	class SplashThread extends Thread {

	    /**
	     * currentTime starts at 0, so the first delta is huge and is capped at 250: the first pass
	     * runs 5 steps of 50 ms and sets showTime to 250.
	     */
	    long newTime, currentTime, showTime, accumulator;
	    float deltaTime;

	    private volatile boolean _run = false;
	    private SurfaceHolder _surfaceHolder;
	    private Panel _panel;

	    public SplashThread(SurfaceHolder surfaceHolder, Panel panel){
	        _surfaceHolder = surfaceHolder;
	        _panel = panel;
	    }

	    public void setRunning(boolean run){
	        _run = run;
	    }

	    @Override
	    public void run(){
	        while(_run){
	            newTime = System.currentTimeMillis();
	            deltaTime = newTime - currentTime;

	            if (deltaTime > 250)
	                //cap the delta t
	                deltaTime = 250;
	            currentTime = newTime;

	            accumulator += deltaTime;
	            //so that consistent delta ts are used can also catch the frames that were skipped
	            //by adding together time they missed
	            while (accumulator >= dt) {
	            	aniHand.Advance();
	            	accumulator -= dt;
	            	showTime += dt;
	            }
	            render();
				// 3000 ms of animation time is 60 steps; a wall-clock gap above 250 ms counts only
				// as 250.
				if (showTime >= _splashTime)
					_run = false;
	        }
			// Reached whether the time ran out or surfaceDestroyed called setRunning(false).
			exitSplash();
	    }

	    private void render() {
	        Canvas c = null;
	        try {
	            // lockCanvas can return null; onDraw then skips drawing, and nothing is posted.
	            c = this._surfaceHolder.lockCanvas(null);
	            synchronized (this._surfaceHolder) {
	                this._panel.onDraw(c);
	            }
	        } finally {
	            if (c != null) {
	                this._surfaceHolder.unlockCanvasAndPost(c);
	            }
	        }
	    }
	}
}
