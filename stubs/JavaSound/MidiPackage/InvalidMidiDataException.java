/*
 * Stand-in for the outside MIDI package the app was built with: a small working replacement with
 * only the members the app calls. Thrown when a message or sequence is given data MIDI can't hold.
 */
package JavaSound.MidiPackage;

public class InvalidMidiDataException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidMidiDataException(String message) {
		super(message);
	}
}
