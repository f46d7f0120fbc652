/*
 * Undoable batch of per-string effect edits. Redo applies the entries in list order and undo
 * reverts them from last to first; an empty list changes nothing.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

import java.util.ArrayList;

public class GroupStringFXComd extends Command{

    ArrayList<AddStringFXComd> stringFXComds;

    public GroupStringFXComd(ArrayList<AddStringFXComd> stringFXComds){
        this.stringFXComds = stringFXComds;
        description = "set string fx";
    }

    @Override
    public void redo(Sheet sheet) {
        for (int i = 0; i < stringFXComds.size(); i++){
            stringFXComds.get(i).redo(sheet);
        }
    }

    @Override
    public void undo(Sheet sheet) {
        // For entries on the same string and tick, the backward loop leaves the earliest entry's
        // prevVal as the restored value.
        for (int i = stringFXComds.size()-1; i >= 0; i--){
            stringFXComds.get(i).undo(sheet);
        }
    }
}
