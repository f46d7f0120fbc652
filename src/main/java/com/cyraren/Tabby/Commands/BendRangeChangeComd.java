/*
 * Undoable global bend-range setting that hands the new or previous range to
 * sheet.tabby.setBendRange and, unlike the track commands, moves no marker.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class BendRangeChangeComd extends Command {
    int bendR;
    int prevBendR;

    public BendRangeChangeComd(int bendR, int prevBendR){
        this.bendR = bendR;
        this.prevBendR = prevBendR;
        description = "set bend range";
    }

    @Override
    public void redo(Sheet sheet) {
        sheet.tabby.setBendRange(bendR, null);
    }

    @Override
    public void undo(Sheet sheet) {
        sheet.tabby.setBendRange(prevBendR, null);
    }
}
