package com.p201601.download;

import android.os.Message;

import com.p201601.util.PushLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

	final FileDownloader downloader;
	private int blockIndex;
	long downloadedBytes;
	private boolean finished = false;
	private long startPos;
	private long endPos;
	private long downLength = -1;

	public DownloadThread(FileDownloader downloader, DownloadBlock block) {
		this.downloader = downloader;
		this.blockIndex = block.threadIndex;
		this.startPos = block.startPos;
		this.endPos = block.endPos;
		this.downloadedBytes = block.downloadedLength;
	}

	@Override
	public void run() {
		// 暂停状态下不启动下载
		if ((downloader.downloadState == 3)) {
			return;
		}
		HttpURLConnection conn = null;
		RandomAccessFile downloadFile = null;
		InputStream inStream = null;
		try {
			URL url = new URL(downloader.url);
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// 设置range，格式为Range：bytes x-y
			conn.setRequestProperty("range", "bytes=" + (startPos + downloadedBytes) + "-" + endPos);
			downloadFile = new RandomAccessFile(downloader.filePath, "rwd");
			downloadFile.seek(startPos + downloadedBytes);

			inStream = conn.getInputStream();

			byte[] buffer = new byte[downloader.bufferSize];
			// 默认值
			int offset = 0;
			while ((offset = inStream.read(buffer)) != -1) {
				// 如果点击过暂停按钮，则停止线程
				if (downloader.stopped || downloader.downloadState == 3) {
					return;
				}
				downloadFile.write(buffer, 0, offset);
				downloadedBytes += offset;
				downLength = downloadedBytes;
				downloader.database.updateFileComplete(blockIndex, downloadedBytes,// 下载完成的文件长度
						downloader.appInfo.getApkFileId()// 更新下载进度id
				);
				// 当前的下载线程块
				downloader.fileBlock.downloadedLength += offset;
				// 文件下载进度
				int progress = downloader.getProgressPercent();
				downloader.sendProgress(progress);
			}
			// 下载完毕后，把线程设置为结束
			finished = true;
			// 同步线程完成数
			downloader.finishedThreads++;
		} catch (Exception e) {
			PushLogger.error("FileDown", "下载时出现异常，Exception ==> ", e);
			downLength = -1;

			if (conn != null) {
				try {
					int code = conn.getResponseCode();
					// 请求的Range超出文件范围时通知处理器
					if (code == 416) {
						PushLogger.warn("FileDown", "==> response code is 416 !!!");
						downLength = -2;
						Message msg = new Message();
						msg.what = 10024;
						msg.obj = downloader.appInfo;
						downloader.handler.sendMessage(msg);
					}
				} catch (IOException ex) {
					PushLogger.logException("FileDown", ex);
				}
			}
		} finally {
			try {
				if (inStream != null)
					inStream.close();
				if (downloadFile != null)
					downloadFile.close();
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 所有线程都已完成时结束下载
		if (downloader.finishedThreads == downloader.threadCount) {
			downloader.finishDownload();
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public long getDownLength() {
		return downLength;
	}
}
