package com.p201601.download;

import android.os.Message;

import kb.sj.ads.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

	final FileDownloader downloader;
	/**
	 * Set by the constructor for a DownloadTask block (the other owner is then null). Writes one
	 * block into the shared file at blockStart+downloaded, reading from the owner's connection.
	 */
	final DownloadTask owner;
	long downloaded;
	private long blockStart=0;
	private int errorCode=0;
	private int blockIndex;
	long downloadedBytes;
	private boolean finished = false;
	private long startPos;
	private long endPos;
	private long downLength = 0;

	public DownloadThread(FileDownloader downloader, DownloadBlock block) {
		this.downloader = downloader;
		this.blockIndex = block.threadIndex;
		this.startPos = block.startPos;
		this.endPos = block.endPos;
		this.downloadedBytes = block.downloadedLength;
		this.owner = null;
	}
	public DownloadThread(DownloadTask owner,DownloadBlock block) {
		super();
		this.owner=owner;
		this.downloader = null;
		blockIndex = block.threadIndex;
		blockStart = block.startPos;
		downloaded = block.downloadedLength;
	}
	public long getErrorCode(){
		return errorCode;
	}
	public void notifySuccess(){
		owner.completeDownload();
		if(owner.callback!=null){
			owner.callback.onSucceed(owner.appId, owner.fileName);
		}
		if(owner.handler!=null){
			Message m=Message.obtain();
			m.what=10015;
			m.obj=owner.fileName;
			owner.handler.sendMessage(m);
		}
	}

	@Override
	public void run() {
		if (owner != null) {
			runBlock();
		} else {
			runFile();
		}
	}

	private void runFile() {
		// 暂停状态下不启动下载
		if ((downloader.downloadState == 3)) {
			return;
		}
		HttpURLConnection conn = null;
		RandomAccessFile downloadFile = null;
		InputStream inStream = null;
		boolean allDone = false;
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
			// 服务器忽略range时(200)返回整个文件，先跳到本块的起点
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				long skip = startPos + downloadedBytes, n;
				while (skip > 0 && (n = inStream.skip(skip)) > 0) skip -= n;
			}

			byte[] buffer = new byte[downloader.bufferSize];
			// 默认值
			int count = 0;
			// 只读到本块的终点
			while ((count = inStream.read(buffer, 0, (int) Math.min(buffer.length, endPos + 1 - startPos - downloadedBytes))) > 0) {
				// 如果点击过暂停按钮，则停止线程
				if (downloader.stopped || downloader.downloadState == 3) {
					return;
				}
				downloadFile.write(buffer, 0, count);
				downloadedBytes += count;
				downLength = downloadedBytes;
				downloader.database.updateFileComplete(blockIndex, downloadedBytes,// 下载完成的文件长度
						downloader.appInfo.getApkFileId()// 更新下载进度id
				);
				// 当前的下载线程块
				synchronized (downloader.fileBlock) {
					downloader.fileBlock.downloadedLength += count;
				}
				// 文件下载进度
				int progress = downloader.getProgressPercent();
				downloader.sendProgress(progress);
			}
			// 下载完毕后，把线程设置为结束
			finished = true;
			// 同步线程完成数
			allDone = downloader.finishedThreads.incrementAndGet() == downloader.threadCount;
		} catch (Exception e) {
			Logger.logException("FileDown", "下载时出现异常，Exception ==> ", e);
			downLength = -1;

			if (conn != null) {
				try {
					int code = conn.getResponseCode();
					// 请求的Range超出文件范围时通知处理器
					if (code == 416) {
						Logger.logWarning("FileDown", "==> response code is 416 !!!");
						downLength = -2;
						Message msg = new Message();
						msg.what = 10024;
						msg.obj = downloader.appInfo;
						downloader.handler.sendMessage(msg);
					}
				} catch (IOException ex) {
					Logger.logException("FileDown", ex.toString(), ex);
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
		if (allDone) {
			downloader.finishDownload();
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public long getDownLength() {
		return downLength;
	}

	private void runBlock() {
		// state 3 halts the transfer
		if(owner.state==3){
			return;
		}
		RandomAccessFile out = null;
		try {
			out = new RandomAccessFile(owner.filePath, "rwd");
			// Skips the bytes already written for this block, so a restarted thread continues
			// where it stopped.
			out.seek(blockStart +downloaded);
			owner.inputStream = owner.connection.getInputStream();
			// A server that ignores the range answers 200 with the whole file: skip to the bytes
			// still missing.
			if (owner.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				long skip = blockStart + downloaded, n;
				while (skip > 0 && (n = owner.inputStream.skip(skip)) > 0) skip -= n;
			}
			byte[] buffer = new byte[owner.bufferSize];
			int count = -1;
			while ((count = owner.inputStream.read(buffer)) != -1) {
				if(owner.cancelled||owner.state==3){
					return;
				}
				out.write(buffer, 0, count);
				downloaded += count;
				// Progress is stored after every buffer so that a later run resumes from this
				// count.
				owner.cacheStore.updateFileComplete(blockIndex, downloaded, owner.fileName);
			}
			this.finished=true;
			owner.finishedCount++;
		}catch (ConnectException e) {
			e.printStackTrace();
			// An errorCode of -1 tells the task's polling loop to restart this block.
			errorCode=-1;
		} catch (Exception e) {
			e.printStackTrace();
			errorCode=-1;
		}finally{
			try {
				if(owner.inputStream!=null){
					owner.inputStream.close();
				}
				if(out!=null){
					out.close();
				}
				if(owner.connection!=null){
					owner.connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Whichever thread sees finishedCount reach threadCount reports completion.
		if(owner.finishedCount==owner.threadCount){
			notifySuccess();
		}
	}
}
