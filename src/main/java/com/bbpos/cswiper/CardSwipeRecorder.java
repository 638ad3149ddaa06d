/*
 * Plays a short tone out of the audio output at raised music volume and records the microphone at
 * 44.1 kHz in 882-sample frames. It waits for a signal: for a card swipe, a frame whose filtered
 * power passes a threshold; for a KSN request, the first frame. It then gathers a fixed number of
 * frames, joins them and hands them to SwipeDataParser, keeping the parsed fields for the getters.
 * Each path that ends a started run goes through stopAndReport, which releases audio, restores
 * volume, finishes the debug track files and broadcasts the final state. run() does the work on
 * its own thread, while stop() and getState() talk to it through the volatile running and state
 * fields.
 */
package com.bbpos.cswiper;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import com.bbpos.cswiper.AudioSignalUtil.Phase;
import com.bbpos.cswiper.CSwiperEngine.EngineCommand;
import com.bbpos.cswiper.uploader.WavIO;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

final class CardSwipeRecorder implements Runnable {
	/**
	 * Some states are broadcast while recording goes on (RECORDING_*, CARD_SWIPE_DETECTED,
	 * DECODING_CARD). The others end a run through stopAndReport and stay readable through
	 * getState().
	 */
	enum State {
        IDLE,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,
        NO_DEVICES_DETECTED,
        NO_KSN_DETECTED,
        RECORDING_KSN,
        RECORDING_CARD,
        CARD_SWIPE_DETECTED,
        DECODING_KSN,
        DECODING_CARD,
        DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS,
        DECODE_KSN_FAIL,
        DECODE_CARD_FAIL,
    }

