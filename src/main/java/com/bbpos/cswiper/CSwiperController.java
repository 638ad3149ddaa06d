package com.bbpos.cswiper;

import android.content.Context;

/**
 * Public facade over CSwiperEngine. Start and stop enforce the state rules by throwing; the other
 * calls delegate without any state check.
 */
public class CSwiperController {
	private CSwiperEngine engine;
	
	public final static int ERROR = -1;
	public final static int ERROR_FAIL_TO_START = -2;
	public final static int ERROR_FAIL_TO_GET_KSN = -3;
	
	public enum DecodeResult {
		DECODE_SUCCESS,				// decode success
		DECODE_SWIPE_FAIL,          // card swipe failed
		DECODE_CRC_ERROR,           // CSwiper's CRC error
		DECODE_COMM_ERROR,          // error when communicate to CSwiper
		DECODE_UNKNOWN_ERROR		// unknown error 
	};
	
	public enum CSwiperControllerState {
		STATE_IDLE,
		STATE_WAITING_FOR_DEVICE,
		STATE_RECORDING,
		STATE_DECODING
		
	};
	
	/**
	 * The engine keeps this listener for every callback. No receiver is registered until a command
	 * starts or device-change detection is turned on.
	 */
	public CSwiperController(Context context, CSwiperStateChangedListener listener) {
		engine = new CSwiperEngine(context, listener);
	}
	
	/**
	 * Does nothing if the engine is not idle, so no callback follows. The KSN arrives later
	 * through onGetKsnCompleted, or an error or no-device callback fires instead.
	 */
	public void getCSwiperKsn() {
		engine.requestKsn();
	}
	

	/**
	 * Only legal from STATE_IDLE; otherwise IllegalStateException. Returns right after starting,
	 * and progress comes through the listener.
	 */
	public void startCSwiper() {
		if (engine.getState() != CSwiperController.CSwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException();
		} else {
			engine.startSwipe();
		}
	}
	

	/**
	 * Illegal while idle. Blocks until any recording thread has finished.
	 */
	public void stopCSwiper() {
		if (engine.getState() == CSwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException();
		} else {
			engine.stop();
		}
	}
	

	/**
	 * Releases the receivers and stops any running command. Call it before dropping the controller
	 * so no receiver stays registered on the context.
	 */
	public void deleteCSwiper() {
		engine.delete();
	}
	

	public CSwiperController.CSwiperControllerState getCSwiperState() {
		return engine.getState();
	}
	

	public boolean isDevicePresent() {
		return engine.isHeadsetPlugged();
	}
	

	public boolean detectDeviceChange() {
		return engine.isDetectDeviceChange();
	}
	

	/**
	 * Turning this on registers a plug receiver that reports plug and unplug changes. Turning it
	 * off unregisters that receiver.
	 */
	public void setDetectDeviceChange(boolean detect) {
		engine.setDetectDeviceChange(detect);
	}
	

	/**
     * CSwiper callback interface
     */
	public interface CSwiperStateChangedListener {
		/**
         * Called when the KSN has been read.
         * 
         * @param ksn
         */
		public void onGetKsnCompleted(String ksn);
		
		/**
         * Called when CSwiper is waiting for connecting to a device.
         */
		public void onWaitingForDevice();
		
		/**
         * Called when no devices are detected.
         */
		public void onNoDeviceDetected();
		
		/**
         * Called when a device is plugged in.
         */
		public void onDevicePlugged();
		
		/**
         * Called when a device is unplugged.
         */
		public void onDeviceUnplugged();
		
		/**
         * Called when waiting for swipe card.
         */
		public void onWaitingForCardSwipe();
		
		/**
         * Called when the card swipe is detected.
         */
		public void onCardSwipeDetected();
		
		/**
         * Called when decoding the swiped card starts.
         */
		public void onDecodingStart();

		/**
         * Called when the decoding is completed.
         * 
         * @param formatID
         * @param ksn
         * @param encTracks
         * @param encTrack1
         * @param encTrack2
         * @param encTrack3
         * @param track1Mask
         * @param track2Mask
         * @param pan
         * @param expiryDate
         */
		public void onDecodeCompleted(String formatID, String ksn,
                                      String encTracks, int encTrack1,
                                      int encTrack2, int encTrack3,
                                      String track1Mask, String track2Mask,
                                      String pan, String expiryDate);
		
		/**
         * Called when the CSwiper is timeout.
         */
		public void onTimeout();
		
		/**
         * Called when CSwiper is interrupted.
         */
		public void onInterrupted();
		
		/**
         * Called when an error occurs.
         * 
         * @param errorState
         * @param message
         */
		public void onError(int errorState, String message);
		
		/**
         * Called when decoding the swiped card fails.
         * 
         * @param decodeError
         */
		public void onDecodeError(CSwiperController.DecodeResult decodeError);
	}
	
}
