/*
 * Turns a buffer of signed 16-bit audio samples into decoded bytes through a chain of passes
 * inside decodeSamples. A band-pass filter run backwards finds a loud stretch preceded by a quiet
 * one, and the same filter run forwards finds a sharp spike that fixes where peaks are sought. One
 * of three modes then labels edges or peaks, fixed gap thresholds turn peak spacing into bit
 * positions, and the bits are packed into bytes. The bytes are matched against a set of leading
 * type values: a match with a correct CrcCalculator checksum returns the bytes, otherwise a single
 * marker char is returned. PeakFinder serves modes 2 and 3 and reads HALF_PERIOD from the static
 * fields, which each decodeSamples call resets to the same defaults first.
 */
package com.bbpos.cswiper;

final class SwipeDecoder {

	/**
	 * Timing values are in samples; with BIT_PERIOD 11 the derived values are FULL_PERIOD 22,
	 * HALF_PERIOD 5 (integer division), SYNC_BEFORE 704 and MAX_PEEK 88.
	 */
	private static int BIT_PERIOD = 11;
	private static int FULL_PERIOD = BIT_PERIOD * 2;
	private static int HALF_PERIOD = BIT_PERIOD / 2;
	private static int SYNC_BEFORE = FULL_PERIOD * 32;
	private static int SYNC_PEAK_COUNT = 10;
	private static int MAX_PEEK = FULL_PERIOD * 4;
	/**
	 * Bit collection stops at 188 * 8 = 1504 bits, and 188 is also the longest length
	 * getExpectedLength returns.
	 */
	private static int TRACK_DATA_BYTES = 188;
	private static float TRACKDATA_DECODE_DELAY = 1.4f;
	/**
	 * 1.4 seconds at 44100 samples per second, 61740 samples, counted back from the end of the
	 * buffer to give the earliest point decoding may start from.
	 */
	private static int TRACKDATA_ENCODE_WINDOW = (int)(TRACKDATA_DECODE_DELAY*44100);
	private static int TRACKDATA_THRESHOLD = 3125000;
	
