/*
 * Lays out a centred row of icons and maps touches to an icon index. The sizes come from Tabby's
 * panel dimensions at construction. touch records the icon under the finger during down and move,
 * and draw lifts that icon by a quarter of its height. An up returns the index only if the finger
 * is still over that icon.
 */
package com.cyraren.TabbyFree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;

public class SelectionScreen {

  static final float iconScreenSize = 0.1f;

  Bitmap[] icons;
  float iconW,iconH;

  private final Paint paint = new Paint();
  {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Tabby.strokeW);
    paint.setColor(-1);
  }

  float between;
  float hBet;
  float icBet;
  float wssw;
  float left;
  float top;
  float shift;

  Rect[] iconBoxes;

  int tempItemSelect = -1;
  boolean drawTempSelectBox = false;
  boolean firstTouch = true;

  public SelectionScreen(Bitmap[] icons, float iconHWRat){
    this.icons = icons;

    // Each icon is a tenth of the panel width, with half an icon width between neighbours.
    iconW = iconScreenSize * Tabby.panelW;
    iconH = iconW * iconHWRat;

    between = iconW / 2f;
    hBet = between / 2f;

    icBet = iconW+between;

    // Total row width, e.g. 3 icons of width 40 with gaps of 20 give 160, so left is the panel
    // centre minus 80.
    wssw = (icons.length * iconW) + ((icons.length - 1) * between);

    left = (Tabby.halfPanelW) - (wssw/2f);
    top = (Tabby.halfPanelH) - (iconH/2f);

    shift = iconH/4f;

    iconBoxes = new Rect[icons.length];
    for(int i = 0; i < icons.length; i++){
      iconBoxes[i] = new Rect();
      iconBoxes[i].left = (int) (left + (i * icBet));
      iconBoxes[i].top = (int) top;
      // Hit boxes use each bitmap's own size, not iconW and iconH.
      iconBoxes[i].right = iconBoxes[i].left + icons[i].getWidth();
      iconBoxes[i].bottom = ((int) top) + icons[i].getHeight();
    }
  }

  public int touch(float tx, float ty, int action){
    if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE){
      tempItemSelect = getTouchBox((int) tx, (int) ty);
      drawTempSelectBox = true;
    }
    else if(action == MotionEvent.ACTION_UP){
      // A miss on down or move stores -1, which fails here too.
      if(tempItemSelect >= 0 && tempItemSelect == getTouchBox((int) tx, (int) ty)){
        drawTempSelectBox = false;
        return tempItemSelect;
      }
      else{
        // The first release that selects nothing returns -1, and each later one returns -2.
        if(!firstTouch){
          firstTouch = false;
          return -2;
        }
        else{
          firstTouch = false;
          return -1;
        }
      }
    }
    // Down, move and other non-up actions return -1.
    return -1;
  }

  /**
   * First box containing the point wins; -1 if none.
   */
  public int getTouchBox(int x, int y){
    for(int i = 0; i < iconBoxes.length; i++)
      if(iconBoxes[i].contains(x,y))
        return i;
    return -1;
  }

  public void draw(Canvas canvas){
    canvas.clipRect(0, 0, Tabby.panelW, Tabby.panelH, Region.Op.REPLACE);
    for(int i = 0; i < icons.length; i++){
      if(tempItemSelect == i && drawTempSelectBox){
        canvas.drawBitmap(icons[i], iconBoxes[i].left, top-shift, null);
      }
      else{
        canvas.drawBitmap(icons[i], iconBoxes[i].left, top, null);
      }
    }
  }
}
