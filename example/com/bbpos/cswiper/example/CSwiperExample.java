/*
 * Drives CSwiperController the way an app would, under Robolectric, with StandInSwiper on the
 * headset jack. For each command it queues the reader's answer from a hex file, issues the
 * command, then sleeps and drains the main looper until the controller is idle again.
 * PrintingListener prints every callback along the way. The run ends by unplugging, deleting the
 * controller and listing what was left in the app's files directory.
 */
package com.bbpos.cswiper.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.bbpos.cswiper.CSwiperController;
import com.bbpos.cswiper.StandInSwiper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays an app that uses the library, with the stand-in reader plugged in:
 * mvn -q test -Dtest=CSwiperExample [-Dksn=FILE] [-Dcard=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class CSwiperExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With storage reported mounted, the KSN read leaves .wav tracks in the files directory,
		// as ksnReadLeavesWavTracks checks; the final listing prints them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Plugging before the controller exists makes isDevicePresent below report true.
		StandInSwiper.plug(context);
		CSwiperController controller = new CSwiperController(context, new PrintingListener());
		// With detection on, the unplug further down reaches the listener as onDeviceUnplugged.
		controller.setDetectDeviceChange(true);
		System.out.println("isDevicePresent: " + controller.isDevicePresent());

		// The answer is queued before the command, so the microphone is already playing it when
		// recording starts.
		StandInSwiper.send(readFrame(System.getProperty("ksn", "example/ksn.hex")));
		controller.getCSwiperKsn();
		waitUntilIdle(controller);

		StandInSwiper.send(readFrame(System.getProperty("card", "example/card.hex")));
		controller.startCSwiper();
		waitUntilIdle(controller);

		StandInSwiper.unplug(context);
		// Draining here delivers the unplug callback before deleteCSwiper, after which the
		// controller reports nothing more.
		shadowOf(Looper.getMainLooper()).idle();
		controller.deleteCSwiper();

		// listFiles gives null if the directory can't be listed; sorting keeps the printed order
		// the same from run to run.
		File[] files = context.getFilesDir().listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				System.out.println(file.getName() + ": " + file.length() + " bytes");
			}
		}
	}

	/**
	 * Loops with no upper bound until STATE_IDLE, sleeping and draining at least once. Each pass
	 * gives the recording thread 10 ms, then runs whatever was posted to the main looper.
	 */
	private static void waitUntilIdle(CSwiperController controller) throws InterruptedException {
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (controller.getCSwiperState() != CSwiperController.CSwiperControllerState.STATE_IDLE);
	}

	/**
	 * All whitespace, line breaks included, is removed, then each pair of hex digits becomes one
	 * char from 0 to 255: "02 0a" gives {0x02, 0x0a}. A lone trailing digit is dropped by the
	 * halving.
	 */
	private static char[] readFrame(String path) throws Exception {
		String hex = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII).replaceAll("\\s", "");
		char[] frame = new char[hex.length() / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return frame;
	}

	private static final class PrintingListener implements CSwiperController.CSwiperStateChangedListener {
		public void onGetKsnCompleted(String ksn) {
			System.out.println("onGetKsnCompleted(" + ksn + ")");
		}

		public void onWaitingForDevice() {
			System.out.println("onWaitingForDevice()");
		}

		public void onNoDeviceDetected() {
			System.out.println("onNoDeviceDetected()");
		}

		public void onDevicePlugged() {
			System.out.println("onDevicePlugged()");
		}

		public void onDeviceUnplugged() {
			System.out.println("onDeviceUnplugged()");
		}

		public void onWaitingForCardSwipe() {
			System.out.println("onWaitingForCardSwipe()");
		}

		public void onCardSwipeDetected() {
			System.out.println("onCardSwipeDetected()");
		}

		public void onDecodingStart() {
			System.out.println("onDecodingStart()");
		}

		/**
		 * For CSwiperControllerTest's card frame this prints formatID 31, encTrack1 76 and
		 * encTrack2 37 from bytes 0x4c and 0x25, an empty track2Mask, pan 411111XXXXXX1111 and
		 * expiryDate 2812.
		 */
		public void onDecodeCompleted(String formatID, String ksn, String encTracks, int encTrack1,
				int encTrack2, int encTrack3, String track1Mask, String track2Mask, String pan, String expiryDate) {
			System.out.println("onDecodeCompleted(formatID=" + formatID + ", ksn=" + ksn + ", encTracks=" + encTracks
					+ ", encTrack1=" + encTrack1 + ", encTrack2=" + encTrack2 + ", encTrack3=" + encTrack3
					+ ", track1Mask=" + track1Mask + ", track2Mask=" + track2Mask + ", pan=" + pan
					+ ", expiryDate=" + expiryDate + ")");
		}

		public void onTimeout() {
			System.out.println("onTimeout()");
		}

		public void onInterrupted() {
			System.out.println("onInterrupted()");
		}

		public void onError(int errorState, String message) {
			System.out.println("onError(" + errorState + ", " + message + ")");
		}

		public void onDecodeError(CSwiperController.DecodeResult decodeError) {
			System.out.println("onDecodeError(" + decodeError + ")");
		}
	}
}
