/*
 * Stand-in for the outside MIDI package the app was built with: a small working replacement with
 * only the members the app calls. A channel message: a status byte and one or two data bytes.
 */
package JavaSound.MidiPackage;

public class ShortMessage {
	/** The message as it stands in a track chunk. */
	byte[] bytes;

	/**
	 * The status byte holds the command and the channel; program change (0xC0) and channel
	 * pressure (0xD0) carry data1 only.
	 */
	public void setMessage(int status, int data1, int data2) throws InvalidMidiDataException {
		if (status < 0x80 || status > 0xEF) {
			throw new InvalidMidiDataException("not a channel status byte: " + status);
		}
		int command = status & 0xF0;
		boolean oneDataByte = command == 0xC0 || command == 0xD0;
		if (data1 < 0 || data1 > 127 || (!oneDataByte && (data2 < 0 || data2 > 127))) {
			throw new InvalidMidiDataException("data byte out of range: " + data1 + ", " + data2);
		}
		bytes = oneDataByte ? new byte[] {(byte) status, (byte) data1}
				: new byte[] {(byte) status, (byte) data1, (byte) data2};
	}
}
