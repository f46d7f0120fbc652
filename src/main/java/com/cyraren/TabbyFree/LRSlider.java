/*
 * A drag bar drawn as an outlined rectangle along the bottom of the panel. setDim fixes its size
 * and travel, touch turns touch events into drags that keep the finger's offset, and draw paints
 * it.
 */
package com.cyraren.TabbyFree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

public class LRSlider {
	int w,h,minW;
	boolean touchingSlider=false;
	int touchOff;
	float touchProx;
	float trackL;
	final RectF rect=new RectF();
	final Paint paint=new Paint();
	final int color=0xffa0ffa0;
	
	public LRSlider(){
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Tabby.strokeW);
		paint.setColor(color);
	}
	public void setMinW(int minW){this.minW=minW;}
	public void setDim(int ww,int hh){
		final int iw=ww-hh;
		setW(iw);		
		setH(hh);
		// Largest left edge: with ww=300 and hh=40 the bar is 260 wide and left stops at
		// panelWi-300.
		trackL=Tabby.panelWi-iw-hh;
	}
	private void setW(int ww){ this.w=ww;}
	private void setH(int hh){this.h=hh;}
	public void updatePos(){setPos(rect.left);}
	public void setPos(float x){
		rect.set(x,Tabby.panelHi-h,w+x,Tabby.panelHi);
	}
	public boolean contains(float tx, float ty){
		return (tx>rect.left-touchProx)&&(tx<rect.right+touchProx)&&
			   (ty>rect.top-touchProx) &&(ty<rect.bottom+touchProx);
	}
	
	public void touch(float tx, int tact){
		if (tx<rect.left-touchProx) return;//touch is left of slider 
		if (tx>rect.right+touchProx) return;
		
		if (tact==MotionEvent.ACTION_DOWN){//initiate move
			touchingSlider=true;
			// The finger's offset inside the bar keeps it from jumping: a down at 70 over left 50
			// gives 20, and a move to 200 puts left at 180.
			touchOff=(int)tx-(int)rect.left;
			
		}else if (tact==MotionEvent.ACTION_UP||
				tact==MotionEvent.ACTION_CANCEL){
			touchingSlider=false;	
			
		}else{
			if (touchingSlider){
				moveLRSlider(tx);
			}
		}
	}
	
	private void moveLRSlider(float tx){
		float xx=tx-touchOff;
		
		// Clamped to the range 0..trackL.
		if (xx<0) xx=0;
		else if (xx>trackL) xx=trackL;
		setPos(xx);
	}
	
	public void draw(Canvas c){
		c.drawRect(rect,paint);
	}
}
