/*
 * Covers the small-file fetches of DownloadManager and ImageUtil and the single-stream
 * ApkDownloader. A shared DetailListener records "appId url" on success and releases a one-shot
 * latch, so each test waits up to 20 s for one callback. resumeFrom seeds a single DownloadBlock
 * with 100 bytes recorded and a zero-filled file of full length. It then checks that the first 100
 * bytes stay zero and the rest match the served file, against StubHttpServer and against a server
 * that ignores Range.
 */
package com.p201601.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.p201601.PushTestBase;
import com.p201601.listener.DetailListener;
import com.p201601.util.ApkDownloader;
import com.p201601.util.DownloadCallback;
import com.p201601.util.ImageUtil;
import kb.sj.config.AdConfig;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class FetchTest extends PushTestBase {
	private static final String BASE = "http://files.push.example:7880/files/", SHOT = "weather_shot1.png";
	private final CountDownLatch done = new CountDownLatch(1);
	private final ArrayList<String> succeeded = new ArrayList<String>();
	private final DetailListener listener = new DetailListener() {
		public void onSucceed(int appId, String url) {
			succeeded.add(appId + " " + url);
			done.countDown();
		}

		public void onFailed(int appId, String url) {
		}
	};

	@Before
	public void setUp() {
		AdConfig.setAppId(7301);
		DownloadManager.setContext(app);
	}

	@Test
	public void aScreenshotIsFetchedThenLoaded() throws Exception {
		// Nothing is cached yet, so the call returns null and starts a fetch; loadBitmap then
		// reads the stored file, and 120 by 200 is the size of the served screenshot.
		assertNull(ImageUtil.loadBitmapOrFetch(9001, BASE, SHOT, true, listener));
		// The await result is not checked here; a timeout shows up instead as a mismatch in the
		// succeeded list.
		done.await(20, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("9001 " + SHOT), succeeded);
		Bitmap shot = ImageUtil.loadBitmap(9001, SHOT);
		assertEquals(120, shot.getWidth());
		assertEquals(200, shot.getHeight());
	}

	@Test
	public void aStoppedFetchResumesAfterItsRecordedBytes() throws Exception {
		resumeFrom(BASE);
	}

	@Test
	public void aStoppedFetchResumesFromAServerThatIgnoresTheRange() throws Exception {
		final byte[] served = bytes(System.getProperty("stub.root") + "/www/files/" + SHOT);
		resumeFrom(serve(ex -> {
			ex.sendResponseHeaders(200, served.length);
			ex.getResponseBody().write(served);
			ex.close();
		}));
	}

	private void resumeFrom(String base) throws Exception {
		byte[] served = bytes(System.getProperty("stub.root") + "/www/files/" + SHOT);
		String path = DownloadManager.buildFilePath(9001, SHOT);
		// startPos keeps its default, so the block spans the whole file; with 100 bytes
		// downloaded, a 5000-byte file should resume at byte 100 and end at 4999.
		DownloadBlock b = new DownloadBlock(9001, SHOT, path);
		b.endPos = served.length - 1;
		b.totalLength = served.length;
		b.downloadedLength = 100;
		dao.saveDownloadInfos(new ArrayList(Arrays.asList(b)));
		new File(path).getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
			f.setLength(served.length);	// the first 100 bytes stay as they are (zeros)
		}
		DownloadManager.startDownload(base, SHOT, 9001, listener);
		done.await(20, TimeUnit.SECONDS);
		byte[] file = bytes(path);
		// Zeros here prove the resumed fetch wrote nothing before offset 100, even when the server
		// sends the body from byte 0, so the code must skip the first 100 bytes it receives.
		assertArrayEquals(new byte[100], Arrays.copyOf(file, 100));
		assertArrayEquals(Arrays.copyOfRange(served, 100, served.length), Arrays.copyOfRange(file, 100, file.length));
	}

	@Test
	public void apkDownloaderFetchesAFileAndCallsBack() throws Exception {
		final CountDownLatch finished = new CountDownLatch(1);
		String path = app.getCacheDir() + "/p.apk";
		ApkDownloader.startDownload(BASE + "promoted.apk", path, new DownloadCallback() {
			public void onFinished() {
				finished.countDown();
			}
		});
		finished.await(20, TimeUnit.SECONDS);
		assertArrayEquals(bytes(System.getProperty("stub.files") + "/promoted.apk"), bytes(path));

		final CountDownLatch dropped = new CountDownLatch(1);	// the connection drops halfway: no partial file
		String base = serve(ex -> {
			// The server promises 1000 bytes but sends 500 and closes, so the body ends short; the
			// callback must still fire.
			ex.sendResponseHeaders(200, 1000);
			ex.getResponseBody().write(new byte[500]);
			ex.close();
		});
		String partial = app.getCacheDir() + "/q.apk";
		ApkDownloader.startDownload(base + "q.apk", partial, new DownloadCallback() {
			public void onFinished() {
				dropped.countDown();
			}
		});
		// Unlike the first await, this one is asserted, so a callback that never fires fails the
		// test.
		assertTrue(dropped.await(20, TimeUnit.SECONDS));
		assertFalse(new File(partial).exists());
	}
}
