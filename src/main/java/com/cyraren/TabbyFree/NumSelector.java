/*
 * Runs a number wheel drawn over one tab cell, where pos is measured in rows and the committed
 * value is pos-2. touch turns a drag into pos changes. On release it either snaps to the nearest
 * row or starts a free spin. advanceState, called once per frame, then applies velocity, friction
 * and rounding, and stop writes and plays the result on the sheet. draw recomputes the screen
 * bounds under boundLock, and contains reads them there, so hit tests and touch's drag offset both
 * use the last drawn layout.
 */
package com.cyraren.TabbyFree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.view.MotionEvent;

public class NumSelector {

  boolean show = true;
  boolean expand = false;

  boolean marbMode = false;

  final AniHandler aniHand = new AniHandler();
  final AniHandler screen = new AniHandler();

  final Paint paint = new Paint();
  {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(-1862270977);
  }

  Sheet sheet;

  public MarbBoard marbBoard;

  boolean touchingWheel = false;
  boolean spinning = false;
  boolean rounding = false;
  /**
   * Kept within 0..101 by moveWheel and advanceState; setPos(p) stores p+2 so that stop commits p
   * again.
   */
  float pos = 0;

  /**
   * Guards the bound fields below, which draw writes and contains reads.
   */
  final Object boundLock = new Object();
  // these are for touch
  int top;
  int b;
  int dtop;
  int db;
  int l;
  int r;
  int h;

  public NumSelector(Sheet sheet){
    this.sheet = sheet;
    marbBoard = new MarbBoard(sheet);
  }

  public void setNumWheel(Ani ani){
    aniHand.setAni(ani);
  }

  public void setScreen(Ani ani){
      screen.setAni(ani);
  }

  //returns true if the point lies within the display, widened by bor
  public boolean contains(float tx, float ty, float bor){
    synchronized(boundLock){
      return (tx > l - bor) && (tx < r + bor) && 
             (ty > dtop - bor) && (ty < db + bor);
    }
  }

  public void stop(boolean stillTouching){
    stop(stillTouching, true);
  }

  /**
   * While the finger stays down, pos stays fractional and the wheel stays expanded; otherwise pos
   * snaps to the nearest integer. With setNote, the truncated pos-2 is written and played, e.g.
   * pos 7 gives 5.
   */
  public void stop(boolean stillTouching, boolean setNote){
    spinning = false;
    rounding = false;
    vel = 0.0f;
    touchingWheel = stillTouching;
    expand = stillTouching;
    if(!stillTouching)
      pos = (float) Math.round(pos);
    if(setNote){
      sheet.setNoteAtCurPos((int) (pos-2));
      sheet.playNoteAtCurPos((int) (pos-2));
    }
  }

  float touchOff;
  public void touch( float tx, float ty, int tact){
    if(tact == MotionEvent.ACTION_DOWN){
      expand = true;
      touchingWheel = true;
      touchTime = lastTouchTime = -1;
      // Keeps the same point of the strip under the finger during the drag; the bracketed term
      // matches startY in draw.
      touchOff = ty - (top - ((pos - 1.5f) * sheet.stringH));
    }
    else if(tact != MotionEvent.ACTION_UP && tact != MotionEvent.ACTION_CANCEL){
      if(touchingWheel){
        lastTouchTime = touchTime;
        touchTime = System.currentTimeMillis();
        oldPos = pos;
        moveWheel(ty-touchOff);
      }
    }
    else{
      if(touchingWheel){
        // A drag with only one move sample, or two in the same ms, gives no velocity; otherwise
        // velocity is scaled per 50 ms, e.g. 0.4 slots over 20 ms gives 1.0.
        if(lastTouchTime != -1 && touchTime != lastTouchTime)
          vel = (50.0f * (pos - oldPos)) / (touchTime - lastTouchTime);
        else
          vel = 0.0f;
        // Slow releases glide to the nearest row, while faster ones are left to advanceState as a
        // free spin.
        if(Math.abs(vel) < spinThresh)
          roundWheel();
        else{
          touchingWheel = false;
          spinning = true;
        }
      }
    }
  }

  /**
   * Plans a glide in steps of about 0.1: pos 6.37 targets 6, dist -0.37, roundTickLen 4, vel
   * -0.0925 per tick. A distance under 0.05 gives zero ticks and stops at once.
   */
  private void roundWheel(){
    targetPos = Math.round(pos);
    float dist = targetPos - pos;
    roundTickLen = Math.round(Math.abs(dist)/0.1f);
    if(roundTickLen == 0){
      stop(false);
    }
    else{
      vel = dist / (float) roundTickLen;
      spinning = true;
      roundTickCount = 0;
      rounding = true;
    }
  }

  private void moveWheel(float wtop){
    // Inverts startY from draw, so the strip's top follows wtop.
    pos = ((top-wtop) / sheet.stringH) + 1.5f;
    if(pos < 0)
      pos = 0.0f;
    else if(pos > 101)
      pos = 101.0f;
  }

  public void setPos(int p){
    pos = (float) p + 2;
  }

  public void advanceState(){
    if(show && spinning){
      pos += vel;
      if(rounding){
        roundTickCount++;
        // After roundTickLen ticks the steps have covered the distance; stop's rounding removes
        // float drift.
        if(roundTickCount >= roundTickLen){
          stop(false);
          return;
        }
      }
      else{
        //not rounding
        if(vel > 0){
          // Vel 0.35 goes 0.25, 0.15, 0.05, then -0.05, which makes roundWheel replace it with a
          // rounding step.
          vel -= friction;
          if(vel < 0)
            roundWheel();
        }
        else if(vel < 0){
          vel += friction;
          if(vel > 0)
            roundWheel();
        }
      }
      // Reaching either end stops the spin there and commits the value.
      if(pos < 0){
        pos = 0;
        stop(false);
      }
      else if(pos > 101){
        pos = 101;
        stop(false);
      }
    }
  }

  float targetPos;

  long touchTime = -1;
  long lastTouchTime;
  float oldPos = 0.0f;
  int roundTickLen;
  int roundTickCount = 0;

  float vel = 0.0f;
  float spinThresh = 0.05f;
  float friction = 0.1f;

  public void draw(Canvas c, float mtop, float mleft, float tickW, float stringH, float lclip){
    if(show){
      // The board fills the whole screen and is drawn before the wheel's clip is set.
      if(marbMode && marbBoard.show){
        c.clipRect(0, 0, sheet.screenW, sheet.screenH, Region.Op.REPLACE);
        marbBoard.draw(c);
      }
      synchronized (boundLock){
        // Expanded, the wheel spans four rows from 1.5 rows above the marked cell; collapsed, only
        // the marked cell's row is shown and hit-tested.
        top = (int) (mtop-(stringH*1.5f));
        h = (int) (stringH*4);
        b = top+h;
        l = (int) mleft;
        r = (int) (mleft+tickW);
        if(expand){
          dtop = top;
          db = dtop + h;
        }
        else{
          dtop = (int) (mtop);
          db = dtop + (int) stringH;
        }
      }
      c.clipRect(lclip, dtop, r, db, Region.Op.REPLACE);
      c.drawRect(l, dtop, r, db, paint);

      // E.g. top 100, stringH 20 and pos 5 start the strip at y 30.
      float startY = top-((pos-1.5f)*stringH);
      c.drawBitmap(aniHand.ani.mAnimation, mleft, startY , null);
      c.drawBitmap(screen.ani.mAnimation, mleft, top , null);
    }
  }
}
