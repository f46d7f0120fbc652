/*
 * Undoable batch of sheet effect edits. Redo replays the entries in order and undo replays them
 * backwards, so each step moves the marker to its own tick.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

import java.util.ArrayList;

public class GroupSheetFXComd extends Command{
    ArrayList<AddSheetFXComd> sheetFXComds;

    public GroupSheetFXComd(ArrayList<AddSheetFXComd> sheetFXComds){
        this.sheetFXComds = sheetFXComds;
        description = "set fx";
    }

    @Override
    public void redo(Sheet sheet) {
        for (int i = 0; i < sheetFXComds.size(); i++){
            sheetFXComds.get(i).redo(sheet);
        }
    }

    @Override
    public void undo(Sheet sheet) {
        // Going backwards makes the first entry's prevVal the final value when several entries
        // share a tick.
        for (int i = sheetFXComds.size()-1; i >= 0; i--){
            sheetFXComds.get(i).undo(sheet);
        }
    }
}
