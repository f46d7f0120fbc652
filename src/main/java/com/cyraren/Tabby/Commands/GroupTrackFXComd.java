/*
 * Undoable batch of track effect edits. Redo runs each entry in order and undo runs them in
 * reverse, so the marker ends on the last entry applied.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

import java.util.ArrayList;

public class GroupTrackFXComd extends Command{
    ArrayList<AddTrackFXComd> trackFXComds;

    public GroupTrackFXComd(ArrayList<AddTrackFXComd> trackFXComds){
        this.trackFXComds = trackFXComds;
        description = "set track fx";
    }

    @Override
    public void redo(Sheet sheet) {
        for (int i = 0; i < trackFXComds.size(); i++){
            trackFXComds.get(i).redo(sheet);
        }
    }

    @Override
    public void undo(Sheet sheet) {
        // The reverse pass restores overlapping entries correctly: the first entry's prevVal is
        // written last.
        for (int i = trackFXComds.size()-1; i >= 0; i--){
            trackFXComds.get(i).undo(sheet);
        }
    }
}
