/*
 * Undoable retuning of one track that keeps the new and previous tuning arrays. It passes one of
 * them to changeTrackTuning and then moves the marker to that track, with -1 for string and tick.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class TrackTuningChange extends Command{
    int track;
    int[] tunings;
    int[] prevTunings;

    public TrackTuningChange(int track, int[] tunings, int[] prevTunings){
        this.track = track;
        // The arrays are held by reference, so changing the caller's array afterwards changes what
        // redo or undo applies.
        this.tunings = tunings;
        this.prevTunings = prevTunings;
        description = "track tuning change";
    }

    @Override
    public void redo(Sheet sheet) {
        sheet.changeTrackTuning(track, tunings, null);
        sheet.scrollAndRepositionPosMarker(track, -1, -1);
    }

    @Override
    public void undo(Sheet sheet) {
        sheet.changeTrackTuning(track, prevTunings, null);
        sheet.scrollAndRepositionPosMarker(track, -1, -1);
    }
}
