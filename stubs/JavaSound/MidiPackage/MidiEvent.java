/*
 * Stand-in for the outside MIDI package the app was built with: a small working replacement with
 * only the members the app calls. A message placed at a tick of its track.
 */
package JavaSound.MidiPackage;

public class MidiEvent {
	final byte[] bytes;
	final long tick;

	public MidiEvent(ShortMessage message, long tick) {
		this.bytes = message.bytes;
		this.tick = tick;
	}

	public MidiEvent(MetaMessage message, long tick) {
		this.bytes = message.bytes;
		this.tick = tick;
	}
}
