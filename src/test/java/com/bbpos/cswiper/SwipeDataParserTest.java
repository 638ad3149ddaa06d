/*
 * Checks SwipeDataParser field by field on hand-built frames of three formats and on a KSN frame,
 * and checks SwipeDecoder on raw samples. frame turns hex into one char per byte and pattern
 * yields predictable filler; CSwiperControllerTest uses both.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwipeDataParserTest {
	static char[] frame(String hex) {
		char[] frame = new char[hex.length() / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return frame;
	}

	/** The hex of n bytes counting up from 0. */
	static String pattern(int n) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// i & 255 wraps the count, so byte 256 is 00 again.
			hex.append(String.format("%02x", i & 255));
		}
		return hex.toString();
	}

	@Test
	public void readsFormat4() {
		// Expiry bytes 1230 come back as 3012. Format 4 reports no track 1 and takes track lengths
		// 0x20 and 0x10 from the pair 2010.
		char[] frame = frame("34" + "10" + "6011000004" + "1230" + "0102030405060708090a" + "2010" + pattern(152) + "00");
		assertEquals("601100XXXXXX0004", SwipeDataParser.getMaskedCardNumber(frame));
		assertEquals("3012", SwipeDataParser.getExpiryDate(frame));
		assertEquals("0102030405060708090a", SwipeDataParser.extractKsn(frame));
		assertEquals(0, SwipeDataParser.getTrack1Length(frame));
		assertEquals(0x20, SwipeDataParser.getTrack2Length(frame));
		assertEquals(0x10, SwipeDataParser.getTrack3Length(frame));
		assertEquals(pattern(152), SwipeDataParser.extractEncryptedTrack(frame));
	}

	@Test
	public void readsFormat9WithEncryptedLengthFromTheCounters() {
		char[] frame = frame("39" + "10" + "5500001234" + "1127" + "0102030405060708" + "a1a2a3a4a5a6a7a8"
				+ pattern(8) + "6428" + pattern(153));
		assertEquals("550000XXXXXX1234", SwipeDataParser.getMaskedCardNumber(frame));
		assertEquals("2711", SwipeDataParser.getExpiryDate(frame));
		assertEquals("0102030405060708", SwipeDataParser.getDeviceIdHex(frame));
		assertEquals("a1a2a3a4a5a6a7a8", SwipeDataParser.extractKsn(frame));
		assertEquals(100, SwipeDataParser.getTrack2Length(frame));
		assertEquals(40, SwipeDataParser.getTrack3Length(frame));
		// (50 + 20 + 4) bytes rounded up to a multiple of 8
		assertEquals(pattern(80), SwipeDataParser.extractEncryptedTrack(frame));
	}

	@Test
	public void readsFormatAtWithTheWholePan() {
		char[] frame = frame("40" + "0f" + "3782822463100050" + "0000" + "0930" + "b1b2b3b4b5b6b7b8b9ba" + "3214"
				+ pattern(152) + "00");
		// The declared length 0x0f keeps 15 of the 16 digits, unmasked. Expiry 0930 comes back as
		// 3009, and the pair 3214 gives lengths 50 and 20.
		assertEquals("378282246310005", SwipeDataParser.getMaskedCardNumber(frame));
		assertEquals("3009", SwipeDataParser.getExpiryDate(frame));
		assertEquals("b1b2b3b4b5b6b7b8b9ba", SwipeDataParser.extractKsn(frame));
		assertEquals(50, SwipeDataParser.getTrack2Length(frame));
		assertEquals(20, SwipeDataParser.getTrack3Length(frame));
		assertEquals(pattern(152), SwipeDataParser.extractEncryptedTrack(frame));
	}

	@Test
	public void ksnFrameDeclaringSixteenBytesYieldsEight() {
		// The declared length 0x10 is sixteen, yet only the first eight bytes become the KSN.
		assertEquals(pattern(8), SwipeDataParser.extractKsn(frame("0210" + pattern(16) + "00")));
	}

	@Test
	public void syncSpikeInTheLastSamplesDecodesToAnErrorMark() {
		// The last 400 samples flip between ±20000 every 11 samples, with no room left for a frame
		// after them; decodeSamples returns a single element for it.
		short[] samples = new short[40000];
		for (int i = 39600; i < samples.length; i++) {
			samples[i] = (short) ((i / 11) % 2 == 0 ? 20000 : -20000);
		}
		assertEquals(1, SwipeDecoder.decodeSamples(samples, samples.length, 1).length);
	}
}
