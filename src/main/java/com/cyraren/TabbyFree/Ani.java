/*
 * Describes one animation stored as a horizontal strip of equal frames, with frame size, frame
 * count, pace and a hit box, which AniHandler reads to step through and draw frames.
 */
package com.cyraren.TabbyFree;

import android.graphics.Bitmap;

public class Ani {

    public Bitmap mAnimation ;
    public int mSpriteHeight, mSpriteWidth ;

    // Frame related, time and position
    public int mNoOfFrames, mNumCols, incPerFrame = 1;
    public int halfW, halfH;
    public boolean loop;

    // Collision
    public float leftHB, topHB, rightHB, bottomHB;

    public void Initialise(Bitmap theBitmap, SpriteInfo spin) {
        Initialise(theBitmap, spin.cols, spin.frames, spin.loop, spin.frameLen, spin.lhb, spin.thb, spin.rhb, spin.bhb);
    }

    public void Initialise(Bitmap theBitmap, int cols, int theFrameCount, boolean loop, float lhb, float thb, float rhb, float bhb) {
        Initialise(theBitmap, cols, theFrameCount, loop, 1, lhb, thb, rhb, bhb);
    }

    /**
     * Frame width is the bitmap width divided by cols, truncated: a 400 px strip with 4 cols gives
     * 100 px frames and halfW 50.
     */
    public void Initialise(Bitmap theBitmap, int cols, int theFrameCount, boolean loop, int inc, float lhb, float thb, float rhb, float bhb) {
        this.loop = loop;

        mAnimation = theBitmap ;

        mSpriteHeight = theBitmap.getHeight() ;
        halfH = mSpriteHeight / 2;
        mSpriteWidth = theBitmap.getWidth() / cols ;
        halfW = mSpriteWidth / 2;

        mNumCols = cols ;
        mNoOfFrames = theFrameCount ;
        incPerFrame = inc;

        // Hit box edges are fractions of the frame size; lhb 0.1 on a 100 px frame gives leftHB
        // 10.
        leftHB = mSpriteWidth * lhb;
        topHB = mSpriteHeight * thb;
        rightHB = mSpriteWidth * rhb;
        bottomHB = mSpriteHeight * bhb;
    }

}