	/**
	 * Returns either the decoded bytes (one value 0 to 255 per char) of a recognised frame, or a
	 * one-element array holding a marker char. decodeMode 1 works on sign-squared samples, 2 on
	 * raw sample peaks and 3 on peaks of sample-to-sample differences; any other mode labels no
	 * peaks. The caller's samples array is only read, since all changes are made on the trackdata
	 * copy.
	 */
	public static char[] decodeSamples(short[] samples, int numSamples, int decodeMode) {
		char[] result = new char[200];
		
        // The static timing fields are reset on every call, so PeakFinder and the loops below
        // always see these defaults whatever was stored in them before.
        BIT_PERIOD = 11;
        FULL_PERIOD = BIT_PERIOD * 2;
        SYNC_BEFORE = FULL_PERIOD * 32;
        SYNC_PEAK_COUNT = 10;
        TRACK_DATA_BYTES = 188;
        TRACKDATA_DECODE_DELAY = 1.4f;
        MAX_PEEK = FULL_PERIOD << 2;
        HALF_PERIOD = BIT_PERIOD / 2;
        TRACKDATA_ENCODE_WINDOW = (int)(TRACKDATA_DECODE_DELAY*44100);
        // At most about 1.6 seconds (about 70,560 samples) are kept, taken from the end of the
        // buffer, and numSamples shrinks to match so every work array below shares one length.
        int encodeSize = (int)((TRACKDATA_DECODE_DELAY+0.2)*44100);
        
        short[] trackdata;
        if (numSamples > encodeSize) {
        	int offset = numSamples - encodeSize;
        	trackdata = new short[encodeSize];
        	for (int i = 0; i < encodeSize; i++) {
        		trackdata[i] = samples[i + offset];
        	}
        	numSamples = encodeSize;
        } else {
            trackdata = new short[numSamples];
        	for (int i = 0; i < numSamples; i++) {
        		trackdata[i] = samples[i];
        	}
        }

        // trackdataPeaks holds edge or peak labels 1 and 2, trackdataBits holds alternating 1/2
        // marks at bit positions, and trackdataRaw holds one decoded bit per entry.
        byte[] trackdataBits = new byte[numSamples];
    	byte[] trackdataPeaks = new byte[numSamples];
    	byte[] trackdataRaw = new byte[1600];
		
		for (int i = 0; i < 200; i++) {
			result[i] = 0;
		}

        int[] sampleDeltas = new int[numSamples];

        // buffers for the backward pass that looks for the quiet part before the swipe
        double[] trackdataFilterRMSStill = new double[numSamples];
        // RMSStill keeps each squared output so the 80-sample running sum can subtract the square
        // that leaves the window.
        double[] trackdataFilterScratch = new double[numSamples];
        double currentRMSSum = 0;

        // buffers for the forward pass that looks for the sync spike
        double[] trackdataFilteredEncode = new double[numSamples];
        double[] trackdataFilteredEncodeSquared = new double[numSamples];

        // state 0 waits for a loud stretch and state 1 for a quiet one; positiveCount counts
        // consecutive samples passing the current test and resets on any miss.
        int state = 0; // searching for signal
        int positiveCount = 0;

        // Starts four below the last index because the backward filter reads start + 1 to start +
        // 4.
        int start = numSamples - 1 - 4;
        while (true) {
        	// If the buffer runs out before both stretches are found, start becomes 0 and is later
        	// raised to dataStart.
        	if (start < 0) {
        		start = 0;
        		break;
        	}
        	// IIR bandpass filter, applied backwards over the samples
        	trackdataFilterScratch[start] = 5.02414229943037E-05     * trackdata[start]
        	                              - 0.000100482845988607     * trackdata[start + 2]
        	                              + 5.02414229943037E-05     * trackdata[start + 4]
        	                              - (  +  -3.81946184925032  * trackdataFilterScratch[start + 1]
        	                                   +   5.62701536633424  * trackdataFilterScratch[start + 2]
        	                                   +  -3.7811746503032   * trackdataFilterScratch[start + 3]
        	                                   +   0.980052508206337 * trackdataFilterScratch[start + 4]);
        	trackdataFilterRMSStill[start] = trackdataFilterScratch[start] * trackdataFilterScratch[start];
        	currentRMSSum += trackdataFilterRMSStill[start];
        	// Adds the newest square and drops the one 80 samples later, which has just left the
        	// window; near the end fewer than 80 are summed but the divisor stays 80.
        	if (start + 80 < numSamples) {
        		currentRMSSum -= trackdataFilterRMSStill[start + 80];
        	}
        	
            double currentRMSVal = currentRMSSum / 80.0;

            if (state == 0) { // searching
                // Walking backwards, 1000 consecutive samples with mean square at least 1,000,000
                // mark the loud stretch near the end of the buffer.
                if (currentRMSVal >= 1000000) {
                    positiveCount++;
                    if (positiveCount >= 1000) {
                        state = 1;
                        positiveCount = 0;
                    }
                } else {
                    positiveCount = 0;
                }
            } else if (state == 1) { // still
                // Then 1200 consecutive samples with mean square at most 90,000 mark a quiet
                // stretch before it, and the loop stops with start at its earliest sample.
                if (currentRMSVal <= 90000) {
                    positiveCount++;
                    if (positiveCount >= 1200) {
                        break;
                    }
                } else {
                    positiveCount = 0;
                }
            }
            start--;
        }
        // Example: with 70,000 samples, more than 61,740 + 100, dataStart is 70,000 - 61,740 =
        // 8,260, and start is raised to it whenever the quiet stretch lies earlier or was not
        // found.
        int dataStart = 100;
 
        if (numSamples > TRACKDATA_ENCODE_WINDOW + 100) { // make sure there are enough samples to start at
            dataStart = numSamples - TRACKDATA_ENCODE_WINDOW;
        }
        if (dataStart >= start) {
            start = dataStart;
        }
        // 440 filtered samples ((11 << 2) * 10), beginning 700 after start, give the noise mean,
        // which is computed at relevantStart = start + 1140.
        int noiseSampleCount = (BIT_PERIOD << 2) * 10;
        double rmsSum = 0;
        int relevantStart = start + 700 + noiseSampleCount;

		// Begins at start + 4 so the taps i - 1 to i - 4 stay inside the array; outputs before
		// that stay 0 and serve as the filter's initial state.
		for (int i = start + 4; i < numSamples; i++) {
        	// same bandpass filter, applied forwards
            trackdataFilteredEncode[i] = 5.02414229943037E-05     * trackdata[i]
                                       - 0.000100482845988607     * trackdata[i - 2]
                                       + 5.02414229943037E-05     * trackdata[i - 4]
                                       - (  +  -3.81946184925032  * trackdataFilteredEncode[i - 1]
                                            +   5.62701536633424  * trackdataFilteredEncode[i - 2]
                                            +  -3.7811746503032   * trackdataFilteredEncode[i - 3]
                                            +   0.980052508206337 * trackdataFilteredEncode[i - 4]);

            trackdataFilteredEncodeSquared[i] = trackdataFilteredEncode[i] * trackdataFilteredEncode[i];
        		
            if (i == relevantStart) { // get the rms for pre-swipe signal
                // Runs once: sums the 440 squares from start + 700 to relevantStart - 1 and
                // divides by 440.
                for (int j = start + 700; j < i; j++) {
                    rmsSum += trackdataFilteredEncodeSquared[j];
                }
                rmsSum /= (double) noiseSampleCount;
            }
            // Samples up to relevantStart can never be taken as the spike, so the noise mean is
            // always set before it is compared against.
            if ( i <= relevantStart
                || !(trackdataFilteredEncodeSquared[i] > 40 * rmsSum)  // MAGIC NUMBER: looking for spike 40 times higher than pre-swipe signal
                || !(trackdataFilteredEncodeSquared[i] > TRACKDATA_THRESHOLD)) {  // MAGIC NUMBER: making sure peak is considerable high
				continue;
			}
			// Decoding resumes 704 samples after the spike; if no sample passes both tests, start
			// keeps its earlier value and nothing is zeroed.
			start = i + SYNC_BEFORE;

			// The j < numSamples test stops the zeroing when start lies past the end of the
			// buffer.
			for (int j = start - 5; j < start && j < numSamples; j++) {
				trackdata[j] = 0; // removes start-peak-noise
			}
			
			break;
		}

		if (decodeMode == 1) {
			// square the signal and mark every level change
			for (int j = start; j < numSamples; j++) {
				// Every sample becomes full positive or full negative scale, so only sign changes
				// remain for edge detection.
				if (trackdata[j] >= 0) {
					trackdata[j] = 0x7fff;
				} else {
					trackdata[j] = (short) 0x8000;
				}
			}
			
			// Single-sample flips are removed before two-sample runs, each pass working left to
			// right in place, so a corrected sample feeds the next test.
			for (int j = start + 1; j < numSamples - 1; j++) {
				suppressGlitch(trackdata, j, 3);
			}

			for (int j = start + 1; j < numSamples - 2; j++) {
				suppressGlitch(trackdata, j, 4);
			}

			// Rising changes are labelled 1 and falling ones 2; after each change the index jumps
			// so the next change is sought at least HALF_PERIOD (5) samples later, hiding shorter
			// bounces.
			for (int j = start; j < numSamples; j++) {
				if (trackdata[j] > trackdata[j - 1]) {
					trackdataPeaks[j] = 0x01;
					j += HALF_PERIOD - 1;
				} else if (trackdata[j - 1] > trackdata[j]) {
					trackdataPeaks[j] = 0x02;
					j += HALF_PERIOD - 1;
				}
			}
		} else if (decodeMode == 2) {
			// mark the amplitude peaks of the raw signal, alternating between 1 and 2
			PeakFinder shortPeak = new PeakFinder();
			PeakFinder longPeak = new PeakFinder();
			int lastEdge = 0;
			// Each step searches two windows from j + 5: up to j + 15 (length 16, BIT_PERIOD *
			// 1.5) and up to j + 26 (length 27, BIT_PERIOD * 2.5); the bound of numSamples - 110
			// keeps the three-sample look-ahead inside the array.
			for (int j = start; j < numSamples - BIT_PERIOD * 10; j++) {
				shortPeak.findPeak(trackdata, j, (int) (BIT_PERIOD * 1.5));
				longPeak.findPeak(trackdata, j, (int) (BIT_PERIOD * 2.5));
				int shortOffset = shortPeak.peakIndex;
				int longOffset = longPeak.peakIndex;
				int shortValue = shortPeak.peakValue;
				int longValue = longPeak.peakValue;
				// An offset of 0 means no sample reached 5000, so when even the long window finds
				// nothing the signal is taken as ended.
				if (longOffset == 0) {
					break;
				}
				// Labels alternate 1, 2, 1, ... starting with 1 whatever the peak's shape, and j
				// moves onto the chosen peak so the next search starts from it.
				if (shortOffset == longOffset) {
					j += shortOffset;
					if (lastEdge == 1) {
						trackdataPeaks[j] = 2;
						lastEdge = 2;
					} else {
						trackdataPeaks[j] = 1;
						lastEdge = 1;
					}
				} else if (shortOffset > 0) {
					// A weak short-window peak (under 20000 and below 20% of the long peak or of
					// the preceding sample, each clamped to 5000 to 20000) is passed over for the
					// long one. Example: longValue 30000 gives 6000, so a short peak of 5500 loses
					// to the long one.
					if (shortValue < 20000 && (shortValue < clampAmplitude(longValue, 0.2) || shortValue < clampAmplitude(trackdata[j - 1], 0.2))) {
						j += longOffset;
						if (lastEdge == 1) {
							trackdataPeaks[j] = 2;
							lastEdge = 2;
						} else {
							trackdataPeaks[j] = 1;
							lastEdge = 1;
						}
					} else {
						j += shortOffset;
						if (lastEdge == 1) {
							trackdataPeaks[j] = 2;
							lastEdge = 2;
						} else {
							trackdataPeaks[j] = 1;
							lastEdge = 1;
						}
					}
				} else if (longOffset > 0) {
					j += longOffset;
					if (lastEdge == 1) {
						trackdataPeaks[j] = 2;
						lastEdge = 2;
					} else {
						trackdataPeaks[j] = 1;
						lastEdge = 1;
					}
				}
			}
		} else if (decodeMode == 3) {
			// same as above, but on the absolute differences between neighbouring samples
			for (int j = 1; j < numSamples; j++) {
				// sampleDeltas[0] stays 0; an int array is used because a difference of two shorts
				// can reach 65535.
				sampleDeltas[j] = Math.abs(trackdata[j] - trackdata[j - 1]);
			}
			PeakFinder shortPeak = new PeakFinder();
			PeakFinder longPeak = new PeakFinder();
			int lastEdge = 0;
			for (int j = start; j < numSamples - BIT_PERIOD * 10; j++) {
				shortPeak.findPeak(sampleDeltas, j, (int) (BIT_PERIOD * 1.5));
				longPeak.findPeak(sampleDeltas, j, (int) (BIT_PERIOD * 2.5));
				int shortOffset = shortPeak.peakIndex;
				int longOffset = longPeak.peakIndex;
				int shortValue = shortPeak.peakValue;
				int longValue = longPeak.peakValue;
				if (longOffset == 0) {
					break;
				}
				if (shortOffset == longOffset) {
					j += shortOffset;
					if (lastEdge == 1) {
						trackdataPeaks[j] = 2;
						lastEdge = 2;
					} else {
						trackdataPeaks[j] = 1;
						lastEdge = 1;
					}
				} else if (shortOffset > 0) {
					// Same choice as mode 2, but with factors 0.3 of the long peak and 0.5 of the
					// previous delta.
					if (shortValue < 20000 && (shortValue < clampAmplitude(longValue, 0.3) || shortValue < clampAmplitude(sampleDeltas[j - 1], 0.5))) {
						j += longOffset;
						if (lastEdge == 1) {
							trackdataPeaks[j] = 2;
							lastEdge = 2;
						} else {
							trackdataPeaks[j] = 1;
							lastEdge = 1;
						}
					} else {
						j += shortOffset;
						if (lastEdge == 1) {
							trackdataPeaks[j] = 2;
							lastEdge = 2;
						} else {
							trackdataPeaks[j] = 1;
							lastEdge = 1;
						}
					}
				} else if (longOffset > 0) {
					j += longOffset;
					if (lastEdge == 1) {
						trackdataPeaks[j] = 2;
						lastEdge = 2;
					} else {
						trackdataPeaks[j] = 1;
						lastEdge = 1;
					}
				}
			}
		}

		// skip the sync peaks; falls back to the first one if there are too few
		int leadingEdgeFound = 0;
		// Only labels of 1 are counted; the 11th (SYNC_PEAK_COUNT + 1) becomes the new start, and
		// the fallback is 0 when no 1 was seen.
		int markCount = 0;
		while (true) {
			if (start >= numSamples) {
				start = leadingEdgeFound;
				break;
			}
			if (trackdataPeaks[start] == 1) {
				markCount++;
			}
			
			if (markCount == 1 && leadingEdgeFound == 0) {
				leadingEdgeFound = start;
			} else if (markCount == SYNC_PEAK_COUNT + 1) {
				break;
			}
			start++;
		}

		// lastPeakDistance is not reassigned below, so the gap thresholds stay fixed at 16.5 (0.75
		// * 22), 27.5 (1.25 * 22), 38.5 (1.75 * 22) and 55 (2.5 * 22) samples.
		int lastPeakDistance = FULL_PERIOD;
		int lastPeakDistanceFromLast = FULL_PERIOD;
		trackdataBits[start] = 1;
		// lastlastBitPeak holds the label of the latest mark, beginning with the 1 at start; each
		// new pair starts with the other label and ends with this one again.
		int lastlastBitPeak = 1;
		int lastBitPeakOffset = start;
		// Stops MAX_PEEK (88) short of the end so the look-ahead for the next peak stays inside
		// the array.
		for (int i = start + 1; i < numSamples - MAX_PEEK; i++) {
			int peakOffsetBetweenBorders;
			// peaks found
			if (trackdataPeaks[i] != 0) {
				// peakDistance is the gap back to the last bit position; the look-ahead scans i +
				// 5 to i + 87, so nextPeakDistance is 88 when no next peak exists.
				int peakDistance = i - lastBitPeakOffset;
				
				// looking for the next peak
				for (peakOffsetBetweenBorders = HALF_PERIOD + i; peakOffsetBetweenBorders < MAX_PEEK + i && trackdataPeaks[peakOffsetBetweenBorders] == 0; peakOffsetBetweenBorders++) {
				}
				
				// offset between the next peak and this one
				int nextPeakDistance = peakOffsetBetweenBorders - i;
				
				// A next gap of 27.5 or more, including no next peak, ends the loop: a last pair
				// is marked at i and one gap further when the last gap was under 16.5, otherwise
				// halfway back and at i.
				if (nextPeakDistance >= lastPeakDistance * 1.25) {
					if (peakDistance < lastPeakDistance * 0.75) {
						if (lastlastBitPeak == 1) {
							trackdataBits[i] = 2;
							trackdataBits[i + peakDistance] = 1;
							break;
						}
						if (lastlastBitPeak == 2) {
							trackdataBits[i] = 1;
							trackdataBits[i + peakDistance] = 2;
						}
						break;
					}
					if (lastlastBitPeak == 1) {
						trackdataBits[peakDistance / 2 + lastBitPeakOffset] = 2;
						trackdataBits[i] = 1;
						break;
					}
					if (lastlastBitPeak == 2) {
						trackdataBits[peakDistance / 2 + lastBitPeakOffset] = 1;
						trackdataBits[i] = 2;
					}
					break;
				}
				// From here the next gap is under 27.5, and the cases follow the sum of both gaps:
				// under 27.5, 27.5 up to 38.5, 38.5 up to 55, and 55 or more, which ends the loop.
				if (!(peakDistance + nextPeakDistance < lastPeakDistance * 1.25)) {
					if (peakDistance + nextPeakDistance >= lastPeakDistance * 1.25 && peakDistance + nextPeakDistance < lastPeakDistance * 1.75) {
						int previousPosition;
						// Example: gaps 22 then 11 (sum 33) mark the midpoint 11 samples back and
						// i; gaps 11 then 22 mark only i and make its label the latest.
						if (peakDistance >= nextPeakDistance) {
							if (lastlastBitPeak == 1) {
								trackdataBits[lastBitPeakOffset + peakDistance / 2] = 2;
								trackdataBits[i] = 1;
							} else if (lastlastBitPeak == 2) {
								trackdataBits[lastBitPeakOffset + peakDistance / 2] = 1;
								trackdataBits[i] = 2;
							}
							previousPosition = i;
						} else {
							if (lastlastBitPeak == 1) {
								trackdataBits[i] = 2;
								lastlastBitPeak = 2;
							} else if (lastlastBitPeak == 2) {
								trackdataBits[i] = 1;
								lastlastBitPeak = 1;
							}
							previousPosition = i;
						}
						// -1 puts the iterator back to the position of the next peak
						peakOffsetBetweenBorders--;
						i = peakOffsetBetweenBorders;
						// previousPosition is stored as lastBitPeakOffset at the bottom of this
						// pass, so the next gap is measured from i, not from the next peak.
						peakOffsetBetweenBorders = previousPosition;
					} else {
						// Reached only for sums of 55 or more: the loop ends, marking a final pair
						// only when the last gap was under 27.5.
						if (!(peakDistance + nextPeakDistance >= lastPeakDistance * 1.75) || !(peakDistance + nextPeakDistance < lastPeakDistance * 2.5)) {
							if (peakDistance + nextPeakDistance >= lastPeakDistance * 2.5) {
								if (peakDistance < lastPeakDistance * 0.75) {
									if (lastlastBitPeak == 1) {
										trackdataBits[i] = 2;
										trackdataBits[i + peakDistance] = 1;
										break;
									}
									if (lastlastBitPeak == 2) {
										trackdataBits[i] = 1;
										trackdataBits[i + peakDistance] = 2;
									}
									break;
								}
								if (peakDistance < lastPeakDistance * 1.25) {
									if (lastlastBitPeak == 1) {
										trackdataBits[peakDistance / 2 + lastBitPeakOffset] = 2;
										trackdataBits[i] = 1;
										break;
									}
									if (lastlastBitPeak == 2) {
										trackdataBits[peakDistance / 2 + lastBitPeakOffset] = 1;
										trackdataBits[i] = 2;
									}
								}
							}
							break;
						}
						// Sums from 38.5 up to 55: the midpoint of the previous gap and i are
						// marked, then the scan resumes at the next peak as above.
						if (lastlastBitPeak == 1) {
							trackdataBits[lastBitPeakOffset + peakDistance / 2] = 2;
							trackdataBits[i] = 1;
						} else if (lastlastBitPeak == 2) {
							trackdataBits[lastBitPeakOffset + peakDistance / 2] = 1;
							trackdataBits[i] = 2;
						}
						peakOffsetBetweenBorders--;
						int previousPosition = i;
						i = peakOffsetBetweenBorders;
						peakOffsetBetweenBorders = previousPosition;
					}
				} else {
					// Both gaps short, e.g. 11 + 11: i and the next peak get opposite labels, and
					// the next peak becomes the last bit position.
					if (lastlastBitPeak == 1) {
						trackdataBits[i] = 2;
						trackdataBits[peakOffsetBetweenBorders] = 1;
					} else if (lastlastBitPeak == 2) {
						trackdataBits[i] = 1;
						trackdataBits[peakOffsetBetweenBorders] = 2;
					}
					i = peakOffsetBetweenBorders;
				}
			} else {
				// Without a peak at i the last bit position carries over unchanged.
				peakOffsetBetweenBorders = lastBitPeakOffset;
			}
			lastBitPeakOffset = peakOffsetBetweenBorders;
		}
		
		// find where the encoded data begins and which peak type stands for a zero bit
		int beginEncode = start + 1;
		int zeroPeakType;
		int encodeGo;
		byte syncBitMark;
		// lastPeakDistanceFromLast is 22, so the first peak whose gaps to start and to its next
		// peak sum to 27.5 or more sets syncBitMark from trackdataBits at that next peak, and
		// zeroPeakType as the other of 1 and 2 from its label. If none is found before the last 88
		// samples, zeroPeakType is 2, encodeGo 0 and syncBitMark 0.
		while (true) {
			if (beginEncode >= numSamples - MAX_PEEK) {
				zeroPeakType = 2;
				encodeGo = 0;
				syncBitMark = 0;
				break;
			}
			if (trackdataPeaks[beginEncode] != 0) {
				int peakDistance = beginEncode - start;
				for (encodeGo = HALF_PERIOD + beginEncode; encodeGo < MAX_PEEK + beginEncode && trackdataPeaks[encodeGo] == 0; encodeGo++) {
				}
				if (peakDistance + (encodeGo - beginEncode) >= lastPeakDistanceFromLast * 1.25) {
					syncBitMark = trackdataBits[encodeGo];
					zeroPeakType = trackdataPeaks[encodeGo] == 2 ? 1 : 2;
					break;
				}
				// Otherwise this peak becomes start, and the scan resumes at the next peak
				// (encodeGo - 1 plus the loop increment).
				encodeGo--;
				start = beginEncode;
				beginEncode = encodeGo;
			}
			beginEncode++;
		}

		// encode the remaining bits
		int trackdataCount = 0;
		for (int p = encodeGo + 1; p < numSamples; p++) {
			// Each sample past encodeGo carrying the chosen mark yields one bit: 0 when its label
			// equals zeroPeakType, otherwise 1, unlabelled samples included. After a bit the scan
			// skips HALF_PERIOD samples, and collection stops at 1504 bits.
			if (trackdataBits[p] == syncBitMark) {
				if (trackdataPeaks[p] == zeroPeakType) {
					if (trackdataCount < 1600) {
						trackdataRaw[trackdataCount] = 0;
						trackdataCount++;
						if (trackdataCount == TRACK_DATA_BYTES << 3) {
							break;
						}
					}
				} else if (trackdataCount < 1600) {
					trackdataRaw[trackdataCount] = 1;
					trackdataCount++;
					if (trackdataCount == TRACK_DATA_BYTES << 3) {
						break;
					}
				}
				p += HALF_PERIOD - 1;
			}
		}

		// Bits are packed most significant first; byteCount counts bytes begun, so 12 bits give
		// byteCount 2, with the last four bits in the high nibble of result[1].
		int byteCount = 0;
		int bitMask = 0x80;
		int byteIndex = 0;
		for (int i = 0; i < trackdataCount; i++) {
			if (bitMask == 0x80) {
				byteCount++;
			}

			if (trackdataRaw[i] > 0) {
				result[byteIndex] |= bitMask;
			}

			bitMask >>= 1;
			if (bitMask != 0) {
				continue;
			}
			bitMask = 0x80;
			byteIndex++;
		}

        // Types are tried in this order, and the first whose leading byte and length match is
        // returned through trimFrame even if its checksum then fails.
        if (matchesFrameType(0x02, result, byteCount)) {
            return trimFrame(0x02, result, byteCount);
        }
        if (matchesFrameType(0x06, result, byteCount)) {
            return trimFrame(0x06, result, byteCount);
        }
        if (matchesFrameType(0x31, result, byteCount)) {
            return trimFrame(0x31, result, byteCount);
        }
        if (matchesFrameType(0x34, result, byteCount)) {
            return trimFrame(0x34, result, byteCount);
        }
        if (matchesFrameType(0x36, result, byteCount)) {
            return trimFrame(0x36, result, byteCount);
        }
        if (matchesFrameType(0x38, result, byteCount)) {
            return trimFrame(0x38, result, byteCount);
        }
        if (matchesFrameType(0x39, result, byteCount)) {
            return trimFrame(0x39, result, byteCount);
        }
        if (matchesFrameType(0x40, result, byteCount)) {
            return trimFrame(0x40, result, byteCount);
        }
        // No type matched, so a marker is picked from the first byte alone, and a first byte of
        // 0xff gives a different marker once more than five bytes were decoded.
        if (result[0] == '\u00f0') {
			return new char[] { '\u00f0' };
		} else if (result[0] == '\u00ff') {
			if (byteCount > 5) {
				return new char[] { '\u00fc' };
			} else {
				return new char[] { '\u00ff' };
			}
		} else {
			return new char[] { '\u00fd' };
		}
	}

