/*
 * Stores one string's notes and its volume changes, kept in ascending order of real tick with at
 * most one change per tick. Each edit may push an AddStringFXComd, holding the new and previous
 * value, onto a caller's command list. Removals over one sheet tick are pushed together as a
 * GroupStringFXComd. Sheet ticks are real ticks divided by tabby.sheet.tickMulti, so setTabby must
 * be called before any edit.
 */
package com.cyraren.TabbyFree;

import com.cyraren.Tabby.Commands.AddStringFXComd;
import com.cyraren.Tabby.Commands.Command;
import com.cyraren.Tabby.Commands.GroupStringFXComd;

import java.util.ArrayList;

public class GuitarString {

    final ArrayList<Note> notes = new ArrayList<Note>();
    final ArrayList<TrackEffect> volumeChanges = new ArrayList<TrackEffect>();

    /**
     * Marks that no effect existed at a tick; it is returned for fresh inserts and failed
     * removals, and used as the new value in removal commands.
     */
    public static final int NO_VALUE = 10000;

    // Effect IDs
    public static final int FX_ID_VOLUME = 1;

    Tabby tabby;

    public void setTabby(Tabby tab) {
        tabby = tab;
    }


    public void makeVSwell(int stick, int etick, int sval, int eval, ArrayList<Command> stringFXComds, int tNum, int sNum) {
        makeFXSwell(volumeChanges, stick, etick, sval, eval, -128, 127, stringFXComds, FX_ID_VOLUME, tNum, sNum);
    }

    private void makeFXSwell(ArrayList<TrackEffect> fx, int stick, int etick, int sval, int eval, int minVal, int maxVal, ArrayList<Command> comdStack, int fxid, int tNum, int sNum) {
        int tspan = etick - stick;
        int voldiff = eval - sval;
        // Interpolates linearly and truncates toward zero: ticks 0 to 4 going from 0 to 100 give
        // 0, 25, 50, 75 and 100. When both ticks match, 0 times the infinite or NaN step casts to
        // 0, so only sval is written. An end before the start writes nothing.
        for (int i = 0; i <= tspan; i++) {
            int mvol = sval + (int) (i * (voldiff / (float) (tspan)));

            if (mvol < minVal) mvol = minVal;
            else if (mvol > maxVal) mvol = maxVal;
            int pval = addTrackEffect(fx, i + stick, mvol);
            int sheetT = (int) ((i + stick) / tabby.sheet.tickMulti);
            comdStack.add(new AddStringFXComd(fxid, tNum, sNum, i + stick, sheetT, mvol, pval));
        }
    }

    // Adds or replaces the track effect at the given tick, returning the previous value or NO_VALUE
    private int addTrackEffect(ArrayList<TrackEffect> fx, int rtick, int val) {
        int pval;

        // The list is sorted, so the first larger tick is the insertion point; a match overwrites
        // in place, and no match appends at the end.
        for(int i = 0; i < fx.size(); i++){
            if(fx.get(i).realTick == rtick){
                pval = fx.get(i).val;
                fx.get(i).val = val;
                return pval;
            }else if(fx.get(i).realTick > rtick){
                int sheetT = (int)(rtick / tabby.sheet.tickMulti);
                fx.add(i, new TrackEffect(rtick, sheetT, val));
                return GuitarString.NO_VALUE;
            }
        }

        int sheetT = (int)(rtick / tabby.sheet.tickMulti);
        fx.add(new TrackEffect(rtick, sheetT, val));

        return GuitarString.NO_VALUE;
    }

    // Remove sheet's track effect
    private int remTrackEffect(ArrayList<TrackEffect> fx, int stick, int realT) {
        int pval;

        for(int i = 0; i < fx.size(); i++){
            if(fx.get(i).realTick == realT){
                pval = fx.get(i).val;
                fx.remove(i);
                return pval;
            }else if(fx.get(i).realTick > realT){
                // Sorted order means no later entry can match.
                break;
            }
        }

        return GuitarString.NO_VALUE;
    }

    public void addVolChange(int rtick, int val, ArrayList<Command> comdStack, int tNum, int sNum) {
        int pval = addTrackEffect(volumeChanges, rtick, val);
        // A command is pushed only when the value changed; with a null stack, the change is stored
        // without a command.
        if(pval != val) {
            if(comdStack != null) {
                int sheetT = (int)(rtick / tabby.sheet.tickMulti);
                comdStack.add(new AddStringFXComd(FX_ID_VOLUME, tNum, sNum, rtick, sheetT, val, pval));
            }
        }
    }

    // Removes the effects within one sheet tick and records them as a grouped command
    private boolean remFXAddComd(int tick, ArrayList<Command> comdStack, int tNum, int sNum, int fxid, ArrayList<TrackEffect> fx){
        ArrayList<AddStringFXComd> stringFXComds = new ArrayList<AddStringFXComd>();
        boolean didSomething = false;

        // Covers round(tickMulti) real ticks starting at tick*tickMulti: with tickMulti 2 and tick
        // 3, that is real ticks 6 and 7.
        for(int i = 0; i < Math.round(tabby.sheet.tickMulti); i++) {
            int realT = (int)(tick * tabby.sheet.tickMulti) + i;
            int pval = remTrackEffect(fx, tick, realT);

            if(pval != GuitarString.NO_VALUE) {
                // With a null stack, effects are still removed, but didSomething stays false and
                // the method returns false.
                if(comdStack != null) {
                    stringFXComds.add(new AddStringFXComd(fxid, tNum, sNum, realT, tick, GuitarString.NO_VALUE, pval));
                    didSomething = true;
                }
            }
        }

        // A group is added only when something was removed.
        if(didSomething)
            comdStack.add( new GroupStringFXComd(stringFXComds) );

        return didSomething;
    }

    public boolean remVolChange(int tick, ArrayList<Command> comdStack, int tNum, int sNum){
        return remFXAddComd(tick, comdStack, tNum, sNum, FX_ID_VOLUME, volumeChanges);
    }
}
