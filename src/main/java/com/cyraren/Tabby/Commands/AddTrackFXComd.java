/*
 * Undoable add or removal of one timed effect on a single track, chosen by fxid: 1 instrument, 2
 * volume, 3 bend, 4 modulation, 5 pan, 6 reverb, 7 chorus. Redo writes val and undo writes prevVal
 * through the matching add method at tick. When the value is the 10000 marker, the matching remove
 * method is called at sheetTick instead. Both steps then move the marker to the track at
 * sheetTick.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class AddTrackFXComd extends Command {
    int fxid;
    int tick;
    int sheetTick;
    int track;
    int val;
    int prevVal;
    boolean prevValExists, newValExists;

    /**
     * The track index comes second, before tick, so a caller that swaps them edits the wrong track
     * or tick without any error.
     */
    public AddTrackFXComd(int fxid, int track, int tick, int sheetTick, int val, int prevVal){
        this.fxid = fxid;
        this.tick = tick;
        this.sheetTick = sheetTick;
        this.track = track;
        this.val = val;
        this.prevVal = prevVal;
        // 10000 marks a missing value
        this.prevValExists = prevVal != 10000;
        this.newValExists = val != 10000;
        // The wording joins the verb and the effect name, e.g. fxid 5 with val 10000 gives "remove
        // pan", and fxid 3 with val 40 gives "add bend".
        if (newValExists) description = "add ";
        else description = "remove ";
        // An id outside 1 to 7 is labelled "track fx"; redo and undo then match no branch and only
        // move the marker.
        if (fxid == 2) description += "track volume change";
        else if (fxid == 3) description += "bend";
        else if (fxid == 7) description += "chorus";
        else if (fxid == 1) description += "instrument change";
        else if (fxid == 4) description += "modulation";
        else if (fxid == 5) description += "pan";
        else if (fxid == 6) description += "reverb";
        else description += "track fx";
    }

    @Override
    public void redo(Sheet sheet) {
        // Each fxid branch here must agree with the constructor's label and with the same branch
        // in undo; a new effect id needs all three.
        if (fxid == 3) {
            // Adding takes tick while removing takes sheetTick, so both must be valid for redo and
            // undo to act on the same event.
            if (newValExists) sheet.tracks.get(track).addBendChange(tick, val, null, -1);
            else sheet.tracks.get(track).remBendChange(sheetTick, null, -1);
        }
        else if (fxid == 7) {
            if (newValExists) sheet.tracks.get(track).addChorusChange(tick, val, null, -1);
            else sheet.tracks.get(track).remChorusChange(sheetTick, null, -1);
        }
        else if (fxid == 1) {
            if (newValExists) sheet.tracks.get(track).addInstChange(tick, val, null, -1);
            else sheet.tracks.get(track).remInstChange(sheetTick, null, -1);
        }
        else if (fxid == 4) {
            if (newValExists) sheet.tracks.get(track).addModChange(tick, val, null, -1);
            else sheet.tracks.get(track).remModChange(sheetTick, null, -1);
        }
        else if (fxid == 5) {
            if (newValExists) sheet.tracks.get(track).addPanChange(tick, val, null, -1);
            else sheet.tracks.get(track).remPanChange(sheetTick, null, -1);
        }
        else if (fxid == 6) {
            if (newValExists) sheet.tracks.get(track).addRevChange(tick, val, null, -1);
            else sheet.tracks.get(track).remRevChange(sheetTick, null, -1);
        }
        else if (fxid == 2) {
            if (newValExists) sheet.tracks.get(track).addVolumeChange(tick, val, null, -1);
            else sheet.tracks.get(track).remVolumeChange(sheetTick, null, -1);
        }
        // This runs even when no fxid branch matched, so the marker moves although nothing
        // changed.
        sheet.scrollAndRepositionPosMarker(track, -1, sheetTick);
    }

    @Override
    public void undo(Sheet sheet) {
        // Undo mirrors redo with prevVal. If prevVal was 10000, the track had no such effect
        // before, so undo removes at sheetTick what redo added.
        if (fxid == 3) {
            if (prevValExists) sheet.tracks.get(track).addBendChange(tick, prevVal, null, -1);
            else sheet.tracks.get(track).remBendChange(sheetTick, null, -1);
        }
        else if (fxid == 7) {
            if (prevValExists) sheet.tracks.get(track).addChorusChange(tick, prevVal, null, -1);
            else sheet.tracks.get(track).remChorusChange(sheetTick, null, -1);
        }
        else if (fxid == 1) {
            if (prevValExists) sheet.tracks.get(track).addInstChange(tick, prevVal, null, -1);
            else sheet.tracks.get(track).remInstChange(sheetTick, null, -1);
        }
        else if (fxid == 4) {
            if (prevValExists) sheet.tracks.get(track).addModChange(tick, prevVal, null, -1);
            else sheet.tracks.get(track).remModChange(sheetTick, null, -1);
        }
        else if (fxid == 5) {
            if (prevValExists) sheet.tracks.get(track).addPanChange(tick, prevVal, null, -1);
            else sheet.tracks.get(track).remPanChange(sheetTick, null, -1);
        }
        else if (fxid == 6) {
            if (prevValExists) sheet.tracks.get(track).addRevChange(tick, prevVal, null, -1);
            else sheet.tracks.get(track).remRevChange(sheetTick, null, -1);
        }
        else if (fxid == 2) {
            if (prevValExists) sheet.tracks.get(track).addVolumeChange(tick, prevVal, null, -1);
            else sheet.tracks.get(track).remVolumeChange(sheetTick, null, -1);
        }
        sheet.scrollAndRepositionPosMarker(track, -1, sheetTick);
    }
}
