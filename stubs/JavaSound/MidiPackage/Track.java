/*
 * Stand-in for the outside MIDI package the app was built with: a small working replacement with
 * only the members the app calls. Holds its events in tick order.
 */
package JavaSound.MidiPackage;

import java.util.ArrayList;

public class Track {
	final ArrayList<MidiEvent> events = new ArrayList<MidiEvent>();

	/** Inserts after every event at the same or an earlier tick, so equal ticks keep their order. */
	public void add(MidiEvent event) {
		int i = events.size();
		while (i > 0 && events.get(i - 1).tick > event.tick) {
			i--;
		}
		events.add(i, event);
	}
}
