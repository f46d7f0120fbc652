/*
 * Undoable reordering of tracks that holds the full order list after the change and before it.
 * Redo and undo hand one list to setTrackOrders and, unlike the other track commands here, do not
 * move the marker.
 */
package com.cyraren.Tabby.Commands;

import com.cyraren.TabbyFree.Sheet;

import java.util.ArrayList;

public class TrackOrderComd extends Command{
    ArrayList<Integer> orders;
    ArrayList<Integer> prevOrders;

    public TrackOrderComd(ArrayList<Integer> orders, ArrayList<Integer> prevOrders){
        // Both lists are stored by reference, so a caller that changes them later also changes
        // what redo and undo apply.
        this.orders = orders;
        this.prevOrders = prevOrders;
        description = "change track order";
    }

    @Override
    public void redo(Sheet sheet) {
        sheet.setTrackOrders(orders);
    }

    @Override
    public void undo(Sheet sheet) {
        sheet.setTrackOrders(prevOrders);
    }
}
