package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

import java.util.ArrayList;

/**
 * Applies a list of commands of any kind as a single undoable step; the caller sets its
 * description.
 */
public class CommandGroup extends Command{
    ArrayList<Command> comds;

    public CommandGroup(ArrayList<Command> comds){
        this.comds = comds;
    }

    @Override
    public void redo(Sheet sheet) {
        for (int i = 0; i < comds.size(); i++){
            comds.get(i).redo(sheet);
        }
    }

    @Override
    public void undo(Sheet sheet) {
        // Reverse order, so a group that clears and then inserts unwinds back to the first state.
        for (int i = comds.size()-1; i >= 0; i--){
            comds.get(i).undo(sheet);
        }
    }
}
