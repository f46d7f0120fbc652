/*
 * Undoable instrument assignment for a whole track, stored as the new and previous instrument
 * numbers. Redo and undo pass one of them to setTrackInst and then move the marker to that track,
 * with -1 for string and tick.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class TrackInstChangeComd extends Command{
    int track;
    int inst;
    int prevInst;

    public TrackInstChangeComd(int track, int inst, int prevInst){
        this.track = track;
        this.inst = inst;
        this.prevInst = prevInst;
        description = "set track instrument";
    }

    @Override
    public void redo(Sheet sheet) {
        sheet.setTrackInst(track, inst, null);
        sheet.scrollAndRepositionPosMarker(track, -1, -1);
    }

    @Override
    public void undo(Sheet sheet) {
        sheet.setTrackInst(track, prevInst, null);
        sheet.scrollAndRepositionPosMarker(track, -1, -1);
    }
}
