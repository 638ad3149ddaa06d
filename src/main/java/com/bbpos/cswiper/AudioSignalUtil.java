package com.bbpos.cswiper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class AudioSignalUtil {
	static enum Phase {
		IN_PHASE, ANTI_PHASE;
	}
	
	/**
	 * Divides the sum of squares by paramInt, not by the array length. A paramInt of 0 returns 0
	 * instead of dividing by zero.
	 */
	static double meanPower(double[] paramArrayOfDouble, int paramInt) {
		double d1 = 0.0D;
		
		if (paramInt != 0) {
			double[] arrayOfDouble = paramArrayOfDouble;
			int i = arrayOfDouble.length;
			int k = 0;
			while (k < i) {
				double d2 = arrayOfDouble[k];
				d1 += d2 * d2;
				k++;
			}
			return d1 / paramInt;
		}
		return d1;
	}
	

	/**
	 * Square wave at 44100 samples per second, 2 bytes per sample. The level flips every
	 * 22.05/paramInt samples. For example, time 0.01 with paramInt 1 gives 441 samples (882
	 * bytes), with a flip about every 22 samples. Any failure, or time ≤ 0, yields an empty array.
	 */
	static byte[] generateTone(double time, Phase phase, int paramInt) {
		if (time <= 0.0D) {
			return new byte[0];
		}
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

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
			byte[] arrayOfByte1 = new byte[2];
			byte[] arrayOfByte2 = new byte[2];
			int j = (int) (44100.0D * time);

			for (int k = 0; k < 2; k++) {
				arrayOfByte1[k] = (byte) first[k];
				arrayOfByte2[k] = (byte) second[k];
			}
			
			double d = 22.05D / paramInt;
			
			for (int m = 0; m < j; m++) {
				if ((int) Math.round(m / d) % 2 == 0)
					localByteArrayOutputStream.write(arrayOfByte1);
				else
					localByteArrayOutputStream.write(arrayOfByte2);
			}
		} catch (Exception localException) {
			return new byte[0];
		}
		
		return localByteArrayOutputStream.toByteArray();
	}
	

	/**
	 * Replaces any existing file with the same name. Returns null if either argument is null, the
	 * directory cannot be created, or opening fails.
	 */
	static DataOutputStream openOutputStream(String path, String fileName) {
		DataOutputStream dos = null;
		if ((path != null) && (fileName != null)) {
			try {
				File localFile1 = new File(path);
				if (!localFile1.exists()) {
					if (!localFile1.mkdirs()) 
						return dos;
				}
				
				File file = new File(new StringBuilder(path).append("/").append(fileName).toString());
				if (file.exists())
					file.delete();
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				dos = new DataOutputStream(bos);
			} catch (Exception localException) {
				return dos;
			}
		}
		return dos;
	}
	

	private static final char[] inPhaseFirst = new char[] { '\000', '\000' };
	private static final char[] inPhaseSecond = new char[] { 255, Character.MIN_VALUE };
	private static final char[] antiPhaseFirst = new char[] { Character.MIN_VALUE, 255 };
	private static final char[] antiPhaseSecond = new char[] { 255, Character.MIN_VALUE };
	

	/**
	 * Writes each value low byte first, i.e. little-endian 16-bit. Returns false on the first
	 * IOException, which may leave part of the data written.
	 */
	static boolean writeShorts(DataOutputStream paramDataOutputStream, short[] paramArrayOfShort) {
		boolean bool = false;
		try {
			short s;
			for (short localObject : paramArrayOfShort) {
				s = localObject;
				paramDataOutputStream.write((byte) (s));
				paramDataOutputStream.write((byte) (s >>> 8));
			}
			return true;
		} catch (IOException localIOException) {
		} 
		return bool;
	}
	

	static boolean writeBytes(DataOutputStream paramDataOutputStream, byte[] paramArrayOfByte) {
		boolean bool = false;
		
		try {
			paramDataOutputStream.write(paramArrayOfByte);
			bool = true;
		} catch (IOException localIOException) {
		}
		return bool;
	}
	

	/**
	 * Fourth-order recursive filter using the current input and the inputs 2 and 4 samples back,
	 * plus the last 4 outputs. pastInput and pastOutput must hold at least 4 entries, ending with
	 * the previous block's last samples. The caller must refresh them between blocks, or state is
	 * lost at block edges. len must not exceed input.length or output.length.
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