    /**
     * The checksum over the first expectedLength - 1 bytes must equal the byte at expectedLength -
     * 1; on success all byteCount bytes are returned, which may extend past the frame. Example:
     * type 0x02 with second byte 10 expects 13 bytes and checks bytes 0 to 11 against byte 12.
     */
    private static char[] trimFrame(int type, char[] trackdata, int byteCount) {
        int expectedLength = getExpectedLength(type, trackdata);
        boolean valid = false;
        if (expectedLength >= 0)
            valid = CrcCalculator.checksum(trackdata, expectedLength - 1) == trackdata[expectedLength - 1];

        if (valid) {
            char[] trimmed = new char[byteCount];
            System.arraycopy(trackdata, 0, trimmed, 0, byteCount);
            return trimmed;
        } else {
            return new char[] { '\u00fe' };
        }
    }

    /**
     * A type matches when its length is known, the first byte equals it and at least that many
     * bytes were decoded.
     */
    private static boolean matchesFrameType(int type, char[] trackdata, int byteCount) {
        int expectedLength = getExpectedLength(type, trackdata);
        return expectedLength >= 0 && trackdata[0] == type && byteCount >= expectedLength;
    }

    /**
     * Gives -1 for unknown types; for 0x02 the length is the second byte plus 3, and the length
     * test always passes here because the only caller's array holds 200 chars.
     */
    private static int getExpectedLength(int type, char[] trackdata) {
        switch (type) {
            case 0x02:
                return trackdata.length > 2 ? trackdata[1] + 3 : -1;
            case 0x06:
                return 5;
            case 0x31:
                return 176;
            case 0x34:
                return 174;
            case 0x36:
                return 168;
            case 0x38:
                return 168;
            case 0x39:
                return 188;
            case 0x40:
                return 179;
            default:
            	break;
        }
        return -1;
    }

