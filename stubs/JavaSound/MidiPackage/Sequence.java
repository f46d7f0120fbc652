/*
 * Stand-in for the outside MIDI package the app was built with: a small working replacement with
 * only the members the app calls. Tracks timed in pulses per quarter note.
 */
package JavaSound.MidiPackage;

import java.util.ArrayList;

public class Sequence {
	final int resolution;
	final ArrayList<Track> tracks = new ArrayList<Track>();

	/** Only PPQ timing (division type 0.0) is supported; resolution is ticks per quarter note. */
	public Sequence(float divisionType, int resolution) throws InvalidMidiDataException {
		if (divisionType != 0.0f || resolution < 1 || resolution > 0x7FFF) {
			throw new InvalidMidiDataException("unsupported division: " + divisionType + ", " + resolution);
		}
		this.resolution = resolution;
	}

	public Track createTrack() {
		Track track = new Track();
		tracks.add(track);
		return track;
	}
}
