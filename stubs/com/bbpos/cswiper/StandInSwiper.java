package com.bbpos.cswiper;

import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stands in for the card reader, a device that can't be had here: it plugs into the headset jack
 * through the sticky HEADSET_PLUG broadcast and plays its answer into the microphone as Manchester
 * code, 22 samples a bit at 44100 samples a second. Each microphone read blocks for as long as its
 * samples last, as a real microphone's does.
 */
public final class StandInSwiper {
	private static final int SAMPLE_RATE = 44100;
	private static final int HALF_BIT = 11;
	private static final short LEVEL = 20000;
	private static final int LEAD_SILENCE = 10000;
	private static final int SYNC_ZEROS = 80;

	private StandInSwiper() {
	}

	public static void plug(Context context) {
		headsetPlug(context, 1);
		ShadowAudioRecord.setSource(new Microphone(new short[0]));
	}

	public static void unplug(Context context) {
		headsetPlug(context, 0);
	}

	public static void send(char[] frame) {
		char[] framed = new char[frame.length + 1];
		System.arraycopy(frame, 0, framed, 0, frame.length);
		framed[frame.length] = SwipeDecoder.CrcCalculator.checksum(frame, frame.length);
		int bits = SYNC_ZEROS + 1 + framed.length * 8;
		short[] signal = new short[LEAD_SILENCE + bits * 2 * HALF_BIT];
		int at = LEAD_SILENCE;
		for (int i = 0; i < bits; i++) {
			int bit = i < SYNC_ZEROS ? 0 : i == SYNC_ZEROS ? 1
					: (framed[(i - SYNC_ZEROS - 1) / 8] >> (7 - (i - SYNC_ZEROS - 1) % 8)) & 1;
			short first = bit == 0 ? LEVEL : (short) -LEVEL;
			for (int j = 0; j < 2 * HALF_BIT; j++) {
				signal[at++] = j < HALF_BIT ? first : (short) -first;
			}
		}
		ShadowAudioRecord.setSource(new Microphone(signal));
	}

	private static void headsetPlug(Context context, int state) {
		Intent intent = new Intent("android.intent.action.HEADSET_PLUG");
		intent.putExtra("state", state);
		intent.putExtra("microphone", 1);
		context.sendStickyBroadcast(intent);
	}

	/** Plays its signal once, then silence. */
	private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final short[] signal;
		private int position;

		Microphone(short[] signal) {
			this.signal = signal;
		}

		/**
		 * isBlocking is ignored: every read fills all samples and sleeps their length, unlike
		 * Android's AudioRecord, whose non-blocking read returns at once.
		 */
		@Override
		public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
			for (int i = 0; i < sizeInShorts; i++) {
				audioData[offsetInShorts + i] = position < signal.length ? signal[position++] : 0;
			}
			long nanos = sizeInShorts * 1000000000L / SAMPLE_RATE;
			try {
				Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return sizeInShorts;
		}
	}
}
