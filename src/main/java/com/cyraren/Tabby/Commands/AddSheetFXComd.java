/*
 * Undoable add or removal of a sheet-wide effect at one tick. Only fxid 1, a tempo change, alters
 * the sheet; any other id only sets the description and moves the marker. Redo applies val and
 * undo applies prevVal, and a missing value turns either step into a removal.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class AddSheetFXComd extends Command {
    int fxid;
    int tick;
    int sheetTick;
    int val;
    int prevVal;
    boolean newValExists, prevValExists;

    public AddSheetFXComd(int fxid, int tick, int sheetTick, int val, int prevVal){
        this.fxid = fxid;
        this.tick = tick;
        this.sheetTick = sheetTick;
        this.val = val;
        this.prevVal = prevVal;
        // -1 marks a missing value
        this.newValExists = val != -1;
        this.prevValExists = prevVal != -1;
        if (newValExists) description = "add ";
        else description = "remove ";
        if (fxid == 1) description += "tempo change";
        else description += "sheet fx";
    }

    @Override
    public void redo(Sheet sheet) {
        if (fxid == 1) {
            // Adding is keyed by tick but removal by sheetTick, so a caller must fill in both.
            if (newValExists) sheet.addTempoChange(tick, val, null);
            else sheet.remTempoChange(sheetTick, null);
        }
        sheet.scrollAndRepositionPosMarker(-1, -1, sheetTick);
    }

    @Override
    public void undo(Sheet sheet) {
        if (fxid == 1) {
            // If there was no earlier tempo change (prevVal -1), undo deletes whatever redo placed
            // at sheetTick.
            if (prevValExists) sheet.addTempoChange(tick, prevVal, null);
            else sheet.remTempoChange(sheetTick, null);
        }
        sheet.scrollAndRepositionPosMarker(-1, -1, sheetTick);
    }
}
