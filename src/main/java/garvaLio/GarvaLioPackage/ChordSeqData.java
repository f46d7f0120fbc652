/*
 * Holds one note of a chord sequence: its note value, its order within the chord, its beat length,
 * its velocity and its tick.
 */
package garvaLio.GarvaLioPackage;

public class ChordSeqData {
    public float beatDuration = 1.0f;
    public int tick = 0;
    public int velocity = 127;
    public int note;
    int chordOrder;

    private ChordSeqData(int chord, int chordOrder) {
        this.note = chord;
        this.chordOrder = chordOrder;

    }

    /**
     * tick starts at 0 because neither constructor sets it.
     */
    public ChordSeqData(int chord, int chordOrder, float beatDuration, int velocity) {
        this(chord, chordOrder);
        this.velocity = velocity;
        this.beatDuration = beatDuration;

    }
}
