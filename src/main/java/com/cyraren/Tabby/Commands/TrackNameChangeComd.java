/*
 * Undoable rename of one track by index. Redo sets name and undo restores prevName, both through
 * setTrackName, and then the marker moves to that track with -1 for string and tick.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class TrackNameChangeComd extends Command{
    int track;
    String name;
    String prevName;

    public TrackNameChangeComd(int track, String name, String prevName){
        this.track = track;
        this.name = name;
        this.prevName = prevName;
        description = "set track name";
    }

    @Override
    public void redo(Sheet sheet) {
        sheet.setTrackName(track, name, null);
        sheet.scrollAndRepositionPosMarker(track, -1, -1);
    }

    @Override
    public void undo(Sheet sheet) {
        sheet.setTrackName(track, prevName, null);
        sheet.scrollAndRepositionPosMarker(track, -1, -1);
    }
}
