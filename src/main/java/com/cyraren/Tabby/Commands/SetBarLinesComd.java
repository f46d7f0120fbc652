/*
 * Undoable change of the measure layout from one tick onward. The constructor keeps a copy of the
 * sheet's whole earlier bar-change list. Redo redraws measures from tick with qbpm, and undo
 * replaces sheet.tickBarChanges with fresh copies of that snapshot before redrawing all measures.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;
import com.cyraren.TabbyFree.TrackEffect;

import java.util.ArrayList;

public class SetBarLinesComd extends Command{
    int tick;
    int qbpm;

    TrackEffect[] prevTickBarChanges;

    public SetBarLinesComd(ArrayList<TrackEffect> prevTickBarChanges, int tick, int qbpm){
        this.tick = tick;
        this.qbpm = qbpm;
        // Each entry passes through copy(), so the snapshot holds what copy returns, not the
        // entries of the caller's list.
        this.prevTickBarChanges = new TrackEffect[prevTickBarChanges.size()];
        for (int i = 0; i < this.prevTickBarChanges.length; i++){
            this.prevTickBarChanges[i] = prevTickBarChanges.get(i).copy();
        }
        description = "set measures";
    }

    @Override
    public void redo(Sheet sheet) {
        sheet.redrawMeasuresFromTick(tick, qbpm, null);
        sheet.scrollAndRepositionPosMarker(-1, -1, tick);
    }

    @Override
    public void undo(Sheet sheet) {
        sheet.tickBarChanges.clear();
        for (int i = 0; i < prevTickBarChanges.length; i++){
            // The snapshot is copied again on every undo, so repeated undo and redo start each
            // time from the same stored entries.
            sheet.tickBarChanges.add(prevTickBarChanges[i].copy());
        }
        sheet.redrawMeasures();
        sheet.scrollAndRepositionPosMarker(-1, -1, tick);
    }
}