	/**
	 * Expects samples already squared to the two full-scale values: length 3 flips a lone sample
	 * between two of the opposite level, length 4 flips a two-sample run enclosed by the opposite
	 * level, and other lengths do nothing. Example: -32768, 32767, -32768 becomes three -32768.
	 */
	private static void suppressGlitch(short[] samples, int i, int patternLength) {
		if (patternLength < 3) {
			return;
		}
		if (patternLength == 3) {
			if (samples[i - 1] <= -32768 && samples[i] >= 32767 && samples[i + 1] <= -32768) {
				samples[i] = (short) 0x8000;
			} else if (samples[i - 1] >= 32767 && samples[i] <= -32768 && samples[i + 1] >= 32767) {
				samples[i] = 0x7fff;
			}
		} else if (patternLength == 4) {
			if (samples[i - 1] <= -32768 && samples[i] >= 32767 && samples[i + 1] >= 32767 && samples[i + 2] <= -32768) {
				samples[i] = (short) 0x8000;
				samples[i + 1] = (short) 0x8000;
			} else if (samples[i - 1] >= 32767 && samples[i] <= -32768 && samples[i + 1] <= -32768 && samples[i + 2] >= 32767) {
				samples[i] = 0x7fff;
				samples[i + 1] = 0x7fff;					
			}
		}
	}

