/*
 * Exercises the block download of push ad 0's APK, served by StubHttpServer or by a slow server
 * built with serve(). Tests either start PushService with a start type and the ad as JSON, or
 * drive FileDownloader directly. They check the finished file byte for byte against the served
 * bytes, the number of GET requests, the block records in DownloadDao, and the notifications.
 * stoppedMidway seeds records and a temp file as a download stopped after its first block would
 * leave them, so resume tests expect only the other two blocks to be fetched.
 */
package com.p201601.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.p201601.PushTestBase;
import com.p201601.app.AppInfo;
import com.p201601.util.AppInfoUtil;
import kb.sj.ads.ApkFileUtil;
import kb.sj.config.AdConfig;
import stub.server.StubHttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AppDownloadTest extends PushTestBase {
	private static final String APK = "promoted.apk";
	private AppInfo ad;
	private byte[] served;
	private String apkPath, tempPath;

	@Before
	public void setUp() throws Exception {
		AdConfig.setAppId(7101);
		ad = pushAd(0);
		served = bytes(System.getProperty("stub.files") + "/" + APK);
		apkPath = ApkFileUtil.getApkFilePath(ad.getAppId(), APK);
		tempPath = ApkFileUtil.getTempFilePath(ad.getAppId(), APK);
		StubHttpServer.clearRequests();
	}

	private void start(int startType) {
		// The ad travels as the JSON string from AppInfoUtil.adToJson under "appinfo"; start type
		// 2 also resumes from saved records, as the tests that seed them show.
		start(new Intent().putExtra("start_type", startType).putExtra("appinfo", AppInfoUtil.adToJson(ad).toString()));
	}

	private int gets() {
		// Counts exact request lines recorded by StubHttpServer; the Range header is not part of
		// the line, so the probe and the block requests count alike.
		return Collections.frequency(StubHttpServer.requests(), "GET /files/" + APK);
	}

	/** Block records as a stopped download left them: block 0 done, its bytes in the temp file. */
	private void stoppedMidway(long total) throws Exception {
		ArrayList blocks = new ArrayList();
		// Example: total 1000 gives size 333 and blocks 0–332, 333–665 and 666–999; the last block
		// takes the remainder of the division.
		long size = total / 3;
		for (int i = 0; i < 3; i++) {
			DownloadBlock b = new DownloadBlock(ad);
			b.threadIndex = i;
			b.startPos = i * size;
			b.endPos = i == 2 ? total - 1 : (i + 1) * size - 1;
			b.totalLength = total;
			// Only block 0 counts as done, with downloadedLength equal to its full size.
			b.downloadedLength = i == 0 ? size : 0;
			blocks.add(b);
		}
		dao.saveDownloadInfos(blocks);
		new File(tempPath).getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(tempPath, "rw")) {
			// The temp file gets its full length with zeros after block 0's bytes, so the resumed
			// blocks must write their own ranges.
			f.setLength(total);
			f.write(served, 0, (int) size);
		}
	}

	@Test
	public void downloadsInThreeRangesThenAsksTheInstaller() throws Exception {
		start(2);
		waitFor(() -> new File(apkPath).exists() && dao.hasFinishDownload(APK));
		assertArrayEquals(served, bytes(apkPath));
		assertEquals(4, gets());	// the probe, then three ranges
		assertFalse(dao.hasDownloadInfo(APK));
		assertEquals("下载完成，请点击安装！", shadowOf(notifications().get(0)).getContentText());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apkPath, install.getData().getPath());
	}

	@Test
	public void aTappedDownloadResumesFromItsRecords() throws Exception {
		stoppedMidway(served.length);
		start(5);
		waitFor(() -> new File(apkPath).exists());
		assertArrayEquals(served, bytes(apkPath));
		assertEquals(2, gets());	// blocks 1 and 2 only
	}

	/** A slow server that ignores Range: every GET gets the whole APK, after the delay. */
	private final List<String> plainGets = Collections.synchronizedList(new ArrayList<String>());

	private String slowWholeFileServer(long delay) throws Exception {
		return serve(ex -> {
			plainGets.add(ex.getRequestURI().getPath());
			try {
				// The interrupt is ignored so that the response is still sent.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, served.length);
			ex.getResponseBody().write(served);
			ex.close();
		});
	}

	@Test
	public void aSlowServerIgnoringRangesGetsOneRequestABlockAndGivesTheRightBytes() throws Exception {
		ad.setBaseUrl(slowWholeFileServer(3500));	// past the first poll, 3 s in
		stoppedMidway(served.length);
		start(2);
		waitFor(() -> new File(apkPath).exists());
		assertArrayEquals(served, bytes(apkPath));
		assertEquals(2, Collections.frequency(plainGets, "/" + APK));	// blocks 1 and 2, once each
	}

	@Test
	public void pauseEndsThePollingAndARestartAfterStopPollsAgain() throws Exception {
		ad.setBaseUrl(slowWholeFileServer(3500));	// each run's threads are still at work at its first poll
		stoppedMidway(served.length);
		final List<Integer> sent = new ArrayList<Integer>();
		// The handler only records each message's what; it runs when waitFor idles the main
		// looper.
		final FileDownloader d = new FileDownloader(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sent.add(msg.what);
			}
		}, ad);
		assertTrue(d.initDownload());
		// startDownloadThreads blocks while it polls, so it gets its own thread and the join below
		// checks that pause ends it.
		Thread polling = new Thread(d::startDownloadThreads);
		polling.start();
		// Gives the block threads time to reach the slow server before the pause.
		Thread.sleep(300);
		d.pause();					// the block threads stop at their first bytes
		polling.join(8000);
		assertFalse(polling.isAlive());
		waitFor(() -> !d.isRunning());

		// The same downloader is restarted after stopThreads with the network off, and the test
		// waits for what 10013 to be posted from that second run.
		d.stopThreads();
		setNetwork(false);
		d.startDownloadThreads();	// polls again, and so finds the network lost
		waitFor(() -> sent.contains(10013));
	}

	@Test
	public void lostNetworkEndsTheDownloadAndKeepsItsRecords() throws Exception {
		ad.setBaseUrl("http://127.0.0.1:7899/files/");
		stoppedMidway(served.length);
		setNetwork(false);
		start(2);
		// the downloading notification is posted again without progress
		waitFor(() -> shadowOf(notifications().get(0)).getMax() == 0);
		assertTrue(dao.hasDownloadInfo(APK));
		assertTrue(new File(tempPath).exists());
	}

	@Test
	public void rangeNotSatisfiableDropsRecordsAndTempFile() throws Exception {
		// The records claim three times the served size, so the block ranges reach past the end of
		// the file; the records, the temp file and the notification must all go, and no APK may
		// appear.
		stoppedMidway(served.length * 3L);	// records of a larger file than the server has
		start(2);
		waitFor(() -> !dao.hasDownloadInfo(APK) && !new File(tempPath).exists() && notifications().isEmpty());
		assertFalse(new File(apkPath).exists());
	}
}
