/*
 * Static helpers for an audio path: generateTone builds a two-level square wave as raw bytes,
 * applyFilter runs a recursive filter over one block of 16-bit samples, and meanPower measures a
 * block. openOutputStream, writeShorts and writeBytes dump data to a file. The methods share no
 * mutable state. Streams from openOutputStream are buffered, so data reaches the file only after
 * the caller flushes or closes them.
 */
package com.bbpos.cswiper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class AudioSignalUtil {
	/**
	 * Selects which constant byte pairs generateTone alternates between.
	 */
	static enum Phase {
		IN_PHASE, ANTI_PHASE;
	}
	
	/**
	 * Divides the sum of squares by count, not by the array length. A count of 0 returns 0
	 * instead of dividing by zero.
	 */
	static double meanPower(double[] samples, int count) {
		double sum = 0.0D;
		
		if (count != 0) {
			for (double sample : samples) {
				sum += sample * sample;
			}
			return sum / count;
		}
		return sum;
	}
	

	/**
	 * Square wave at 44100 samples per second, 2 bytes per sample. The level flips every
	 * 22.05/kiloHertz samples. For example, time 0.01 with kiloHertz 1 gives 441 samples (882
	 * bytes), with a flip about every 22 samples. Any failure, or time ≤ 0, yields an empty array.
	 */
	static byte[] generateTone(double time, Phase phase, int kiloHertz) {
		if (time <= 0.0D) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			char[] first;
			if (phase == Phase.IN_PHASE) {
				first = inPhaseFirst;
			} else
				first = antiPhaseFirst;
            char[] second;
            if (phase == Phase.IN_PHASE) {
                second = inPhaseSecond;
            } else {
                second = antiPhaseSecond;
            }
			byte[] firstSample = new byte[2];
			byte[] secondSample = new byte[2];
			int sampleCount = (int) (44100.0D * time);

			for (int i = 0; i < 2; i++) {
				// Each char is cast to byte, so 255 is stored as the byte 0xFF (-1).
				firstSample[i] = (byte) first[i];
				secondSample[i] = (byte) second[i];
			}
			
			double samplesPerFlip = 22.05D / kiloHertz;
			
			for (int i = 0; i < sampleCount; i++) {
				// Rounding makes the first run half length: with kiloHertz 1, samples 0-11 use the
				// first pattern, 12-33 the second and 34 onward the first again. A kiloHertz of 0
				// makes samplesPerFlip infinite, so every sample uses the first pattern.
				if (Math.round(i / samplesPerFlip) % 2 == 0)
					out.write(firstSample);
				else
					out.write(secondSample);
			}
		} catch (Exception e) {
			return new byte[0];
		}
		
		return out.toByteArray();
	}
	

	/**
	 * Returns null when either argument is null, the directory cannot be created or any step
	 * throws. An existing file of that name is deleted first, so old content is replaced.
	 */
	static DataOutputStream openOutputStream(String path, String fileName) {
		DataOutputStream dos = null;
		if ((path != null) && (fileName != null)) {
			try {
				File dir = new File(path);
				if (!dir.exists()) {
					if (!dir.mkdirs()) 
						return dos;
				}
				
				File file = new File(path + "/" + fileName);
				if (file.exists())
					file.delete();
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				dos = new DataOutputStream(bos);
			} catch (Exception e) {
				return dos;
			}
		}
		return dos;
	}
	

	private static final char[] inPhaseFirst = new char[] { 0, 0 };
	private static final char[] inPhaseSecond = new char[] { 255, 0 };
	private static final char[] antiPhaseFirst = new char[] { 0, 255 };
	private static final char[] antiPhaseSecond = new char[] { 255, 0 };
	

	/**
	 * Writes each value low byte first, because DataOutputStream.write keeps only the low 8 bits:
	 * 0x1234 becomes 0x34, then 0x12. On IOException it returns false after any bytes already
	 * written.
	 */
	static boolean writeShorts(DataOutputStream out, short[] values) {
		try {
			for (short s : values) {
				out.write(s);
				out.write(s >>> 8);
			}
			return true;
		} catch (IOException e) {
		} 
		return false;
	}
	

	static boolean writeBytes(DataOutputStream out, byte[] bytes) {
		boolean written = false;
		
		try {
			out.write(bytes);
			written = true;
		} catch (IOException e) {
		}
		return written;
	}
	

	/**
	 * Each output[i] comes from input[i], input[i-2], input[i-4] and the four previous outputs.
	 * Indices before 0 read the tail of pastInput and pastOutput, so each needs at least 4
	 * entries. For example, at i = 1, w is pastInput[length-1] and y3 is pastOutput[length-2].
	 */
	static void applyFilter(short[] input,
			short[] pastInput,
			double[] output,
			double[] pastOutput,
			int len) {
		int backInputLen = pastInput.length;
		int backOutputLen = pastOutput.length;
		
		for (int i = 0; i < len; i++) {
			int v = input[i];
			
			int w = 0;
			if (i - 2 < 0)
				w = pastInput[backInputLen + i - 2];
			else {
				w = input[i - 2];
			}
			
			int x = 0;
			if (i - 4 < 0)
				x = pastInput[backInputLen + i - 4];
			else {
				x = input[i - 4];
			}
			
			double y1 = 0.0D;
			if (i - 1 < 0)
				y1 = pastOutput[backOutputLen + i - 1];
			else {
				y1 = output[i - 1];
			}
			
			double y2 = 0.0D;
			if (i - 2 < 0)
				y2 = pastOutput[backOutputLen + i - 2];
			else {
				y2 = output[i - 2];
			}
			
			double y3 = 0.0D;
			if (i - 3 < 0)
				y3 = pastOutput[backOutputLen + i - 3];
			else {
				y3 = output[i - 3];
			}
			
			double y4 = 0.0D;
			if (i - 4 < 0)
				y4 = pastOutput[backOutputLen + i - 4];
			else {
				y4 = output[i - 4];
			}
			
			double y = 0.980052508206337D * y4 
                        + (5.62701536633424D * y2 
					   + -3.81946184925032D * y1
					   - 3.7811746503032D * y3);
			
			double w1 = 0.000100482845988607D * w;
			double v1 = 5.02414229943037e-05D * v;
			double x1 = 5.02414229943037e-05D * x;
			
			output[i] = (x1 + (v1 - w1) - y);
		}
	}
}