	// scales the amplitude and keeps it between 5000 and 20000
	private static int clampAmplitude(int amplitude, double factor) {
		// Example: 30000 * 0.2 = 6000 is kept, 10000 * 0.2 = 2000 rises to 5000, and 150000 * 0.2
		// = 30000 falls to 20000.
		int scaled = (int) (amplitude * factor);
		return scaled < 20000 ? scaled < 5000 ? 5000 : scaled : 20000;
	}

	/**
	 * Table-driven byte checksum: each step replaces the running value with the table entry at the
	 * running value XOR the next byte.
	 */
	static final class CrcCalculator {
		/**
		 * The static block fills indices 1 to 255; index 0 keeps the array default.
		 */
		private static final char[] lookupTable = new char[256];

		static {
			lookupTable[1] = 7;
			lookupTable[2] = 14;
			lookupTable[3] = 9;
			lookupTable[4] = 28;
			lookupTable[5] = 27;
			lookupTable[6] = 18;
			lookupTable[7] = 21;
			lookupTable[8] = 56;
			lookupTable[9] = 63;
			lookupTable[10] = 54;
			lookupTable[11] = 49;
			lookupTable[12] = 36;
			lookupTable[13] = 35;
			lookupTable[14] = 42;
			lookupTable[15] = 45;
			lookupTable[16] = 112;
			lookupTable[17] = 119;
			lookupTable[18] = 126;
			lookupTable[19] = 121;
			lookupTable[20] = 108;
			lookupTable[21] = 107;
			lookupTable[22] = 98;
			lookupTable[23] = 101;
			lookupTable[24] = 72;
			lookupTable[25] = 79;
			lookupTable[26] = 70;
			lookupTable[27] = 65;
			lookupTable[28] = 84;
			lookupTable[29] = 83;
			lookupTable[30] = 90;
			lookupTable[31] = 93;
			lookupTable[32] = 224;
			lookupTable[33] = 231;
			lookupTable[34] = 238;
			lookupTable[35] = 233;
			lookupTable[36] = 252;
			lookupTable[37] = 251;
			lookupTable[38] = 242;
			lookupTable[39] = 245;
			lookupTable[40] = 216;
			lookupTable[41] = 223;
			lookupTable[42] = 214;
			lookupTable[43] = 209;
			lookupTable[44] = 196;
			lookupTable[45] = 195;
			lookupTable[46] = 202;
			lookupTable[47] = 205;
			lookupTable[48] = 144;
			lookupTable[49] = 151;
			lookupTable[50] = 158;
			lookupTable[51] = 153;
			lookupTable[52] = 140;
			lookupTable[53] = 139;
			lookupTable[54] = 130;
			lookupTable[55] = 133;
			lookupTable[56] = 168;
			lookupTable[57] = 175;
			lookupTable[58] = 166;
			lookupTable[59] = 161;
			lookupTable[60] = 180;
			lookupTable[61] = 179;
			lookupTable[62] = 186;
			lookupTable[63] = 189;
			lookupTable[64] = 199;
			lookupTable[65] = 192;
			lookupTable[66] = 201;
			lookupTable[67] = 206;
			lookupTable[68] = 219;
			lookupTable[69] = 220;
			lookupTable[70] = 213;
			lookupTable[71] = 210;
			lookupTable[72] = 255;
			lookupTable[73] = 248;
			lookupTable[74] = 241;
			lookupTable[75] = 246;
			lookupTable[76] = 227;
			lookupTable[77] = 228;
			lookupTable[78] = 237;
			lookupTable[79] = 234;
			lookupTable[80] = 183;
			lookupTable[81] = 176;
			lookupTable[82] = 185;
			lookupTable[83] = 190;
			lookupTable[84] = 171;
			lookupTable[85] = 172;
			lookupTable[86] = 165;
			lookupTable[87] = 162;
			lookupTable[88] = 143;
			lookupTable[89] = 136;
			lookupTable[90] = 129;
			lookupTable[91] = 134;
			lookupTable[92] = 147;
			lookupTable[93] = 148;
			lookupTable[94] = 157;
			lookupTable[95] = 154;
			lookupTable[96] = 39;
			lookupTable[97] = 32;
			lookupTable[98] = 41;
			lookupTable[99] = 46;
			lookupTable[100] = 59;
			lookupTable[101] = 60;
			lookupTable[102] = 53;
			lookupTable[103] = 50;
			lookupTable[104] = 31;
			lookupTable[105] = 24;
			lookupTable[106] = 17;
			lookupTable[107] = 22;
			lookupTable[108] = 3;
			lookupTable[109] = 4;
			lookupTable[110] = 13;
			lookupTable[111] = 10;
			lookupTable[112] = 87;
			lookupTable[113] = 80;
			lookupTable[114] = 89;
			lookupTable[115] = 94;
			lookupTable[116] = 75;
			lookupTable[117] = 76;
			lookupTable[118] = 69;
			lookupTable[119] = 66;
			lookupTable[120] = 111;
			lookupTable[121] = 104;
			lookupTable[122] = 97;
			lookupTable[123] = 102;
			lookupTable[124] = 115;
			lookupTable[125] = 116;
			lookupTable[126] = 125;
			lookupTable[127] = 122;
			lookupTable[128] = 137;
			lookupTable[129] = 142;
			lookupTable[130] = 135;
			lookupTable[131] = 128;
			lookupTable[132] = 149;
			lookupTable[133] = 146;
			lookupTable[134] = 155;
			lookupTable[135] = 156;
			lookupTable[136] = 177;
			lookupTable[137] = 182;
			lookupTable[138] = 191;
			lookupTable[139] = 184;
			lookupTable[140] = 173;
			lookupTable[141] = 170;
			lookupTable[142] = 163;
			lookupTable[143] = 164;
			lookupTable[144] = 249;
			lookupTable[145] = 254;
			lookupTable[146] = 247;
			lookupTable[147] = 240;
			lookupTable[148] = 229;
			lookupTable[149] = 226;
			lookupTable[150] = 235;
			lookupTable[151] = 236;
			lookupTable[152] = 193;
			lookupTable[153] = 198;
			lookupTable[154] = 207;
			lookupTable[155] = 200;
			lookupTable[156] = 221;
			lookupTable[157] = 218;
			lookupTable[158] = 211;
			lookupTable[159] = 212;
			lookupTable[160] = 105;
			lookupTable[161] = 110;
			lookupTable[162] = 103;
			lookupTable[163] = 96;
			lookupTable[164] = 117;
			lookupTable[165] = 114;
			lookupTable[166] = 123;
			lookupTable[167] = 124;
			lookupTable[168] = 81;
			lookupTable[169] = 86;
			lookupTable[170] = 95;
			lookupTable[171] = 88;
			lookupTable[172] = 77;
			lookupTable[173] = 74;
			lookupTable[174] = 67;
			lookupTable[175] = 68;
			lookupTable[176] = 25;
			lookupTable[177] = 30;
			lookupTable[178] = 23;
			lookupTable[179] = 16;
			lookupTable[180] = 5;
			lookupTable[181] = 2;
			lookupTable[182] = 11;
			lookupTable[183] = 12;
			lookupTable[184] = 33;
			lookupTable[185] = 38;
			lookupTable[186] = 47;
			lookupTable[187] = 40;
			lookupTable[188] = 61;
			lookupTable[189] = 58;
			lookupTable[190] = 51;
			lookupTable[191] = 52;
			lookupTable[192] = 78;
			lookupTable[193] = 73;
			lookupTable[194] = 64;
			lookupTable[195] = 71;
			lookupTable[196] = 82;
			lookupTable[197] = 85;
			lookupTable[198] = 92;
			lookupTable[199] = 91;
			lookupTable[200] = 118;
			lookupTable[201] = 113;
			lookupTable[202] = 120;
			lookupTable[203] = 127;
			lookupTable[204] = 106;
			lookupTable[205] = 109;
			lookupTable[206] = 100;
			lookupTable[207] = 99;
			lookupTable[208] = 62;
			lookupTable[209] = 57;
			lookupTable[210] = 48;
			lookupTable[211] = 55;
			lookupTable[212] = 34;
			lookupTable[213] = 37;
			lookupTable[214] = 44;
			lookupTable[215] = 43;
			lookupTable[216] = 6;
			lookupTable[217] = 1;
			lookupTable[218] = 8;
			lookupTable[219] = 15;
			lookupTable[220] = 26;
			lookupTable[221] = 29;
			lookupTable[222] = 20;
			lookupTable[223] = 19;
			lookupTable[224] = 174;
			lookupTable[225] = 169;
			lookupTable[226] = 160;
			lookupTable[227] = 167;
			lookupTable[228] = 178;
			lookupTable[229] = 181;
			lookupTable[230] = 188;
			lookupTable[231] = 187;
			lookupTable[232] = 150;
			lookupTable[233] = 145;
			lookupTable[234] = 152;
			lookupTable[235] = 159;
			lookupTable[236] = 138;
			lookupTable[237] = 141;
			lookupTable[238] = 132;
			lookupTable[239] = 131;
			lookupTable[240] = 222;
			lookupTable[241] = 217;
			lookupTable[242] = 208;
			lookupTable[243] = 215;
			lookupTable[244] = 194;
			lookupTable[245] = 197;
			lookupTable[246] = 204;
			lookupTable[247] = 203;
			lookupTable[248] = 230;
			lookupTable[249] = 225;
			lookupTable[250] = 232;
			lookupTable[251] = 239;
			lookupTable[252] = 250;
			lookupTable[253] = 253;
			lookupTable[254] = 244;
			lookupTable[255] = 243;
		}