    /**
     * Each read is 882 samples at 44100 Hz, or 20 ms, so 50 reads make one second. maxFrames is
     * the read budget for a swipe: the timeout plus two seconds, e.g. a timeout of 10 gives
     * (2+10)*50 = 600 reads. The volume ceiling is lowered on Motorola devices (by 3) and on
     * Galaxy Nexus (by 1), and the current volume is saved so stopAndReport can put it back.
     */
    public CardSwipeRecorder(Context context, EngineCommand command, double timeout) {
		this.context = context;
		this.command = command;
		this.maxFrames = (int)((2+timeout) * 50);

		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
        	maxVolume -= 3;
        }
        else if (Build.MODEL.equalsIgnoreCase("Galaxy Nexus")) {
        	maxVolume -= 1;
        }
	}

	private Context context;
	private EngineCommand command;
	private String trackDir;

	/**
	 * Both flags gate every track-file operation; storageMounted is only set at the start of
	 * startRecording.
	 */
	private boolean enabled = true;
	private boolean storageMounted = false;
	// true from construction, before the recorder thread starts, so that a stop() that comes first is kept
	private volatile boolean running = true;
	private volatile State state = State.IDLE;

	private AudioManager audioManager;
	private int maxVolume;
	private int originalVolume;
	/**
	 * Read budget for a card swipe; a KSN request uses a fixed 50 reads instead (see recordLoop).
	 */
	private int maxFrames;

	private AudioTrack player;
	private AudioRecord recorder;

	private DataOutputStream inputTrackStream;
	private DataOutputStream ksnTrackStream;
	private DataOutputStream audioTrackStream;
	private DataOutputStream cardTrackStream;

	/**
	 * Stays null until a decode finishes, so it is still null after a failure to start, an error
	 * or a timeout.
	 */
	private CSwiperController.DecodeResult decodeResult;
	/**
	 * These parsed fields keep their empty defaults unless a decode fills them; ksnString can
	 * become null when KSN extraction fails.
	 */
	private String formatId = "";
	private String ksnString = "";
	private String encTracks = "";
	private int encTrack1 = 0;
	private int encTrack2 = 0;
	private int encTrack3 = 0;
	private String track2Mask = "";
	private String pan = "";
	private String expiryDate = "";
	private String track1Mask = "";

	/**
	 * Static caches built on first use and shared by every instance, so later runs skip generating
	 * the tones.
	 */
	private static byte[] preamble = null;
    private static byte[] ksnTone = null;
    private static byte[] cardTone = null;

	/**
	 * Removes every file listed directly in trackDir, not only the track files, so that a new run
	 * starts from an empty directory.
	 */
	private void clearTrackFiles() {
		if (!this.enabled || !this.storageMounted) {
			return;
		}
		File dir = new File(trackDir);
		File[] files = dir.listFiles();
		if (files != null) {
			for(File file: files) {
				file.delete();
			}
		}
	}

	/**
	 * Closes all four raw streams, then turns InputTrack, CardTrack and KsnTrack into WAV files
	 * and deletes the raw copies; AudioTrack.raw is closed but left as raw.
	 */
	private void finishTracks() {
		if (!this.enabled || !this.storageMounted) {
			return;
		}

		try {
			if (inputTrackStream != null) {
				inputTrackStream.close();
				inputTrackStream = null;
			}
			if (audioTrackStream != null) {
				audioTrackStream.close();
				audioTrackStream = null;
			}
			if (cardTrackStream != null) {
				cardTrackStream.close();
				cardTrackStream = null;
			}
			if (ksnTrackStream != null) {
				ksnTrackStream.close();
				ksnTrackStream = null;
			}
		}
		catch (IOException e) {
		}

		if (!this.enabled || !this.storageMounted) {
			return;
		}
		File dir = new File(trackDir);
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.equalsIgnoreCase("InputTrack.raw")
						|| filename.equalsIgnoreCase("CardTrack.raw")
						|| filename.equalsIgnoreCase("KsnTrack.raw");
			}
		});
		if (files != null) {
			for(File file: files) {
				String filename = file.getName();
				// Drops the four-character ".raw" suffix, e.g. "KsnTrack.raw" becomes "KsnTrack",
				// because convertToWav takes the bare name.
				filename = filename.substring(0, filename.length()-4);
				WavIO.convertToWav(trackDir, filename);
				file.delete();
			}
		}
	}

	/**
	 * Writes nothing when tracks are turned off, so callers need not check the flags themselves.
	 */
	private void writeSamples(DataOutputStream s, short[] buffer) {
		if (!this.enabled || !this.storageMounted) {
			return;
		}
		AudioSignalUtil.writeShorts(s, buffer);
	}

	/**
	 * Called from another thread. Clearing running makes the read loop exit at its next check, and
	 * the state shows INTERRUPTED at once, before the loop reports it.
	 */
	void stop() {
		this.running = false;
		this.state = State.INTERRUPTED;
	}

	State getState() {
		return this.state;
	}

	public void run() {
		this.startRecording();
	}

	public void startRecording() {
        // Raises this thread to audio priority so the blocking reads keep up with the microphone.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        if (this.enabled) {
        	// Track files are written only when external storage reports mounted, although they go
        	// to the app's internal files directory.
        	this.storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        	if (this.storageMounted) {
	            this.trackDir = this.context.getFilesDir().getAbsolutePath();
	            clearTrackFiles();

	            if (this.enabled && this.storageMounted) {
	            	inputTrackStream = AudioSignalUtil.openOutputStream(this.trackDir, "InputTrack.raw");
	            	audioTrackStream = AudioSignalUtil.openOutputStream(this.trackDir, "AudioTrack.raw");
	            	cardTrackStream = AudioSignalUtil.openOutputStream(this.trackDir, "CardTrack.raw");
	            	ksnTrackStream = AudioSignalUtil.openOutputStream(this.trackDir, "KsnTrack.raw");
	            }
        	}
        }

        // A recorder or player left from an earlier call on this object is stopped and released
        // before new ones are made.
        if (recorder != null) {
        	recorder.stop();
        	recorder.release();
        }

        boolean recorderInitialized = false;

        // The last argument is the buffer size in bytes: 44100 bytes of 16-bit mono is 22050
        // samples, half a second of audio.
        recorder = new AudioRecord(
				MediaRecorder.AudioSource.MIC,
				44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				44100);

		if (recorder == null) {
			recorderInitialized = false;
		}
		else if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
			recorder.release();
			recorder = null;
			recorderInitialized = false;
		}
		else {
			recorderInitialized = true;
		}

		if (!recorderInitialized) {
			this.stopAndReport(State.FAIL_TO_START, "Failed to create audio recorder.");
			return;
		}

		if (player != null) {
    		player.stop();
    		player.release();
    	}

		byte[] preambleBuffer = this.buildPreamble();

		if (this.enabled && this.storageMounted) {
			AudioSignalUtil.writeBytes(audioTrackStream, preambleBuffer);
		}

        // The static-mode buffer must hold the whole tone, so it is at least the preamble length
        // even when the platform minimum is smaller.
        int bufferSize = Math.max(
        		AudioTrack.getMinBufferSize(
        				44100,
        				AudioFormat.CHANNEL_OUT_STEREO,
        				AudioFormat.ENCODING_PCM_8BIT),
        		preambleBuffer.length);

    	player = new AudioTrack(
        		AudioManager.STREAM_MUSIC,
        		44100,
        		AudioFormat.CHANNEL_OUT_STEREO,
        		AudioFormat.ENCODING_PCM_8BIT,
        		bufferSize,
        		AudioTrack.MODE_STATIC);

    	// In static mode the data has to be written before play(); the tone then plays once from
    	// the buffer.
    	player.write(preambleBuffer, 0, preambleBuffer.length);
    	player.flush();
        player.setStereoVolume(1.0f, 1.0f);


        boolean playerInitialized = false;

        if (player != null) {
        	if (player.getState() == AudioTrack.STATE_UNINITIALIZED) {
        		player.release();
        		player = null;
        		playerInitialized = false;
        	}
        	else {
        		playerInitialized = true;
        	}
        }

        if (!playerInitialized) {
			this.stopAndReport(State.FAIL_TO_START, "Failed to create audio player.");
			return;
		}

        // Volume is raised only after both audio objects exist; stopAndReport restores the saved
        // level on every exit.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume) {
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
        }

        boolean playerStarted = false;

        if (player != null) {
	        if (player.getState() == AudioTrack.STATE_INITIALIZED) {
	        	player.play();
	        	// play() can return without playing, so the play state is checked before the
	        	// recorder is started.
	        	if (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
	        		playerStarted = true;
	        	}
	        	else {
	        		playerStarted = false;
	        	}
	        }
        }

        if (!playerStarted) {
			this.stopAndReport(State.FAIL_TO_START, "Failed to start audio player");
        	return;
        }

        boolean recorderStarted = false;

    	if (recorder != null) {
    		if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
    			recorder.startRecording();
    			recorderStarted = true;
    		}
    	}

    	if (!recorderStarted) {
			this.stopAndReport(State.FAIL_TO_START, "Failed to start audio recorder");
    		return;
    	}

    	this.recordLoop();
	}

	private void recordLoop() {
		// 882 samples is 20 ms at 44100 Hz. FILTER_ORDER samples of input and output are carried
		// from one frame to the next so the filter runs on without a break between frames.
		final int FRAME_LENGTH = 882;
        final int FILTER_ORDER = 4;

        int readAmount = 0;
        short[] buffer = new short[FRAME_LENGTH];
        short[] tempBuffer = new short[FRAME_LENGTH];
        short[] previousTempInput = new short[FILTER_ORDER];
        double[] filteredInput = new double[FRAME_LENGTH];
        double[] previousFilteredInput = new double[FILTER_ORDER];

        boolean inFrame = false;
        int numFrames = 0;
        int frameIndex = 0;
        int readCount = 0;

        // Runs the filter once over a zero frame so the carried-over history starts from silence.
        System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
        AudioSignalUtil.applyFilter(tempBuffer, previousTempInput, filteredInput, previousFilteredInput, FRAME_LENGTH);
		System.arraycopy(tempBuffer, tempBuffer.length - FILTER_ORDER, previousTempInput, 0, FILTER_ORDER);
		System.arraycopy(filteredInput, filteredInput.length - FILTER_ORDER, previousFilteredInput, 0, FILTER_ORDER);

		int numPreFrames = 2;
		// Rows start as zero-filled arrays, so both slots always count as filled, and a trigger
		// always copies two pre-frames; when fewer quiet frames came first, the missing ones are
		// silence.
		short[][] preFrameData = new short[numPreFrames][FRAME_LENGTH];
		int preFrameIndex = 0;

		// frames recorded once the signal has started, and the number of reads before giving up
		int frameCount = (command == EngineCommand.ENABLE_SWIPE) ? 42 : 45;
		// A swipe may wait the full timeout; a KSN request gives up after 50 reads, one second.
		// readCount also counts reads made during capture, so the budget covers the whole run.
		int maxPreFrames = (command == EngineCommand.ENABLE_SWIPE) ? maxFrames : 50;
		// Room for two pre-frames, the trigger frame and the frames after it. For a swipe that is
		// 2+42+1 = 45 rows, which is exactly where frameIndex ends up.
		short[][] swipeData = new short[numPreFrames + frameCount + 1][FRAME_LENGTH];

		if (command != EngineCommand.ENABLE_SWIPE) {
			broadcastState(State.RECORDING_KSN, "");
		}
		else {
			broadcastState(State.RECORDING_CARD, "");
		}

		while(running) {
			readAmount = recorder.read(buffer, 0, buffer.length);

			// A negative read is an AudioRecord error code, so the run ends with ERROR.
			if (readAmount < 0) {
				for(int i=0; i<preFrameData.length; i++) {
					preFrameData[i] = null;
				}
				this.stopAndReport(State.ERROR, "Record failed.");
				return;
			}

			System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
			// Every raw read goes to the input track before any filtering or decision.
			writeSamples(inputTrackStream, tempBuffer);

			++readCount;
			if (readCount >= maxPreFrames) {
				for(int i=0; i<preFrameData.length; i++) {
					preFrameData[i] = null;
				}
				if (command != EngineCommand.ENABLE_SWIPE) {
					this.stopAndReport(State.NO_KSN_DETECTED, "");
					return;
				}
				this.stopAndReport(State.TIMEOUT, "");
				return;
			}

	        AudioSignalUtil.applyFilter(tempBuffer, previousTempInput, filteredInput, previousFilteredInput, readAmount);
			System.arraycopy(tempBuffer, tempBuffer.length - FILTER_ORDER, previousTempInput, 0, FILTER_ORDER);
			System.arraycopy(filteredInput, filteredInput.length - FILTER_ORDER, previousFilteredInput, 0, FILTER_ORDER);

			double meanPower = AudioSignalUtil.meanPower(filteredInput, readAmount);

			if (!inFrame) {
				// A KSN request does not wait for power, so its first frame always starts capture.
				if (meanPower > 300000.0 || command != EngineCommand.ENABLE_SWIPE) {
					if (command == EngineCommand.ENABLE_SWIPE) {
						broadcastState(State.CARD_SWIPE_DETECTED, "");
					}
					inFrame = true;
					++numFrames;

					for(int i=0; i<preFrameData.length; i++) {
						if (preFrameData[i] != null) {
							System.arraycopy(preFrameData[i], 0, swipeData[frameIndex++], 0, readAmount);
							--preFrameIndex;
						}
					}
					System.arraycopy(tempBuffer, 0, swipeData[frameIndex++], 0, readAmount);
					continue;
				}
				else {
					// keep the most recent quiet frames so the start of the swipe is not lost
					if (preFrameIndex == preFrameData.length) {
						// With both slots full, the older frame is dropped and the newer one moves
						// to slot 0, leaving slot 1 for the frame just read.
						for(int i=0; i<preFrameIndex-1; i++) {
							preFrameData[i] = null;
							preFrameData[i] = preFrameData[i+1];
							preFrameData[i+1] = null;
						}
						preFrameIndex = preFrameData.length - 1;
					}
					if (preFrameData.length > 0) {
						System.arraycopy(tempBuffer, 0, (preFrameData[preFrameIndex] = new short[readAmount]), 0, readAmount);
						++preFrameIndex;
					}
					continue;
				}
			}
			else {
				System.arraycopy(tempBuffer, 0, swipeData[frameIndex], 0, readAmount);
				++frameIndex;
				++numFrames;
			}

			// numFrames counts the trigger frame as well, so capture stops after frameCount frames
			// beyond it. For a swipe that is 43 in all, with frameIndex 45.
			if (numFrames-1 == frameCount) {
				// The microphone is released before the slow parsing step.
				releaseRecorder();

				if (command == EngineCommand.ENABLE_SWIPE) {
					broadcastState(State.DECODING_CARD, "");
				}

				// Every row holds FRAME_LENGTH samples, so the whole rows fit exactly, e.g. 45 *
				// 882 = 39690 samples for a swipe.
				int sampleCount = frameIndex * FRAME_LENGTH;
				short[] audioSamples = new short[sampleCount];
				int copied = 0;

				for(short[] data: swipeData) {
					if (copied < audioSamples.length) {
						System.arraycopy(data, 0, audioSamples, copied, data.length);
						copied += data.length;
					}
				}

				char[] validFrame = SwipeDataParser.findValidFrame(audioSamples);

				if (command == EngineCommand.ENABLE_SWIPE) {
					writeSamples(cardTrackStream, audioSamples);
				}
				else {
					writeSamples(ksnTrackStream, audioSamples);
				}

				State result = State.DECODE_CARD_FAIL;

				// The labelled block lets the success and acknowledge frames skip the general
				// parsing below.
				decode: {
					if (validFrame.length == 0) {
						// An empty result means no frame was found in the audio.
						result = ((command != EngineCommand.ENABLE_SWIPE)) ? State.DECODE_KSN_FAIL : State.DECODE_CARD_FAIL;
						decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
					}
					else {
						if (command == EngineCommand.ENABLE_SWIPE) {
							if (SwipeDataParser.isSuccessFrame(validFrame)) {
								// For a swipe, a success frame reports TIMEOUT and an acknowledge
								// frame reports CARD_SWIPE_DETECTED, not a decoded card.
								result = State.TIMEOUT;
								decodeResult = CSwiperController.DecodeResult.DECODE_SUCCESS;
								break decode;
							}
							else if (SwipeDataParser.isAckFrame(validFrame)) {
								result = State.CARD_SWIPE_DETECTED;
								decodeResult = CSwiperController.DecodeResult.DECODE_SUCCESS;
								break decode;
							}
						}

						// A single character is read as a device status code and mapped to a
						// decode result.
						if (validFrame.length == 1) {
							result = (command != EngineCommand.ENABLE_SWIPE) ? State.DECODE_KSN_FAIL : State.DECODE_CARD_FAIL;
							decodeResult = SwipeDataParser.toDecodeResult(validFrame[0]);
						}
						else {
							result = (command != EngineCommand.ENABLE_SWIPE) ? State.DECODE_KSN_SUCCESS : State.DECODE_CARD_SUCCESS;
							decodeResult = CSwiperController.DecodeResult.DECODE_SUCCESS;

							if (command != EngineCommand.ENABLE_SWIPE) {
								ksnString = SwipeDataParser.extractKsn(validFrame);
								if (ksnString == null) {
									result = State.DECODE_KSN_FAIL;
									decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
								}
							}
							else {
								formatId = SwipeDataParser.firstByteToHex(validFrame);
								ksnString = SwipeDataParser.extractKsn(validFrame);
								encTracks = SwipeDataParser.extractEncryptedTrack(validFrame);
								encTrack1 = SwipeDataParser.getTrack1Length(validFrame);
								encTrack2 = SwipeDataParser.getTrack2Length(validFrame);
								encTrack3 = SwipeDataParser.getTrack3Length(validFrame);
								track2Mask = SwipeDataParser.getDeviceIdHex(validFrame);
								pan = SwipeDataParser.getMaskedCardNumber(validFrame);
								expiryDate = SwipeDataParser.getExpiryDate(validFrame);
								track1Mask = SwipeDataParser.getCardholderName(validFrame);
							}
						}
					}
				}

				// stop() may have been called while parsing ran, and that takes priority over the
				// decode result.
				if (!running) {
					stopAndReport(State.INTERRUPTED, "Interrupted.");
					return;
				}
				if (result == State.TIMEOUT) {
					stopAndReport(State.TIMEOUT, "Card swipe Timeout.");
					return;
				}
				// Any other outcome keeps SWIPE_FAIL or CRC_ERROR but otherwise becomes
				// COMM_ERROR. For example, an acknowledge frame gives CARD_SWIPE_DETECTED with
				// DECODE_SUCCESS, which is turned into DECODE_COMM_ERROR here.
				if (result != State.DECODE_KSN_SUCCESS
						&& result != State.DECODE_CARD_SUCCESS
						&& result != State.DECODE_KSN_FAIL
						&& decodeResult != CSwiperController.DecodeResult.DECODE_SWIPE_FAIL
						&& decodeResult != CSwiperController.DecodeResult.DECODE_CRC_ERROR) {
					decodeResult = CSwiperController.DecodeResult.DECODE_COMM_ERROR;
				}
				stopAndReport(result, "");
				return;
			}
		}

		// Reached only when stop() cleared running between reads.
		if (!running) {
			for(int i=0; i<preFrameData.length; i++) {
				preFrameData[i] = null;
			}
			this.stopAndReport(State.INTERRUPTED, "Interrupted.");
			return;
		}
	}

	/**
	 * Clearing running first keeps the loop from reading again. Audio is released, volume restored
	 * and track files finished before the broadcast, so a listener that reacts to it sees the
	 * final state with the devices already free.
	 */
	private void stopAndReport(State state, String message) {
		this.running = false;


		this.releaseRecorder();

    	if (player != null) {
    		if (player.getState() != AudioTrack.STATE_UNINITIALIZED) {
    			player.stop();
    		}
    		player.release();
			player = null;
    	}

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume) {
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);
        }

        finishTracks();

		this.broadcastState(state, message);
	}

	/**
	 * Every state uses the same action with only a message extra, so a receiver has to call
	 * getState() to learn which state was reached.
	 */
	private void broadcastState(State state, String message) {
		this.state = state;

		Intent intent = new Intent("com.bbpos.cswiper.STOP_RECORDING");
		intent.putExtra("message", message);
		this.context.sendBroadcast(intent);
	}

	private byte[] buildTone(double duration, int kiloHertz) {
        return AudioSignalUtil.generateTone(duration, Phase.IN_PHASE, kiloHertz);
    }

	/**
	 * The sent signal is the shared preamble followed by a command tone: 0.1 long for KSN, 0.2 for
	 * a card. On Motorola devices the command tone uses the higher argument (3 instead of 2, 9
	 * instead of 5). The cached tone is reused unchanged by later instances.
	 */
	private byte[] buildPreamble() {
		boolean isMotorola = Build.MANUFACTURER.equalsIgnoreCase("motorola");

		byte[] buffer;

        if (preamble == null) {
            preamble = this.buildTone(0.1, 1);
        }

        if (command != EngineCommand.ENABLE_SWIPE) {
            if (ksnTone == null) {
                if (isMotorola) {
                    ksnTone = this.buildTone(0.1, 3);
                } else {
                    ksnTone = this.buildTone(0.1, 2);
                }
            }

            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(byte[]) declares IOException because it is inherited
            // from OutputStream, though it does not throw it.
            try {
                byteOutputStream.write(preamble);
                byteOutputStream.write(ksnTone);
            } catch (IOException e) {
            }

            buffer = byteOutputStream.toByteArray();
        } else {
            if (cardTone == null) {
                if (isMotorola) {
                    cardTone = this.buildTone(0.2, 9);
                } else {
                    cardTone = this.buildTone(0.2, 5);
                }
            }

            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            try {
                byteOutputStream.write(preamble);
                byteOutputStream.write(cardTone);
            } catch (IOException e) {
            }

            buffer = byteOutputStream.toByteArray();
        }

        return buffer;
    }

	/**
	 * The field is nulled after release, so a second call does nothing; stop() is skipped on an
	 * uninitialised recorder.
	 */
	private void releaseRecorder() {
    	if (recorder != null) {
    		if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
    			recorder.stop();
    		}
    		recorder.release();
			recorder = null;
    	}
    }

	String getFormatId() {
		return this.formatId;
	}

	String getKsnString() {
		return this.ksnString;
	}

	String getEncTracks() {
		return this.encTracks;
	}

	/**
	 * The three track values come from the parser's track-length fields and stay 0 unless a card
	 * decode fills them.
	 */
	int getEncTrack1() {
		return this.encTrack1;
	}

	int getEncTrack2() {
		return this.encTrack2;
	}

	int getEncTrack3() {
		return this.encTrack3;
	}

	String getTrack2Mask() {
		return this.track2Mask;
	}

	String getPan() {
		return this.pan;
	}

	String getExpiryDate() {
		return this.expiryDate;
	}

	String getTrack1Mask() {
		return this.track1Mask;
	}

	CSwiperController.DecodeResult getDecodeResult() {
		return decodeResult;
	}
}
