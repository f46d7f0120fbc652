/*
 * Undoable lengthening or shortening of the sheet's end by a signed count of quarter beats: redo
 * applies the change, undo applies its opposite, and both then call repositionToEnd.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class AddEndSpaceComd extends Command {
    int qtrBeats;

    public AddEndSpaceComd(int qtrBeats){
        this.qtrBeats = qtrBeats;
        // The sign picks the wording, e.g. qtrBeats = -4 gives "remove 4 qtr. beats at end"; zero
        // counts as an add.
        if (qtrBeats < 0) description = "remove " + Integer.toString(-qtrBeats) + " qtr. beats at end";
        else description = "add " + Integer.toString(qtrBeats) + " qtr. beats at end";
    }

    @Override
    public void redo(Sheet sheet) {
        if (qtrBeats < 0) sheet.removeTicksFromEnd(-qtrBeats, null);
        else sheet.addTicksAtEnd(qtrBeats, null);
        sheet.repositionToEnd();
    }

    @Override
    public void undo(Sheet sheet) {
        if (qtrBeats < 0) sheet.addTicksAtEnd(-qtrBeats, null);
        else sheet.removeTicksFromEnd(qtrBeats, null);
        sheet.repositionToEnd();
    }
}
