package com.cyraren.TabbyFree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

/**
 * Tracks playback position for an Ani; several handlers can share one Ani.
 */
public class AniHandler {

    private int mCurrentFrame;
    private int incCounter = 0 ;

    public Ani ani;

    /**
     * ani must be set before Advance, goToFrame or draw is called.
     */
    public AniHandler() {
    }

    public AniHandler(Ani ani) {
        this.ani = ani;
        mCurrentFrame = 0 ;
    }

    public void setAni(Ani ani) {
        this.ani = ani;
        mCurrentFrame = 0 ;
        incCounter = 0;
    }

    // Advance the animation 1 frame, or return true if it has ended (non looping animations only)
    public boolean Advance()
    {
        boolean ended = false;

        // A non-looping animation stays on its last frame and reports the end each call.
        if (!ani.loop && mCurrentFrame == ani.mNoOfFrames-1)
            // At end of a non looping animation
            ended = true;
        else
        {
            // Increment and check the frame counter
            incCounter++;
            // Moves one frame only every incPerFrame calls; with 3, a frame lasts three calls.
            if (incCounter >= ani.incPerFrame)
            {
                incCounter = 0;
                mCurrentFrame++;
                if (mCurrentFrame >= ani.mNoOfFrames)
                {
                    // Adjust for any previous carry over
                    mCurrentFrame %= ani.mNoOfFrames;
                }
            }
        }

        return ended;
    }

    // Move the specified number of frames.
    public void AdvanceXFrames(int frames)
    {
        // Only wraps past the end; a negative count leaves a negative frame.
        mCurrentFrame += frames;

        if (mCurrentFrame >= ani.mNoOfFrames)
        {
            // Adjust for any previous carry over
            mCurrentFrame %= ani.mNoOfFrames;
        }
    }

    // Sets the current frame number
    public void goToFrame(int f)
    {
        // Clamps into 0 to mNoOfFrames-1 instead of wrapping.
        if (f < 0)
            f = 0;
        else if (f >= ani.mNoOfFrames)
            f = ani.mNoOfFrames-1;

        mCurrentFrame = f;
    }

    public void draw(Canvas c, int drawx, int drawy, Paint p) {

        // Calc the correct position to draw it
        int left = drawx - ani.halfW;
        int top = drawy - ani.halfH;

        // set clip region
        c.clipRect(left, top, left+ani.mSpriteWidth, top + ani.mSpriteHeight, Region.Op.REPLACE) ;

        // draw the strip shifted so the current frame lies in the clip region
        c.drawBitmap(ani.mAnimation, left - (mCurrentFrame * ani.mSpriteWidth) , top, p );

    }

}
