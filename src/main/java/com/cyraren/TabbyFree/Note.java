package com.cyraren.TabbyFree;

/**
 * Plain holder pairing a note number with its string and tick.
 */
public class Note{

	int num, tick, string;
	public Note(int string, int tick,  int num){
		this.tick=tick;
		this.num=num;
		this.string=string;
	}

}
