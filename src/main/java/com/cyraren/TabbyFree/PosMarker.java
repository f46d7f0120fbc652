/*
 * Holds the highlighted string and tick of the selected track and draws it: setPos validates and
 * stores a cell, and draw fills that cell and then draws the number wheel over it. setSheet must
 * be called before setPos or draw, since both read the sheet.
 */
package com.cyraren.TabbyFree;

import android.graphics.Canvas;
import android.graphics.Paint;

public class PosMarker {

  Sheet sheet;

  boolean show = false;

  int stringNum;
  int tick;
  int trackNum;

  final Paint paint = new Paint();
  {
    paint.setStyle(Paint.Style.FILL);
  }

  int color = -24416;

  public PosMarker(){
    paint.setColor(color);
  }

  public boolean setPos(int stringNum, int pos){
    // Accepts only a string index inside the selected track and a tick of at least 1; any other
    // input hides the marker.
    if(stringNum >= 0 && stringNum < sheet.tracks.get(sheet.selTrack.get()).numStrings && pos >=1){
      this.stringNum = stringNum;
      tick = pos;
      show = true;
      return true;
    }
    else{
      show = false;
      return false;
    }
  }

  public void setSheet(Sheet sheet){
    this.sheet = sheet;
  }

  public void draw(Canvas c, float leftPos, float topPos, float yoff, float stringH, float tickW, NumSelector numSel){
    if(show){
      // Row offset from the scroll position, moved down one staff height for each track above the
      // selected one.
      float top = ((stringNum - topPos) * stringH) + yoff + (sheet.selTrack.get() * sheet.staffH);
      float left = ((tick - leftPos) * tickW);
      float right = left + tickW;
      float bottom = top + stringH;

      float ll = left;
      // Keeps the fill right of the first tickW column; a cell wholly left of it is skipped.
      if(ll < sheet.tickW)
        ll = sheet.tickW;

      if(ll > right)
        return;

      c.drawRect(ll, top, right, bottom, paint);

      numSel.draw(c, top, left, tickW, stringH, ll);
    }
  }
}
