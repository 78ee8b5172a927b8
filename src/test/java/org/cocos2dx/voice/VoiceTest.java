/*
 * Exercises the voice bridge under Robolectric: recording from a fake microphone into an AMR file,
 * playback through a shadowed MediaPlayer, and two small helpers. Results reach the test only as
 * LibFuns log entries, read through lastLog or directly with getLogsForTag.
 */
package org.cocos2dx.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.GZIPOutputStream;
import org.cocos2dx.Utils.GunZip;
import org.cocos2dx.invader.Invader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	/**
	 * Returns the earliest LibFuns entry, not the newest, so checks of a later notification either
	 * clear the log first or index it directly.
	 */
	private static String lastLog() {
		return ShadowLog.getLogsForTag("LibFuns").get(0).msg;
	}

	private static void waitRecorded() throws Exception {
		// Waits at most 100 times 50 ms, five seconds, for the recorder to finish after stop; a
		// timeout fails nothing here, the following assertions do.
		for (int i = 0; i < 100 && RecordVoiceManager.getInstance().isRecording(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void record() throws Exception {
		Robolectric.buildActivity(Invader.class).setup();
		// one second of a 440 Hz sine, 8 kHz 16-bit mono
		final byte[] pcm = new byte[16000];
		for (int i = 0; i < 8000; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			// Each sample is stored little-endian, low byte first, filling the 16000-byte buffer.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		// A one-element array, so the anonymous source can advance the read position and the test
		// can rewind it between recordings.
		final int[] pos = {0};
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				int n = Math.min(len, pcm.length - pos[0]);
				System.arraycopy(pcm, pos[0], buf, off, n);
				pos[0] += n;
				return n;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> source);
		File amr = File.createTempFile("voice", ".amr");
		assertTrue(VoiceJNIHelp.startRecordVoice(amr.getPath()));
		// Longer than the one second of samples, so the whole buffer has been read before stop.
		Thread.sleep(1200);
		VoiceJNIHelp.stopRecordVoice(false);
		waitRecorded();
		assertEquals("NOTIFICATION_RECORD_CALLBACK {\"duration\":1,\"errorCode\":0}", lastLog());
		byte[] file = Files.readAllBytes(amr.toPath());
		assertEquals("#!AMR\n", new String(file, 0, 6));
		// AMR frames last 20 ms, so one second gives 50 frames; at 14 bytes each after the 6-byte
		// header that is 6 + 700 = 706 bytes.
		assertEquals(6 + 50 * 14, file.length);
		for (int i = 6; i < file.length; i += 14) {
			assertEquals(0x0C, file[i]);
		}

		File cancelled = new File(amr.getPath() + ".cancelled");
		pos[0] = 0;
		assertTrue(VoiceJNIHelp.startRecordVoice(cancelled.getPath()));
		Thread.sleep(100);
		VoiceJNIHelp.stopRecordVoice(true);
		waitRecorded();
		// A cancelled recording leaves no file and sends no notification: the log still holds only
		// the first callback.
		assertFalse(cancelled.exists());
		assertEquals(1, ShadowLog.getLogsForTag("LibFuns").size());

		// stopped before any sound came in
		pos[0] = pcm.length;
		assertTrue(VoiceJNIHelp.startRecordVoice(cancelled.getPath()));
		Thread.sleep(100);
		VoiceJNIHelp.stopRecordVoice(false);
		waitRecorded();
		// With no samples, the callback reports duration 0 and errorCode 1; it is the second
		// entry, which lastLog would not return.
		assertEquals("NOTIFICATION_RECORD_CALLBACK {\"duration\":0,\"errorCode\":1}", ShadowLog.getLogsForTag("LibFuns").get(1).msg);
	}

	@Test
	public void play() throws Exception {
		AudioManager audio = Robolectric.buildActivity(Invader.class).setup().get().getSystemService(AudioManager.class);
		assertFalse(VoiceJNIHelp.startPlayVoice("/sdcard/voice/missing.amr"));
		assertEquals("NOTIFICATION_PLAY_VOICE_FINISHED {\"errorCode\":1}", lastLog());
		assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
		ShadowLog.clear();
		// Registers a 1500 ms clip with no preparation delay, so advancing the main looper 1500 ms
		// runs playback to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/voice/1.amr"), new ShadowMediaPlayer.MediaInfo(1500, 0));
		assertTrue(VoiceJNIHelp.startPlayVoice("/sdcard/voice/1.amr"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("NOTIFICATION_PLAY_VOICE_FINISHED {\"errorCode\":0}", lastLog());
	}

	@Test
	public void utils() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write("hero level 12".getBytes());
		gz.close();
		assertEquals("hero level 12", new String(GunZip.gunzip(bytes.toByteArray())));
		assertNull(GunZip.gunzip("not gzip".getBytes()));
		File f = new File(Files.createTempDirectory("voice").toFile(), "new.amr");
		RecordVoiceManager.createFile(f.getPath());
		assertTrue(f.isFile());
		// The first byte is the high one and the sign of 0xF4 is not carried: 0x12 * 256 + 0xF4 =
		// 0x12F4.
		assertEquals(0x12F4, RecordVoiceManager.byteToChar(new byte[] {0x12, (byte) 0xF4}));
	}
}
