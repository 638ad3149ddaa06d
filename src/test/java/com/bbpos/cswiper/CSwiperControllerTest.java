/*
 * Exercises CSwiperController end to end under Robolectric, with StandInSwiper playing the
 * reader's answers into the microphone. A proxy listener records each callback as its method name
 * plus its bracketed arguments. result() then picks the first recorded entry that ends a command,
 * skipping the progress callbacks. A typical test queues a frame with StandInSwiper.send, issues a
 * command, then sleeps and drains the main looper until a condition holds. The reader is plugged
 * before each test and the controller deleted after it.
 */
package com.bbpos.cswiper;

import static com.bbpos.cswiper.CSwiperController.CSwiperControllerState.STATE_IDLE;
import static com.bbpos.cswiper.SwipeDataParserTest.frame;
import static com.bbpos.cswiper.SwipeDataParserTest.pattern;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CSwiperControllerTest {
	/**
	 * 0x0a declares ten KSN bytes, and readsKsn expects exactly those ten back as hex.
	 */
	private static final String KSN_FRAME = "020a" + "ffff9876543210e00001";
	/**
	 * Read by swipesCard as format 31, a byte 0x10, PAN bytes giving 411111XXXXXX1111, 1228 coming
	 * back as expiry 2812, the bytes track1Mask is read from, a ten-byte KSN, track lengths 0x4c =
	 * 76 and 0x25 = 37, then 128 encrypted bytes.
	 */
	private static final String CARD_FRAME = "31" + "10" + "4111111111" + "1228" + "444f452f4a414e455e" + "20".repeat(17)
			+ "ffff9876543210e00002" + "4c25" + pattern(128);
	/**
	 * These callbacks take no arguments, so they are recorded as bare names and match this list
	 * directly.
	 */
	private static final List<String> PROGRESS = Arrays.asList("onWaitingForDevice", "onWaitingForCardSwipe",
			"onCardSwipeDetected", "onDecodingStart", "onDevicePlugged", "onDeviceUnplugged");

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private CSwiperController controller;

	@Before
	public void plugInAndCreate() {
		StandInSwiper.plug(context);
		controller = new CSwiperController(context, (CSwiperController.CSwiperStateChangedListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { CSwiperController.CSwiperStateChangedListener.class },
				(proxy, method, args) -> {
					// args is null for no-argument methods, so those are recorded by name alone;
					// returning null fits because the listener methods return void.
					events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				}));
	}

	@After
	public void delete() {
		controller.deleteCSwiper();
	}

	/**
	 * Gives up silently after 4000 passes of at least 10 ms each, so at least 40 s; the caller's
	 * assertions then fail instead. That bound leaves room for silentReaderTimesOut, which needs
	 * more than 30 s.
	 */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 4000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
	}

	private void runUntilIdle() throws InterruptedException {
		runUntil(() -> controller.getCSwiperState() == STATE_IDLE);
	}

	/** The first callback that ends a command. */
	private String result() {
		// Null while only progress callbacks have arrived, which is what runUntil(() -> result()
		// != null) waits on.
		return events.stream().filter(event -> !PROGRESS.contains(event)).findFirst().orElse(null);
	}

	private static String withWrongCheckByte(String hex) {
		char[] frame = frame(hex);
		// XOR 1 flips the low bit, so the appended byte never equals the frame's checksum.
		// StandInSwiper.send then appends its own checksum over everything, wrong byte included.
		return hex + String.format("%02x", SwipeDecoder.CrcCalculator.checksum(frame, frame.length) ^ 1);
	}

	@Test
	public void readsKsn() throws Exception {
		StandInSwiper.send(frame(KSN_FRAME));
		controller.getCSwiperKsn();
		runUntilIdle();
		assertEquals("onGetKsnCompleted[ffff9876543210e00001]", result());
		assertEquals(STATE_IDLE, controller.getCSwiperState());
	}

	@Test
	public void swipesCard() throws Exception {
		StandInSwiper.send(frame(CARD_FRAME));
		controller.startCSwiper();
		runUntilIdle();
		// These three callbacks must come first, in this order, before the result.
		assertEquals(Arrays.asList("onWaitingForDevice", "onWaitingForCardSwipe", "onCardSwipeDetected"), events.subList(0, 3));
		assertEquals("onDecodeCompleted[31, ffff9876543210e00002, " + pattern(128)
				+ ", 76, 37, 0, DOE/JANE, , 411111XXXXXX1111, 2812]", result());
	}

	@Test
	public void stopInterruptsSwipe() throws Exception {
		controller.startCSwiper();
		runUntil(() -> events.contains("onWaitingForCardSwipe"));
		controller.stopCSwiper();
		// stopCSwiper returns to STATE_IDLE at once, but onInterrupted arrives only once the
		// looper is drained.
		assertEquals(STATE_IDLE, controller.getCSwiperState());
		runUntil(() -> result() != null);
		assertEquals("onInterrupted", result());
	}

	@Test
	public void devicePresentOnlyWithMicrophone() {
		assertTrue(controller.isDevicePresent());
		StandInSwiper.unplug(context);
		assertFalse(controller.isDevicePresent());
		// A headset without a microphone does not count as the reader.
		context.sendStickyBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1).putExtra("microphone", 0));
		assertFalse(controller.isDevicePresent());
	}

	@Test
	public void reportsDeviceChangesOnlyWhileDetecting() {
		controller.setDetectDeviceChange(true);
		assertTrue(controller.detectDeviceChange());
		StandInSwiper.unplug(context);
		shadowOf(Looper.getMainLooper()).idle();
		StandInSwiper.plug(context);
		shadowOf(Looper.getMainLooper()).idle();
		// Registering while already plugged adds no callback, and neither does this repeated plug
		// with the state unchanged or the unplug after detection is switched off.
		StandInSwiper.plug(context);
		shadowOf(Looper.getMainLooper()).idle();
		controller.setDetectDeviceChange(false);
		StandInSwiper.unplug(context);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onDeviceUnplugged", "onDevicePlugged"), events);
	}

	@Test
	public void deleteDuringSwipeReleasesEverythingSilently() throws Exception {
		controller.setDetectDeviceChange(true);
		controller.startCSwiper();
		runUntil(() -> events.contains("onWaitingForCardSwipe"));
		controller.deleteCSwiper();
		// After deletion no event may be added, even with detection on and the reader unplugged.
		int seen = events.size();
		StandInSwiper.unplug(context);
		// The sleep gives the recording thread time to post anything late before the looper is
		// drained.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(seen, events.size());
		assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void ksnReadLeavesWavTracks() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInSwiper.send(frame(KSN_FRAME));
		controller.getCSwiperKsn();
		runUntilIdle();
		File dir = context.getFilesDir();
		for (String name : new String[] { "InputTrack", "KsnTrack" }) {
			byte[] wav = Files.readAllBytes(new File(dir, name + ".wav").toPath());
			ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
			// The RIFF size is the file length minus the 8 bytes of the RIFF tag and the size
			// field itself.
			assertEquals(wav.length - 8, header.getInt(4));
			assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
			assertEquals(44100, header.getInt(24));
			assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
			assertEquals(wav.length - 44, header.getInt(40));
			// 1764 bytes are 882 16-bit samples, 20 ms at 44100 a second. After the 44-byte header
			// the data must be a whole, nonzero number of such blocks.
			assertTrue(wav.length > 44 && wav.length % 1764 == 44);
		}
		for (String name : new String[] { "InputTrack", "KsnTrack", "CardTrack" }) {
			assertFalse(new File(dir, name + ".raw").exists());
		}
	}

	@Test
	public void commandsWithoutReaderReportNoDevice() {
		StandInSwiper.unplug(context);
		controller.getCSwiperKsn();
		controller.startCSwiper();
		// Both commands answer without any looper drain: the KSN read reports no device, while the
		// swipe first reports waiting, then no device.
		assertEquals(Arrays.asList("onNoDeviceDetected", "onWaitingForDevice", "onNoDeviceDetected"), events);
		assertEquals(STATE_IDLE, controller.getCSwiperState());
	}

	@Test
	public void startWhileBusyAndStopWhileIdleThrowAndAnEarlyStopInterrupts() throws Exception {
		assertThrows(IllegalStateException.class, controller::stopCSwiper);
		controller.startCSwiper();
		assertThrows(IllegalStateException.class, controller::startCSwiper);
		controller.stopCSwiper();
		runUntil(() -> result() != null);
		assertEquals("onInterrupted", result());
	}

	@Test
	public void wrongCheckByteFailsBothCommands() throws Exception {
		StandInSwiper.send(frame(withWrongCheckByte(KSN_FRAME)));
		controller.getCSwiperKsn();
		runUntilIdle();
		// The KSN command reports a bad check byte through onError with code -3 and an empty
		// message; the swipe reports it as DECODE_CRC_ERROR.
		assertEquals("onError[-3, ]", result());
		// Clearing lets result() see only the second command's callbacks.
		events.clear();
		StandInSwiper.send(frame(withWrongCheckByte(CARD_FRAME)));
		controller.startCSwiper();
		runUntilIdle();
		assertEquals("onDecodeError[DECODE_CRC_ERROR]", result());
	}

	@Test
	public void silentReaderTimesOut() throws Exception {
		long start = System.nanoTime();
		controller.startCSwiper();
		runUntilIdle();
		assertEquals("onTimeout", result());
		// More than 30 s of silence must pass before onTimeout.
		assertTrue(System.nanoTime() - start > 30_000_000_000L);
	}

	@Test
	public void unplugInterruptsSwipe() throws Exception {
		controller.startCSwiper();
		runUntil(() -> events.contains("onWaitingForCardSwipe"));
		StandInSwiper.unplug(context);
		runUntilIdle();
		assertEquals("onInterrupted", result());
	}
}
