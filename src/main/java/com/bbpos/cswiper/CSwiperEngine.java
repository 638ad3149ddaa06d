/*
 * Runs one swipe or KSN session at a time. requestKsn and startSwipe are accepted only while IDLE;
 * they register a broadcast receiver, then run a CardSwipeRecorder, normally on its own thread.
 * Progress arrives as STOP_RECORDING broadcasts, which StopRecordingReceiver maps to listener
 * callbacks by reading the recorder's current state. On every final outcome it unregisters itself
 * and resets the state to IDLE. A separate optional receiver reports headset changes, and delete
 * tears down both receivers and any active recording.
 */
package com.bbpos.cswiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class CSwiperEngine 
{
	private Context context;
	
	/**
	 * Moves from IDLE to RECORDING when a recorder starts and to DECODING on DECODING_CARD. It
	 * returns to IDLE on stop, a missing device, an error or any final result.
	 */
	private CSwiperController.CSwiperControllerState state;
	private CSwiperController.CSwiperStateChangedListener listener;
	
	/**
	 * Last plug state seen while change detection is on; the plug receiver compares against it so
	 * only real transitions reach the listener.
	 */
	private boolean headsetPlugged;
	private boolean detectDeviceChange;
	/**
	 * Set to 30 here and handed to every new recorder; nothing in this class changes it.
	 */
	private double timeoutSeconds;
	private HeadsetPlugReceiver headsetReceiver;
	private StopRecordingReceiver stopReceiver;
	
	private EngineCommand command;
	private CardSwipeRecorder recorder;
	private Thread recordingThread;

	public CSwiperEngine(Context context, CSwiperController.CSwiperStateChangedListener listener) {
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		this.context = context;
		this.listener = listener;
		detectDeviceChange = false;
		timeoutSeconds = 30.0D;
	}
	

	/**
	 * Ignored unless IDLE. The stop receiver is registered before recording starts so the
	 * recorder's broadcasts are caught; with no headset, handleNoDevice undoes that registration.
	 */
	final void requestKsn() {
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			command = EngineCommand.GET_KSN;
			registerStopReceiver();
			if (isHeadsetPlugged()) {
				startRecording();
			} else {
				handleNoDevice();
			}
		}
		
	}
	

	final void startSwipe() {
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			command = EngineCommand.ENABLE_SWIPE;
			registerStopReceiver();
			// Sent before the headset check, so with no device the listener gets
			// onWaitingForDevice followed by onNoDeviceDetected.
			listener.onWaitingForDevice();
			if (isHeadsetPlugged()) {
				startRecording();
			} else {
				handleNoDevice();
			}
		}
	}
	

	/**
	 * Blocks until the recording thread ends. The stop receiver stays registered and no listener
	 * callback is made here.
	 */
	final void stop() {
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException();
		}
		if (state != CSwiperController.CSwiperControllerState.STATE_IDLE) {
			stopRecorder();
		}
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
	}
	

	final CSwiperController.CSwiperControllerState getState() {
		return state;
	}
	

	final boolean isHeadsetPlugged() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HEADSET_PLUG");
		// A null receiver returns the last sticky HEADSET_PLUG intent without registering
		// anything. A null result means none was sent and is read as unplugged; only a plugged
		// headset with a microphone counts.
		Intent plugIntent = context.registerReceiver(null, filter);
		if ((plugIntent != null) 
                && (plugIntent.getExtras().getInt("state") == 1) 
                && (plugIntent.getExtras().getInt("microphone") == 1)) {
			return true;
		} else {
			return false;
		}
	}
	

	final boolean isDetectDeviceChange() {
		return detectDeviceChange;
	}
	

	final void setDetectDeviceChange(boolean detect) {
		if (detectDeviceChange != detect) {
			if (detect) {
				// Captured before registering, because the sticky plug intent is delivered to the
				// new receiver at once; since headsetPlugged already matches it, that first
				// delivery triggers no callback.
				headsetPlugged = isHeadsetPlugged();
				headsetReceiver = new HeadsetPlugReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.intent.action.HEADSET_PLUG");
				context.registerReceiver(headsetReceiver, filter);
			} else if ((detectDeviceChange) && (headsetReceiver != null)) {
				context.unregisterReceiver(headsetReceiver);
				headsetReceiver = null;
			}
		}
		
		detectDeviceChange = detect;
	}
	

	final void delete() {
		// Receivers are removed first, so later STOP_RECORDING broadcasts are no longer turned
		// into listener callbacks.
		unregisterStopReceiver();
		if (headsetReceiver != null) {
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}

		if (state != CSwiperController.CSwiperControllerState.STATE_IDLE) {
			stop();
		}
		System.gc();
	}
	

	/**
	 * Acts only while IDLE. Any earlier recorder is stopped and joined before a new one replaces
	 * it, and the state becomes RECORDING before recording starts. With GET_KSN_BLOCKED the
	 * recorder is started directly on the calling thread and its KSN string returned; otherwise it
	 * runs on a new thread and an empty string is returned.
	 */
	private String startRecording()
                        {
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			stopRecorder();
			recorder = new CardSwipeRecorder(context, command, timeoutSeconds);
			if (recorder == null) {
				handleError(CSwiperController.ERROR_FAIL_TO_START, "Failed to start recorder.");
				return "";
			}
			state = CSwiperController.CSwiperControllerState.STATE_RECORDING;
			if (command == EngineCommand.GET_KSN_BLOCKED) {
				recorder.startRecording();
				return recorder.getKsnString();
			} else {
				recordingThread = new Thread(recorder);
				recordingThread.start();
			}
		}
		return "";
	}
	

	/**
	 * Asks the recorder to stop, then waits for its thread to finish; an interruption ends the
	 * wait without error.
	 */
	private void stopRecorder() {
		if (recorder != null) {
			recorder.stop();
		}
		try {
			if ((recordingThread != null) && (recordingThread.isAlive())) {
				recordingThread.join();
			}
		} catch (InterruptedException e) {
			
		}
	}
	

	/**
	 * Registers at most one instance, so repeated sessions don't stack receivers. It listens for
	 * both the stop action and headset plugs.
	 */
	private void registerStopReceiver() {
		if (stopReceiver == null) {
			stopReceiver = new StopRecordingReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.bbpos.cswiper.STOP_RECORDING");
			filter.addAction("android.intent.action.HEADSET_PLUG");
			context.registerReceiver(stopReceiver, filter);
		}
	}
	

	private void unregisterStopReceiver() {
		if (stopReceiver != null) {
			context.unregisterReceiver(stopReceiver);
			stopReceiver = null;
		}
	}
	

	/**
	 * Like handleError, it unregisters and goes IDLE before notifying, so a listener may start a
	 * new session from inside the callback.
	 */
	private void handleNoDevice() {
		unregisterStopReceiver();
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		listener.onNoDeviceDetected();
	}
	

	private void handleError(int errorState, String message) {
		unregisterStopReceiver();
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		listener.onError(errorState, message);
	}
	

	enum EngineCommand {
		GET_MCU_ID, GET_KSN, GET_KSN_BLOCKED, INJECT_KEY, CHANGE_TRAN_KEY, SET_TIMEOUT, ENABLE_SWIPE
	}
	

	/**
	 * Reports only changes in whether a headset with a microphone is plugged, using the engine's
	 * headsetPlugged as the previous value.
	 */
	private final class HeadsetPlugReceiver extends BroadcastReceiver {
		private CSwiperEngine engine;
		
		private HeadsetPlugReceiver() {
			super();
			engine = CSwiperEngine.this;
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				boolean plugged = 
						intent.getExtras().getInt("state") == 1
						&& intent.getExtras().getInt("microphone") == 1;
				
				if (plugged != engine.headsetPlugged) {
					if (plugged) {
						engine.listener.onDevicePlugged();
					} else {
						engine.listener.onDeviceUnplugged();
					}
					engine.headsetPlugged = plugged;
				}
			}
		}
	}
	

	private final class StopRecordingReceiver extends BroadcastReceiver {
		private CSwiperEngine engine;

		private StopRecordingReceiver() {
			super();
			engine = CSwiperEngine.this;
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				// An unplug during RECORDING only stops the recorder; the state is not changed
				// here and no callback is made.
				if (engine.state == CSwiperController.CSwiperControllerState.STATE_RECORDING) {
					int plugState = intent.getExtras().getInt("state");
					if (plugState == 0) {
						engine.stopRecorder();
					}
				}
			} else if ((intent.getAction().equals("com.bbpos.cswiper.STOP_RECORDING"))
                        && (engine.recorder != null)) {
				// The outcome comes from the recorder's own state, not from the intent; the intent
				// supplies only the error message.
				CardSwipeRecorder.State recorderState = engine.recorder.getState();
				switch (recorderState) {
                    case FAIL_TO_START:
                        engine.handleError(CSwiperController.ERROR_FAIL_TO_START, intent.getStringExtra("message"));
                        break;
                    case ERROR:
                        engine.handleError(CSwiperController.ERROR, intent.getStringExtra("message"));
                        break;
                    case INTERRUPTED:
                        engine.unregisterStopReceiver();
                        engine.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                        engine.listener.onInterrupted();
                        break;
                    case TIMEOUT:
                        engine.unregisterStopReceiver();
                        engine.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                        engine.listener.onTimeout();
                        break;
                    case NO_DEVICES_DETECTED:
                        engine.handleNoDevice();
                        break;
                    // Both KSN failures report ERROR_FAIL_TO_GET_KSN with an empty message.
                    case NO_KSN_DETECTED:
                    case DECODE_KSN_FAIL:
                        engine.handleError(CSwiperController.ERROR_FAIL_TO_GET_KSN, "");
                        break;
                    // Progress states notify the listener but keep the receiver registered; of
                    // these, only DECODING_CARD also changes the engine state.
                    case RECORDING_CARD:
                        engine.listener.onWaitingForCardSwipe();
                        break;
                    case CARD_SWIPE_DETECTED:
                        engine.listener.onCardSwipeDetected();
                        break;
                    case DECODING_CARD:
                        engine.state = CSwiperController.CSwiperControllerState.STATE_DECODING;
                        engine.listener.onDecodingStart();
                        break;
                    case DECODE_KSN_SUCCESS: {
                        // Results are read before the receiver is removed and the state reset, and
                        // the listener is called last.
                        String ksn = engine.recorder.getKsnString();
                        engine.unregisterStopReceiver();
                        engine.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                        engine.listener.onGetKsnCompleted(ksn);
                        break;
                    }
                    case DECODE_CARD_SUCCESS: {
                        String formatID = engine.recorder.getFormatId();
                        // format IDs 06 and 08 are reported as 36 and 38
                        if (formatID.equalsIgnoreCase("06")) {
                            formatID = "36";
                        } else if (formatID.equalsIgnoreCase("08")) {
                            formatID = "38";
                        }
                        String ksn = engine.recorder.getKsnString();
                        String encTracks = engine.recorder.getEncTracks();
                        int encTrack1 = engine.recorder.getEncTrack1();
                        int encTrack2 = engine.recorder.getEncTrack2();
                        int encTrack3 = engine.recorder.getEncTrack3();
                        String track1Mask = engine.recorder.getTrack1Mask();
                        String track2Mask = engine.recorder.getTrack2Mask();
                        String pan = engine.recorder.getPan();
                        String expiryDate = engine.recorder.getExpiryDate();
                        engine.unregisterStopReceiver();
                        engine.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                        engine.listener.onDecodeCompleted(formatID, ksn, encTracks, encTrack1,
                                                            encTrack2, encTrack3, track1Mask, track2Mask,
                                                            pan, expiryDate);
                        break;
                    }
                    case DECODE_CARD_FAIL:
                        CSwiperController.DecodeResult decodeError = engine.recorder.getDecodeResult();
                        engine.unregisterStopReceiver();
                        engine.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                        engine.listener.onDecodeError(decodeError);
                        break;
                    // Any other recorder state leaves state and registration unchanged.
                    default:
                        break;
                }
			}
		}
	}
}
