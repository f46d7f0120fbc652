/*
 * Draws non-negative integers using a bitmap strip of ten equal-height digit glyphs stacked
 * vertically, with the glyph for digit d at row d. drawInt splits the number into decimal digits
 * and places each in its own w-by-h cell from right to left through drawDigit.
 */
package com.cyraren.TabbyFree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

public class NumDraw {

  private int w;
  private int h;
  private Bitmap numSheet;

  boolean debug = true;

  public NumDraw(Bitmap ns){
    numSheet = ns;
    // Each glyph cell is one tenth of the sheet's height and its full width.
    h = numSheet.getHeight() / 10;
    w = numSheet.getWidth();
  }

  public void drawInt(Canvas c, int x, int y, int num, Paint paint){
    int digits = (int) Math.log10(num) + 1;
    int right = x + w*digits;
    for(int i = 0; i < digits; i++){
      float fpow = (float) Math.pow(10d, i+1);
      float littlefpow = (float) Math.pow(10d, i);
      // Gets digit i by taking num mod 10^(i+1) and dividing by 10^i; for 472 and i=1 this is
      // (472-400)/10 = 7.2, truncated to 7.
      int dig = (int) (( num - ((int) fpow)*((int) (num/fpow)) ) / littlefpow);
      drawDigit(c, right-((i+1)*w), y,dig,paint);
      
    }
    
    if(debug){
      Log.v("draw int", "*********************************digits:" + digits);
      debug = false;
    }
  }

  public void drawDigit(Canvas c, int x, int y, int dig, Paint paint){
    // REPLACE discards any earlier clip, so only this one cell is painted.
    c.clipRect(x, y, x+w, y+h, Region.Op.REPLACE);
    // Shifting the sheet up by h*dig puts glyph dig inside the clipped cell: with h 20 and dig 3,
    // sheet rows 60 to 79 show.
    c.drawBitmap(numSheet, x, y - h*dig, paint);
  }

  public void drawDigit(Canvas c, int x, int y, int dig){
    drawDigit(c, x, y, dig, null);
  }
}
