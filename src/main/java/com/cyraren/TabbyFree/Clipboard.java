/*
 * Holds copied notes together with the string they start on and their string and tick spans.
 */
package com.cyraren.TabbyFree;

import java.util.ArrayList;

public class Clipboard {
    public final ArrayList<Note> relNotes = new ArrayList<Note>();
    public int startString, stringSpan,
               tickSpan;

    boolean empty = true;

    public void add(Note note){
        relNotes.add(note);
    }

    public void clear(){
        relNotes.clear();
    }
}
