/*
 * Stand-in for the outside MIDI package the app was built with: a small working replacement with
 * only the members the app calls. A meta event (tempo and the like): 0xFF, type, length, data.
 */
package JavaSound.MidiPackage;

import java.io.ByteArrayOutputStream;

public class MetaMessage {
	/** The message as it stands in a track chunk. */
	byte[] bytes;

	public void setMessage(int type, byte[] data, int length) throws InvalidMidiDataException {
		if (type < 0 || type > 127 || length < 0 || length > data.length) {
			throw new InvalidMidiDataException("bad meta message: type " + type + ", length " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFF);
		out.write(type);
		StandardMidiFileWriter.writeVarLen(out, length);
		out.write(data, 0, length);
		bytes = out.toByteArray();
	}
}
