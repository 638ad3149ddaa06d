package com.bbpos.cswiper.uploader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Turns a recorder track (16-bit little-endian mono samples at 44100 a second) into a WAVE file
 * beside it.
 */
public final class WavIO {
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 1;
	private static final int BITS_PER_SAMPLE = 16;

	private WavIO() {
	}

	/**
	 * Reads trackDir/name.raw and writes trackDir/name.wav: the 44-byte PCM header, then the same
	 * sample bytes. Does nothing if the raw file cannot be read.
	 */
	public static void convertToWav(String trackDir, String name) {
		try {
			byte[] samples = Files.readAllBytes(new File(trackDir, name + ".raw").toPath());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(new File(trackDir, name + ".wav"))));
			try {
				out.writeBytes("RIFF");
				// The RIFF size counts everything after its own 8 bytes: "WAVE" (4), the fmt chunk
				// (24) and the data header (8). For example, 1764 sample bytes give 1800.
				writeInt(out, 36 + samples.length);
				out.writeBytes("WAVE");
				out.writeBytes("fmt ");
				writeInt(out, 16);
				// Format 1 is uncompressed PCM.
				writeShort(out, 1);
				writeShort(out, CHANNELS);
				writeInt(out, SAMPLE_RATE);
				// Byte rate: 44100 × 1 × 16 / 8 = 88200.
				writeInt(out, SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8);
				// Block align: 2 bytes per sample frame.
				writeShort(out, CHANNELS * BITS_PER_SAMPLE / 8);
				writeShort(out, BITS_PER_SAMPLE);
				out.writeBytes("data");
				writeInt(out, samples.length);
				out.write(samples);
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
	}

	private static void writeInt(DataOutputStream out, int value) throws IOException {
		// DataOutputStream writes big-endian, and WAVE fields are little-endian, so each value is
		// byte-reversed first.
		out.writeInt(Integer.reverseBytes(value));
	}

	private static void writeShort(DataOutputStream out, int value) throws IOException {
		out.writeShort(Short.reverseBytes((short) value));
	}
}
