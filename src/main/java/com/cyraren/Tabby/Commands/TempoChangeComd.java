/*
 * Undoable global tempo setting that passes the new or previous tempo to sheet.tabby.setTempo and
 * leaves the marker where it is.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public class TempoChangeComd extends Command {
    int tempo;
    int prevTempo;

    public TempoChangeComd(int tempo, int prevTempo){
        this.tempo = tempo;
        this.prevTempo = prevTempo;
        description = "set tempo";
    }

    @Override
    public void redo(Sheet sheet) {
        sheet.tabby.setTempo(tempo, null);
    }

    @Override
    public void undo(Sheet sheet) {
        sheet.tabby.setTempo(prevTempo, null);
    }
}
