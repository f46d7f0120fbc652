/*
 * Undoable edit of one note cell, given by track index, string and tick. It keeps both the new
 * number and the earlier one, so redo and undo apply them by the same rule and then scroll the
 * marker to that cell.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class AddNoteComd extends Command{

    int track;
    int string;
    int tick;
    int num;
    int prevNum;

    public AddNoteComd(int track, int string, int tick, int num, int prevNum){
        this.track = track;
        this.string = string;
        this.tick = tick;
        this.num = num;
        this.prevNum = prevNum;
        // a note number of -2 means the note is removed
        if (num == -2) description = "remove note";
        else description = "add note";
    }

    @Override
    public void redo(Sheet sheet) {
        // The rule: -2 removes, and any value above -2 is written as the note; a value below -2
        // changes nothing but still moves the marker.
        if (this.num == -2) sheet.tracks.get(track).removeNote(string, tick);
        else if (this.num > -2) sheet.tracks.get(track).addNote(string, tick, num);
        sheet.scrollAndRepositionPosMarker(track, string, tick);
    }

    @Override
    public void undo(Sheet sheet) {
        // Undo uses prevNum with the same rule, so prevNum = -2 means the cell was empty before
        // and the note redo added is removed.
        if (this.prevNum == -2) sheet.tracks.get(track).removeNote(string, tick);
        else if (this.prevNum > -2) sheet.tracks.get(track).addNote(string, tick, prevNum);
        sheet.scrollAndRepositionPosMarker(track, string, tick);
    }
}
