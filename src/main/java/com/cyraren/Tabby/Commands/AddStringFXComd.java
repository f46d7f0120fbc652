/*
 * Undoable add or removal of a per-string effect within one track. fxid 1 edits that string's
 * volume changes through the track's strings array; any other id only sets a description and moves
 * the marker. Redo writes val and undo writes prevVal, and each falls back to removal at sheetTick
 * when its value is the 10000 marker.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class AddStringFXComd extends Command {
    int fxid;
    int track;
    int string;
    int tick;
    int sheetTick;
    int val;
    int prevVal;
    boolean newValExists, prevValExists;

    public AddStringFXComd(int fxid, int track, int string, int tick, int sheetTick, int val, int prevVal){
        this.fxid = fxid;
        this.track = track;
        this.string = string;
        this.tick = tick;
        this.sheetTick = sheetTick;
        this.val = val;
        this.prevVal = prevVal;
        // 10000 marks a missing value
        this.newValExists = val != 10000;
        this.prevValExists = prevVal != 10000;
        if (newValExists) description = "add ";
        else description = "remove ";
        if (fxid == 1) description += "string volume change";
        else description += "string fx";
    }

    @Override
    public void redo(Sheet sheet) {
        if (fxid == 1) {
            // The string index goes straight into a plain array, so an out-of-range string throws
            // ArrayIndexOutOfBoundsException.
            if (newValExists) sheet.tracks.get(track).strings[string].addVolChange(tick, val, null, -1, -1);
            else sheet.tracks.get(track).strings[string].remVolChange(sheetTick, null, -1, -1);
        }
        sheet.scrollAndRepositionPosMarker(track, string, sheetTick);
    }

    @Override
    public void undo(Sheet sheet) {
        if (fxid == 1) {
            if (prevValExists) sheet.tracks.get(track).strings[string].addVolChange(tick, prevVal, null, -1, -1);
            else sheet.tracks.get(track).strings[string].remVolChange(sheetTick, null, -1, -1);
        }
        sheet.scrollAndRepositionPosMarker(track, string, sheetTick);
    }
}
