/*
 * Undoable batch of note edits. Redo runs the entries in list order and undo runs them in reverse,
 * and an empty list does nothing.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

import java.util.ArrayList;

public class GroupNotesComd extends Command{
    ArrayList<AddNoteComd> addNoteComds;

    public GroupNotesComd(ArrayList<AddNoteComd> addNoteComds){
        this.addNoteComds = addNoteComds;
        description = "set notes";
    }

    @Override
    public void redo(Sheet sheet) {
        for (int i = 0; i < addNoteComds.size(); i++){
            addNoteComds.get(i).redo(sheet);
        }
    }

    @Override
    public void undo(Sheet sheet) {
        // Reverse order matters when entries overlap: with A then B on one cell, undo runs B then
        // A and leaves A's prevNum in place.
        for (int i = addNoteComds.size()-1; i >= 0; i--){
            addNoteComds.get(i).undo(sheet);
        }
    }
}
