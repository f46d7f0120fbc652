/*
 * Stand-in for the outside MIDI package the app was built with: a small working replacement with
 * only the members the app calls. Writes a sequence as a type 1 Standard MIDI File: the header
 * chunk, then one track chunk per track with delta-timed events and an end of track.
 */
package JavaSound.MidiPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StandardMidiFileWriter {
	static final int TYPE_1 = 1;

	public int[] getMidiFileTypes(Sequence sequence) {
		return new int[] {TYPE_1};
	}

	public int write(Sequence sequence, int fileType, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			return write(sequence, fileType, out);
		} finally {
			out.close();
		}
	}

	/** Returns the number of bytes written. */
	public int write(Sequence sequence, int fileType, OutputStream out) throws IOException {
		if (fileType != TYPE_1) {
			throw new IllegalArgumentException("unsupported MIDI file type " + fileType);
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(file);
		data.writeBytes("MThd");
		data.writeInt(6);
		data.writeShort(TYPE_1);
		data.writeShort(sequence.tracks.size());
		data.writeShort(sequence.resolution);
		for (Track track : sequence.tracks) {
			ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			long lastTick = 0;
			for (MidiEvent event : track.events) {
				// Events before tick 0 are played at the start.
				long tick = Math.max(event.tick, 0);
				writeVarLen(chunk, tick - lastTick);
				chunk.write(event.bytes, 0, event.bytes.length);
				lastTick = tick;
			}
			chunk.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
			data.writeBytes("MTrk");
			data.writeInt(chunk.size());
			chunk.writeTo(data);
		}
		file.writeTo(out);
		out.flush();
		return file.size();
	}

	/** Writes value seven bits a byte, most significant first, with the top bit set on all but the last. */
	static void writeVarLen(ByteArrayOutputStream out, long value) {
		int shift = 63 - Long.numberOfLeadingZeros(value | 1);
		for (shift -= shift % 7; shift > 0; shift -= 7) {
			out.write((int) ((value >> shift) & 0x7F) | 0x80);
		}
		out.write((int) (value & 0x7F));
	}
}
