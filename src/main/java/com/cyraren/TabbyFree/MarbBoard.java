/*
 * An on-screen number pad drawn over the sheet for entering a note number, with ten digit buttons,
 * two code buttons and two wide buttons. enterMarb opens or closes it and remembers the previous
 * note. touch tracks which button is held, and on release doButtonAction sends digits to
 * sheet.enterNoteMarb, or calls returnNumSelToPrev or lockInNumSelNote with the remembered note
 * and closes the pad. Button sizes and positions depend on orientation; setButtonPositions with
 * redraw rebuilds them.
 */
package com.cyraren.TabbyFree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class MarbBoard {
	boolean show=false;
	
	/**
	 * The value last sent to the sheet; -1 and -2 come from buttons 10 and 11.
	 */
	int curNumShow=-2;
	int prevNoteAtPos;
	
	/**
	 * True when the next digit starts a new number, false when it will be appended as a second
	 * digit.
	 */
	boolean firstDigit=false;
	
	private int pressedButton=-1;
	
	private final int numButtons =14;
	private final Button[] buttons = new Button[numButtons];
	private final Bitmap[] bmps= new Bitmap[numButtons];
	private final String[] buttonText={"x","_","b","e"};
	final float buttonBordRatio=0.04f;
	
	private Sheet sheet;
	private boolean portrait;
	
	 float buttonBorder;
	 float borderHorizontalSum;
	 float borderVerticalSum;
	
	/**
	 * Reopening resets to first-digit entry; prevNote is passed back to the sheet when button 12
	 * or 13 closes the pad.
	 */
	public void enterMarb(boolean ent,int prevNote){
		firstDigit=true;
		prevNoteAtPos=prevNote;
		show=ent;
	}
	private void enterNum(int n){
		// Numbers have at most two digits: pressing 1 then 2 sends 1 and then 12, and a following
		// 5 starts over at 5; negative codes reset to first-digit entry.
		if (firstDigit||n<0){
			curNumShow=n;
			if (n>=0){  firstDigit=false; }
			else {firstDigit=true;}
		} else {
			curNumShow=curNumShow*10+n;
			firstDigit=true;
		}
		sheet.enterNoteMarb(curNumShow);		
	}
	public void doButtonAction(int bnum){
		// Buttons 0-8 are digits 1-9, button 9 is 0, and buttons 10 and 11 send -1 and -2 (labels
		// x and _).
		if (bnum==0) enterNum(1);
		else if (bnum==1) enterNum(2);
		else if (bnum==2) enterNum(3);
		else if (bnum==3) enterNum(4);
		else if (bnum==4) enterNum(5);
		else if (bnum==5) enterNum(6);
		else if (bnum==6) enterNum(7);
		else if (bnum==7) enterNum(8);
		else if (bnum==8) enterNum(9);
		else if (bnum==9) enterNum(0);
		else if (bnum==10) enterNum(-1);
		else if (bnum==11) enterNum(-2);
		else if (bnum==12) {
			sheet.returnNumSelToPrev(prevNoteAtPos);
			enterMarb(false,-1);}
		else if (bnum==13) {
			sheet.lockInNumSelNote(prevNoteAtPos);
			enterMarb(false,-1);}
	}
	
	public MarbBoard(Sheet sheet){
		
		this.sheet=sheet;
		// Labels are drawn at half the sheet text size: bmps[0..8] hold 1-9, bmps[9] holds 0, and
		// bmps[10..13] hold the four buttonText labels.
		final float tSize=sheet.textSize/2;
		portrait=Tabby.portrait;
		int i;
		for (i=1; i<10; i++){
			bmps[i-1]=sheet.tabby.makeTrackLabel(Integer.toString(i),tSize,sheet.textFPaint);
		}
		bmps[9]=sheet.tabby.makeTrackLabel(Integer.toString(0),tSize,sheet.textFPaint);
		for (i=0; i<buttonText.length; i++){
			bmps[i+10]=sheet.tabby.makeTrackLabel(buttonText[i],tSize,sheet.textFPaint);
		}
		// The border sums are set here because the Button constructors below size themselves from
		// them before setButtonPositions runs. In portrait, 6 borders are two margins on each side
		// plus two gaps, and 8 borders are margins plus four row gaps.
		if (portrait){
			buttonBorder=sheet.screenW*buttonBordRatio;
			borderHorizontalSum=6*buttonBorder;
			borderVerticalSum=8*buttonBorder;
		}else{
			buttonBorder=sheet.screenH*buttonBordRatio;
			borderHorizontalSum=8*buttonBorder;
			borderVerticalSum=6*buttonBorder;			
		}
		
		// The last two buttons are the wide ones.
		for (i=0; i<numButtons; i++){
			if (i<numButtons-2)
				buttons[i]=new Button(bmps[i]);
			else
				buttons[i]=new Button(bmps[i],true);
		}
		setButtonPositions(portrait);
	}
	
	
	public void setButtonPositions(boolean portrait){
		setButtonPositions(portrait,false);
	}
	
	
	public void setButtonPositions(boolean portrait,boolean redraw){		
		this.portrait=portrait;
		if (portrait){
			// The sums must change before the redraw below, since redrawButton reads them;
			// buttonBorder keeps the value set at construction.
			borderHorizontalSum=6*buttonBorder;
			borderVerticalSum=8*buttonBorder;
		}else{
			borderHorizontalSum=8*buttonBorder;
			borderVerticalSum=6*buttonBorder;			
		}
		// Redraw comes before positioning because setPos derives r and b from the new w and h.
		if (redraw)
			for (int i=0; i<numButtons; i++){
				buttons[i].redrawButton(buttons[i].origBmp,i>=numButtons-2);
			}

		if (portrait){
			// Portrait layout: digits in a 3x3 grid, then 0, x, _ in one row, then buttons 12 and
			// 13 side by side.
			buttons[0].setPos((int)buttonBorder*2,(int)buttonBorder*2);
			buttons[1].setPos(buttons[0].r+(int)buttonBorder,(int)buttonBorder*2);
			buttons[2].setPos(buttons[1].r+(int)buttonBorder,(int)buttonBorder*2);
			buttons[3].setPos(buttons[0].x,buttons[0].b+(int)buttonBorder);
			buttons[4].setPos(buttons[1].x,buttons[3].y);
			buttons[5].setPos(buttons[2].x,buttons[3].y);
			buttons[6].setPos(buttons[0].x,buttons[3].b+(int)buttonBorder);
			buttons[7].setPos(buttons[1].x,buttons[6].y);
			buttons[8].setPos(buttons[2].x,buttons[6].y);
			buttons[9].setPos(buttons[0].x,buttons[6].b+(int)buttonBorder);
			buttons[10].setPos(buttons[1].x,buttons[9].y);
			buttons[11].setPos(buttons[2].x,buttons[9].y);
			buttons[12].setPos(buttons[0].x,buttons[9].b+(int)buttonBorder);
			buttons[13].setPos(buttons[12].r+(int)buttonBorder,buttons[12].y);			
			
		}else{
			// Landscape layout: rows 1-4, 5-8 and 9,0,x,_, with a fifth column holding 12 above
			// 13.
			buttons[0].setPos((int)buttonBorder*2,(int)buttonBorder*2);
			buttons[1].setPos(buttons[0].r+(int)buttonBorder,(int)buttonBorder*2);
			buttons[2].setPos(buttons[1].r+(int)buttonBorder,(int)buttonBorder*2);
			buttons[3].setPos(buttons[2].r+(int)buttonBorder,(int)buttonBorder*2);
			
			buttons[4].setPos(buttons[0].x,buttons[0].b+(int)buttonBorder);
			buttons[5].setPos(buttons[1].x,buttons[4].y);
			buttons[6].setPos(buttons[2].x,buttons[4].y);
			buttons[7].setPos(buttons[3].x,buttons[4].y);
			
			buttons[8].setPos(buttons[0].x,buttons[4].b+(int)buttonBorder);
			buttons[9].setPos(buttons[1].x,buttons[8].y);
			buttons[10].setPos(buttons[2].x,buttons[8].y);
			buttons[11].setPos(buttons[3].x,buttons[8].y);

			buttons[12].setPos(buttons[3].r+(int)buttonBorder,buttons[0].y);
			buttons[13].setPos(buttons[12].x,buttons[12].b+(int)buttonBorder);

					
		}		
	}



	public void draw(Canvas c){ 
		drawFrame(c);
		drawButtons(c);
	}
	private void drawFrame(Canvas c){
		c.drawRect(buttonBorder, buttonBorder, sheet.screenW-buttonBorder,
				sheet.screenH-buttonBorder,sheet.linePaint);
	}
	private void drawButtons(Canvas c){
		for (int i=0; i<numButtons; i++){
		  // A pressed button is drawn with the sheet's glow paint.
		  if (buttons[i].pressed){
			buttons[i].draw(c, sheet.textFGlow);
		  } else{
			buttons[i].draw(c, null);
		  }
		}
	}
	public void touch(float tx, float ty, int tact){
		if (tact==MotionEvent.ACTION_DOWN){
			// Index of the button under the down point, or -1 when the touch starts off every
			// button.
			pressedButton=pressButtons(tx,ty);				
		} else if (tact==MotionEvent.ACTION_MOVE){
			checkPressedButton(tx,ty);
		} else if (tact==MotionEvent.ACTION_UP || tact==MotionEvent.ACTION_CANCEL) {
			// An action runs only if the finger is still on the pressed button when released;
			// sliding off or a cancelled gesture cancels it.
			if (tact==MotionEvent.ACTION_UP) checkButtonAction();
			unPressButtons();
			pressedButton=-1;
		}		
	}
	private void checkButtonAction(){
		if (pressedButton>=0){
			if (buttons[pressedButton].pressed)
				doButtonAction(pressedButton);
		}
	}
	private void checkPressedButton(float tx, float ty){
		if (pressedButton>=0){
			// Only the button pressed at down changes state; sliding onto another button does not
			// select it.
			if (buttons[pressedButton].contains((int)tx, (int)ty)){
				buttons[pressedButton].pressed=true;
			}else{
				buttons[pressedButton].pressed=false;
			}
		}
	}
	private void unPressButtons(){
		for (int i=0; i<numButtons; i++){
			buttons[i].pressed=false;
		}
	}
	private int pressButtons(float tx, float ty){
		int pb=-1;
		for (int i=0; i<numButtons; i++){
			if (buttons[i].contains((int)tx, (int)ty)){
				pb=i;
				buttons[i].pressed=true;
			}else{
				buttons[i].pressed=false;
			}
		}
		return pb;
	}
	
	
	
	
	private class Button {
		int x,y,w,h,r,b;
		/**
		 * draw and redrawButton share this lock, so a draw cannot use bmp while it is being
		 * recycled and replaced.
		 */
		final Object drawLock=new Object();
		boolean pressed=false;
		Bitmap origBmp;
		Bitmap bmp;
		Button(Bitmap bmpt){
			this(bmpt,false);
		}
		
		Button(Bitmap bmpt,boolean wide){
			origBmp=bmpt;
			redrawButton(bmpt,wide);
		 }
		boolean contains(int tx,int ty){
			if (tx>=x && tx<=r &&ty>=y&&ty<=b) return true;
			else return false;
		}
		void redrawButton(Bitmap bmpt, boolean wide){
			if (bmpt==null)return;
			synchronized(drawLock){
				if (bmp!=null) bmp.recycle();
				if (portrait){
					// Example in portrait with screenW 500: border 20, normal width
					// (500-120)/3=126, wide width (500-100)/2=200.
					if (wide) w=(int)((sheet.screenW - 5*buttonBorder)/2);
					else w=(int)((sheet.screenW - borderHorizontalSum )/3);
					h=(int)((sheet.screenH - borderVerticalSum)/5);
				}else{
					// In landscape the two wide buttons are tall instead: each is half the height
					// after five borders.
					if (wide)h=(int)((sheet.screenH - 5*buttonBorder)/2);
					else h=(int)((sheet.screenH-borderVerticalSum)/3);
					w=(int)((sheet.screenW-borderHorizontalSum)/5);
					
				}
	
				bmp=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
				Canvas c=new Canvas();
				c.setBitmap(bmp);
				// Centres the label; a label larger than the button gets negative offsets and is
				// clipped.
				final int left=w/2-bmpt.getWidth()/2;
				final int top=h/2-bmpt.getHeight()/2;
				c.drawBitmap(bmpt,left,top,null);
	
				c.drawRect(0, 0, w, h, sheet.linePaint);
			}
		}
		void setPos(int x,int y){
			this.x=x;
			this.y=y;
			// Must follow redrawButton, since the right and bottom edges use the current w and h.
			this.r=this.w+x;
			this.b=this.h+y;
		}
		
		void draw(Canvas c,Paint p){
			synchronized(drawLock){
				c.drawBitmap(bmp, x, y,p);
			}
		}
	}
}
