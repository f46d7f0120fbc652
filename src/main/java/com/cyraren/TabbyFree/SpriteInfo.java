package com.cyraren.TabbyFree;

import java.io.BufferedReader;

/**
 * Sprite sheet layout and touch bounds loaded from a text asset.
 */
public class SpriteInfo {
//click area width
	int w, h;
//frameLen is # of update cycles each frame should be displayed for
	int frameLen, frames, cols;
//screen size is desired scaled height of img as a fraction of the screen height (eg .5f for half the screen)
	float screenSize, screenSizeW;
//loop being false indicates it will only display once, otherwise will always display
	boolean loop;
//rhb right hand bound of touch area in sprite, with center of mass at 0, fraction of total width eg. right hand bound at center of sprite sh be rhb = .5f
//negative rhb indicate left of center mass so rhb = -.2f shd be a touch area .2 of the width to left of center
	float lhb, thb, rhb, bhb;
	/**
	 * Expects eight "key:value" lines in fixed order, reading only the value after the first
	 * colon; a short or malformed file throws.
	 */
	public void read(BufferedReader in) throws Exception {
		String[] line = in.readLine().split(":");
		frames = Integer.parseInt(line[1]);
		line = in.readLine().split(":");
		frameLen = Integer.parseInt(line[1]);
		// Frames are assumed to lie in a single row, one column per frame.
		cols = frames;
		line = in.readLine().split(":");
		screenSize = Float.parseFloat(line[1]);
		line = in.readLine().split(":");
		int l = Integer.parseInt(line[1]);
		// Any positive value turns looping on; 0 or negative plays once.
		if (l > 0) loop = true;
		else loop = false;
		line = in.readLine().split(":");
		lhb = Float.parseFloat(line[1]);
		line = in.readLine().split(":");
		thb = Float.parseFloat(line[1]);
		line = in.readLine().split(":");
		rhb = Float.parseFloat(line[1]);
		line = in.readLine().split(":");
		bhb = Float.parseFloat(line[1]);
	}

	public void setToDefault(int height) {
		frames = 1;
		frameLen = 1;
		cols = frames;
		// Picks the screen fraction that keeps the image at its own pixel height.
		screenSize = (float)height/Tabby.panelH;
		loop = false;
		lhb = 0.5f;
		thb = 0.5f;
		rhb = 0.5f;
		bhb = 0.5f;
	}
}
