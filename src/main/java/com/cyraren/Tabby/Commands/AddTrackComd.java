/*
 * Undoable insertion or deletion of a whole track at position pos. A non-null track means an
 * insert, and a null track with a non-null prevTrack means a delete. The stored Track object is
 * put back or taken out on the opposite step.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;
import com.cyraren.TabbyFree.Track;

public class AddTrackComd extends Command{
    int pos;
    Track track;
    Track prevTrack;

    public AddTrackComd(int pos, Track track, Track prevTrack){
        this.pos = pos;
        this.track = track;
        this.prevTrack = prevTrack;
        if (track != null) description = "add track";
        else description = "remove track";
    }

    @Override
    public void redo(Sheet sheet) {
        // If both track and prevTrack are null, redo and undo do nothing, not even move the
        // marker.
        if (track != null) {
            sheet.addTrack(track, pos);
            sheet.scrollAndRepositionPosMarker(pos, -1, -1);
        }
        else if (prevTrack != null) {
            sheet.removeTrackByOrder(pos, null);
            // After a removal the marker goes to the track before, e.g. deleting at pos 3 focuses
            // track 2; deleting at pos 0 passes -1.
            sheet.scrollAndRepositionPosMarker(pos-1, -1, -1);
        }
    }

    @Override
    public void undo(Sheet sheet) {
        if (track != null) {
            sheet.removeTrackByOrder(pos, null);
            sheet.scrollAndRepositionPosMarker(pos-1, -1, -1);
        }
        else if (prevTrack != null) {
            sheet.addTrack(prevTrack, pos);
            sheet.scrollAndRepositionPosMarker(pos, -1, -1);
        }
    }
}