		/**
		 * Starts from 0 and folds in data[0] to data[length - 1], so length 0 returns 0; chars
		 * must be below 256 so the XOR stays a valid index.
		 */
		public static char checksum(char[] data, int length) {
			char c = 0;
			for (int i = 0; i < length; i++) {
				c = lookupTable[c ^ data[i]];
			}
			return c;
		}
	}

	/**
	 * Holds the result of the latest findPeak call: peakIndex is the peak's offset from the search
	 * start (0 when none was found) and peakValue its amplitude (5000 when none).
	 */
	static final class PeakFinder {
		int peakIndex;
		int peakValue;

		public PeakFinder() {
			peakIndex = 0;
			peakValue = 0;
		}

		/**
		 * Scans from searchRangeStart + HALF_PERIOD to searchRangeStart + searchLength - 1 for
		 * samples at least as large as the three before and larger than the three after. The
		 * threshold starts at 5000 and rises to each accepted peak, so the result is the last peak
		 * not smaller than any earlier one, with ties going to the later. Example: start 100,
		 * length 16, maxima of 6000 at 107 and 5500 at 112 give offset 7 and value 6000.
		 */
		public final void findPeak(int inputSamples[], int searchRangeStart, int searchLength) {
			int amplitudeLowerLimit = 5000;
			int peakIndex = searchRangeStart;
			for (int index = searchRangeStart + HALF_PERIOD; index < searchRangeStart + searchLength;) {
				if (inputSamples[index] >= amplitudeLowerLimit
					&& inputSamples[index] >= inputSamples[index - 1]
					&& inputSamples[index] >= inputSamples[index - 2]
					&& inputSamples[index] >= inputSamples[index - 3]
					&& inputSamples[index] > inputSamples[index + 1]
					&& inputSamples[index] > inputSamples[index + 2]
					&& inputSamples[index] > inputSamples[index + 3]
				) {
					amplitudeLowerLimit = inputSamples[index];
					peakIndex = index;
				}
				index++;
			}

			this.peakIndex = peakIndex - searchRangeStart;
			this.peakValue = amplitudeLowerLimit;
		}

		/**
		 * Same search over short samples; the threshold is a short here, so it holds the peak
		 * value exactly as the int version does.
		 */
		public final void findPeak(short inputSamples[], int searchRangeStart, int searchLength) {
			short amplitudeLowerLimit = 5000;
			int peakIndex = searchRangeStart;
			for (int index = searchRangeStart + HALF_PERIOD; index < searchRangeStart + searchLength;) {
				if (inputSamples[index] >= amplitudeLowerLimit
					&& inputSamples[index] >= inputSamples[index - 1]
					&& inputSamples[index] >= inputSamples[index - 2]
					&& inputSamples[index] >= inputSamples[index - 3]
					&& inputSamples[index] > inputSamples[index + 1]
					&& inputSamples[index] > inputSamples[index + 2]
					&& inputSamples[index] > inputSamples[index + 3]
				) {
					amplitudeLowerLimit = inputSamples[index];
					peakIndex = index;
				}
				index++;
			}

			this.peakIndex = peakIndex - searchRangeStart;
			this.peakValue = amplitudeLowerLimit;
		}
	}
}
