/*
 * Base for undoable edits: redo applies one to a Sheet, undo reverts it, and description labels
 * it.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

public abstract class Command {
    public String description = "undefined";

    public abstract void redo(Sheet sheet);
    public abstract void undo(Sheet sheet);
}
