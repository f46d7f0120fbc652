/*
 * Undoable insertion or removal of quarter beats inside one track from a given tick. A positive qb
 * inserts and a negative qb removes -qb beats, undo does the opposite, and both steps then move
 * the marker to that track and tick.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class InsertTrackSpaceComd extends Command{
    int track;
    int tick;
    int qb;

    public InsertTrackSpaceComd(int track, int tick, int qb){
        this.track = track;
        this.tick = tick;
        this.qb = qb;
        if (this.qb > 0) description = "insert space in track";
        else description = "remove space from track";
    }

    @Override
    public void redo(Sheet sheet) {
        // E.g. qb = -2: redo removes 2 quarter beats at tick, and undo inserts 2 back at the same
        // tick.
        if (this.qb < 0) sheet.removeQtrBeatsTrack(this.track, this.tick, -this.qb, null);
        else sheet.insertQtrBeatsTrack(this.track, this.tick, this.qb, null);
        sheet.scrollAndRepositionPosMarker(this.track, -1, this.tick);
    }

    @Override
    public void undo(Sheet sheet) {
        if (this.qb < 0) sheet.insertQtrBeatsTrack(this.track, this.tick, -this.qb, null);
        else sheet.removeQtrBeatsTrack(this.track, this.tick, this.qb, null);
        sheet.scrollAndRepositionPosMarker(this.track, -1, this.tick);
    }
}
