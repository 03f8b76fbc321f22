/*
 * Downloads one app's apk over HTTP with several threads, each writing its own byte range into a
 * preallocated temp file, and keeps per-range progress in DownloadDao so a later run can resume. A
 * caller runs initDownload, which either probes the server and splits the file or reloads saved
 * ranges. It then runs startDownloadThreads, which starts a DownloadThread per unfinished range
 * and polls every 3 seconds, restarting failed ranges until finishDownload runs. The Handler
 * receives progress (10017), network error (10013) and deletion (10035) messages.
 */
package com.p201601.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.p201601.app.AppInfo;
import kb.sj.config.AdConfig;
import com.p201601.prefs.DownloadDao;
import com.p201601.util.AndroidUtil;
import kb.sj.ads.ApkFileUtil;
import com.p201601.util.NotiUtil;
import kb.sj.ads.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件下载器
 */
public class FileDownloader {

	private Context context;
	/* 下载文件实体/每条下载对应保存数据库表的记录 */
	DownloadBlock fileBlock;
	/* 当前下载好的块集 */
	private ArrayList blocks;
	/**
	 * Full request URL, the base URL plus the apk file id, built in initDownload; database records
	 * are keyed by the apk file id alone.
	 */
	String url;
	/**
	 * Three for a fresh download; loadBlocks replaces it with the number of saved ranges.
	 */
	int threadCount = 3;// 线程数量
	private DownloadThread[] threads;// 根据线程数设置线程池
	private long fileLength;// 文件大小
	// 下载状态 1:空闲2:下载3:暂停4:完成5:排队6:已删除
	int downloadState = 1;
	/**
	 * Result of the last initDownload; startDownloadThreads does nothing while it is false.
	 */
	private boolean success = true;
	private boolean cancelled = false;// 下载是否已经被取消
	boolean stopped = false;
	int bufferSize = 16 * 1024;// 读取资源的缓冲区大小

	public AppInfo appInfo;// 应用当前下载信息
	/**
	 * Counts ranges already complete in the current run and is compared with threadCount to detect
	 * the end.
	 */
	final AtomicInteger finishedThreads = new AtomicInteger();// 已经完成的线程数
	// 数据库句柄
	DownloadDao database;
	// 下载进度消息句柄
	Handler handler;
	private int failCount = 0;
	/* 用户产品Id */
	private int uid = 0;
	/**
	 * Counts error restarts across all ranges in one startDownloadThreads run; from 10 on, an
	 * error message is sent instead of a restart.
	 */
	private int retryCount = 0;
	String filePath;

	/**
	 * False while initDownload runs and true once it returns, whether or not it succeeded.
	 */
	public boolean ready = false;
	
	/**
	 * 初始化下载器实例
	 * 
	 * @param context
	 *            上下文实体
	 * @param handler
	 * @param appInfo
	 */
	public FileDownloader(Context context, Handler handler, AppInfo appInfo) {
		this.context = context;
		this.handler = handler;
		this.appInfo = appInfo;
		this.filePath = ApkFileUtil.getTempFilePath(this.appInfo.getAppId(), this.appInfo.getApkFileId());
		this.blocks = new ArrayList(threadCount);
		this.database = DownloadDao.getInstance(this.context);
		fileBlock = new DownloadBlock(appInfo);
		AdConfig.init(this.context);
		this.uid = AdConfig.getAppId();
	}

	/**
	 * 保存下载状态
	 * 
	 * @param state
	 */
	private void saveStatus(int state) {
		database.updateFileState(this.appInfo.getApkFileId(), state);
	}

	/**
	 * 清除下载记录
	 * 
	 * @param url
	 */
	private void clearRecords(String url) {
		database.deleteDownloadInfo(url);
		blocks.clear();
	}

	/**
	 * 从数据库查询每个线程的下载记录
	 */
	private void loadBlocks(String url) {
		// Rebuilds the whole-file totals from saved ranges: downloaded bytes are summed and the
		// total is the largest stored length, so ranges at 100, 200 and 50 bytes of 900 give 350
		// of 900. With no saved ranges, threadCount and fileLength become 0, so
		// startDownloadThreads then returns at once.
		if (database != null) {
			blocks.clear();
			blocks = database.queryDownloadInfo(url);
			fileBlock.downloadedLength = 0;
			fileBlock.totalLength = 0;
			threadCount = blocks.size();
			for (DownloadBlock block : (ArrayList<DownloadBlock>)blocks) {
				fileBlock.downloadedLength += block.downloadedLength;
				if (block.totalLength > fileBlock.totalLength)
					fileBlock.totalLength = block.totalLength;
			}
			this.fileLength = fileBlock.totalLength;
			this.downloadState = 5;
		}
	}

	/**
	 * 是否有足够的存储空间
	 * 
	 * @return
	 */
	private boolean hasEnoughSpace() {
		// 得到可用存储空间
		final long availableBytes = AndroidUtil.getAvailableStorage(Environment.getExternalStorageDirectory().getAbsolutePath());
		return fileLength <= availableBytes;
	}

	/**
	 * 创建本地文件
	 */
	private boolean createLocalFile() {
		try {
			final File localFile = new File(filePath);
			final File parentFile = localFile.getParentFile();
			if (!parentFile.exists())
				parentFile.mkdirs();
			if (!localFile.exists()) {
				try {
					localFile.createNewFile();// 创建文件
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
			// Mode rwd writes file content through to storage on each update, and setLength
			// preallocates the full size so each thread can seek straight to its range.
			final RandomAccessFile raf = new RandomAccessFile(localFile, "rwd");
			// 设置本地文件长度
			raf.setLength(fileLength);
			raf.close();
			return true;
		} catch (Exception e2) {
			e2.printStackTrace();
			return false;
		}
	}

	/**
	 * 判断是否需要分块并设置每块大小
	 * 
	 * @return
	 */
	private boolean probeAndSplit() {

		boolean success = false;

		HttpURLConnection conn = null;
		try {
			URL url = new URL(this.url);// url为资源下载地址
			// 向服务器发送请求，获取性响应消息
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			int code = conn.getResponseCode();
			// Only 200 and 206 count; getContentLength gives -1 when the length is unknown, which
			// the check below turns into failure.
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				fileLength = conn.getContentLength();
				fileBlock.totalLength = fileLength;
				int blockSize;
				// 服务器资源大小>0，并且有空余空间，切割块
				if (fileLength <= 0 || !hasEnoughSpace())
					return false;
				// 设置各个线程要下载的文件块大小
				blockSize = (int) fileLength / threadCount;
				// 为每个线程配置并分配任务
				for (int threadindex = 0; threadindex < threadCount - 1; threadindex++) {
					DownloadBlock block = (DownloadBlock) fileBlock.clone();
					block.threadIndex = threadindex;
					block.startPos = threadindex * blockSize;
					block.endPos = (threadindex + 1) * blockSize - 1;
					blocks.add(block);
				}
				DownloadBlock block = (DownloadBlock) fileBlock.clone();
				block.threadIndex = threadCount - 1;
				block.startPos = (threadCount - 1) * blockSize;
				block.endPos = fileLength - 1;
				blocks.add(block);
				if (database != null && blocks.size() > 0) {
					database.saveDownloadInfos(blocks);
				}
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return success;
	}

	/**
	 * 网络连接失败错误发送
	 */
	private void sendErrorMessage() {
		Message msg = new Message();
		msg.what = 10013;
		msg.obj = appInfo;

		this.handler.sendMessage(msg);
	}

	/**
	 * Drops the download record, cancels the finished notification and sends 10035; any exception
	 * here is swallowed.
	 */
	private void onDownloadDeleted() {
		try{
			this.database.deleteDownloadInfo(appInfo.getApkFileId());
			NotiUtil.cancelFinishedNotification(context, appInfo.getAppId());
			if(this.handler != null){
			final Message message = new Message();
				message.what = 10035;
				message.obj = this.appInfo;
				this.handler.sendMessage(message);
			}
		}catch(Exception e){
		}
	}

	/**
	 * 下载完毕
	 */
	final void finishDownload() {
		// The state is written first, then clearRecords deletes the per-range rows and
		// saveFinishDownload stores the finished block, all keyed by fileBlock.downloadUrl, which
		// holds the apk file id.
		Logger.logInfo("FileDown", "=======> downloaderDone()...");
		downloadState = 4;
		if (this.fileBlock != null) {
			this.fileBlock.finishTime = System.currentTimeMillis();
			this.fileBlock.status = downloadState;
			this.database.updateFileState(this.fileBlock.downloadUrl, downloadState);//get download file id
			this.clearRecords(this.fileBlock.downloadUrl);
			this.database.saveFinishDownload(this.fileBlock);
		}
		this.sendProgress(100);
	}

	/**
	 * 下载暂停
	 */
	public void pause() {
		// 通知停止下载
		downloadState = 3;
		// Threads are not interrupted here; the polling loop in startDownloadThreads sees state 3
		// and returns.
		saveStatus(3);
	}
	
	public void sendProgress(int progress){
		// A progress of 0 is not sent, so calls fed by getProgressPercent are dropped when the
		// percentage has not advanced.
		if(handler != null && progress > 0){
			Message message = Message.obtain();
			message.what = 10017;// 发送下载进度的消息
			message.obj = this.appInfo;
			message.arg1 = progress;
			handler.sendMessage(message);
		}
	}

	/**
	 * 重置为空闲状态
	 * 
	 * @param refreshUI
	 */
	public void reset(boolean refreshUI) {
		downloadState = 1;
		if(refreshUI)saveStatus(1);
	}
	
	/**
	 * 本地数据库或文件缺失
	 * 
	 * @param key
	 */
	public boolean isRecordMissing(String key) {
		return !this.database.hasDownloadInfo(key);
	}

	/**
	 * 删除词条数据库记录
	 * 
	 * @param key
	 */
	public void deleteRecord(String key) {
		// Removes both the per-range rows and the finished-download row for the key.
		this.database.deleteDownloadInfo(key);
		//删除完成数据库记录
		this.database.deleteFinishDownload(key);
	}

	/**
	 * 获取下载器状态
	 * 
	 * @return
	 */
	public boolean isPaused() {
		return downloadState == 3;
	}

	/**
	 * 标记为已删除
	 */
	public void markDeleted() {
		downloadState = 6;
	}

	/**
	 * 是否已删除
	 */
	public boolean isDeleted() {
		return downloadState == 6;
	}

	/**
	 * 打开点击下载按钮下载
	 * 
	 */
	public void setDownloading() {
		downloadState = 2;
		saveStatus(2);
	}

	/**
	 * 获取文件大小
	 * 
	 * @return
	 */
	public long getFileLength() {
		return fileLength;
	}

	/**
	 * 获取失败次数
	 * 
	 * @return
	 */
	public int getFailCount() {
		return failCount;
	}

	/**
	 * 初始化下载任务<br />
	 * 包括，取得要下载的文件的长度/上次下载的进度/各个区块接点等
	 * 
	 * @return 成功或失败
	 */
	public boolean initDownload() {
		ready = false;
		this.success = true;
		threads = new DownloadThread[threadCount];
		url = appInfo.getBaseUrl() + appInfo.getApkFileId();
		
		// No saved ranges means a fresh start: probe, split and create the file; otherwise resume
		// from the saved ranges without contacting the server.
		if (this.isRecordMissing(appInfo.getApkFileId())) {
			if (probeAndSplit()) {
				// 下载文件大小
				this.success = true;
				this.downloadState = 5;
				if (!createLocalFile())
					this.success = false;
			} else {
				this.success = false;
				this.failCount++;
			}
		} else {
			loadBlocks(appInfo.getApkFileId());
		}
		ready = true;
		return success;
	}

	/**
	 * 重新加载Blocks
	 */
	public void reloadBlocks() {
		if(fileBlock != null){
			loadBlocks(fileBlock.downloadUrl);
		}
	}

	/**
	 * 开始下载各个线程
	 */
	public void startDownloadThreads() {
		if(fileBlock == null){
			return;
		}
		// Returns without starting when already downloading, when initDownload failed, or when
		// fileLength is not positive.
		if (downloadState == 2 || !success || fileLength <= 0) {
			return;
		}
		this.setDownloading();
		finishedThreads.set(0);
		stopped = false;
		cancelled = false;
		retryCount = 0;
		for (int i = 0; i < blocks.size(); i++) {
			DownloadBlock block = (DownloadBlock)blocks.get(i);
			try {
				// A range is pending while downloadedLength is at most endPos minus startPos; the
				// range 0-332 holds 333 bytes, so it is done at 333.
				if (block.downloadedLength <= block.endPos - block.startPos) {
					threads[i] = new DownloadThread(this, block);
					threads[i].start();
				} else {
					finishedThreads.incrementAndGet();
					threads[i] = null;
				}
			} catch (Exception e) {
				this.onDownloadDeleted();
				e.printStackTrace();
			}
		}

		// Polls every 3 seconds and stops on cancel or pause, on lost network after sending 10013,
		// or once a pass finds no live unfinished thread.
		boolean notFinished = true;
		while (notFinished) {
			Logger.logInfo("FileDown", "excute not finishi logic .......");
			if (cancelled || downloadState == 3)
				return;
			try {
				Thread.sleep(3000);
				notFinished = false;

				for (int i = 0; i < blocks.size(); i++) {
					if (!AndroidUtil.isNetworkConnected(context)) {
						Logger.logInfo("FileDown", "the network is not connected, so return...");
						sendErrorMessage();
						return;
					}
					DownloadBlock block = (DownloadBlock)blocks.get(i);

					if (block == null)
						continue;

					// 跳过已完成或未启动的分块
					if (threads[i] == null || threads[i].isFinished())
						continue;

					notFinished = true;
					Logger.logInfo("FileDown", "notFinish ...");
					// 检查是否有错误
					if (threads[i].getDownLength() == -1) {
						retryCount++;
						Logger.logInfo("FileDown", "mDownloadThreads[i].getDownLength() == -1");
						Logger.logWarning("FileDown", "the download retry size is: " + retryCount);
						// After 10 restarts the failed range is no longer retried; the error
						// message is sent again on every pass while the loop keeps running.
						if (retryCount >= 10 && this.handler != null) {
							// 发错误消息，暂停下载,网络连接失败错误发送
							sendErrorMessage();
							notFinished = true;// 防止退出
						} else {
							// 已经下载下来的长度也应该更新，不然传回的参数是最开始长度，再次下载就可能下载了两次的小文件了。
							block.downloadedLength = threads[i].downloadedBytes;
							if (block.downloadedLength <= block.endPos - block.startPos) {
								threads[i] = new DownloadThread(this, block);
								threads[i].start();//start the download
								notFinished = true;
							} else {
								// 重启后没有下载完的线程计数
								boolean allDone = finishedThreads.incrementAndGet() == threadCount;
								threads[i] = null;
								if (allDone) {
									// 在这里处理了文件下载完成的事件，那就不用再外部统计和监听该线程完成事件了
									notFinished = true;
									this.finishDownload();
								}
							}
						}
					}// if
				}// for
			} catch (Exception e) {
				// An exception during a pass reports the download as deleted but does not end the
				// loop.
				this.onDownloadDeleted();
				e.printStackTrace();
			}
		}// notfinish
	}// start

	private int lastPercent = 0;
	/**
	 * Returns a new whole percentage only when it is at least one point above the last one
	 * returned, otherwise 0: with lastPercent 40, 41.7% gives 41, then 41.9% gives 0.
	 */
	public int getProgressPercent() {
		long downSize = fileBlock.downloadedLength;
		int progress = 0;
		if (this.fileBlock.totalLength >= 1) {
			int percent = (int) (downSize * 100 / this.fileBlock.totalLength);
			//当一次长传超过一个百分点，那么我们就赋值给外部进行显示。如果没有超过，那么下一次循环再看看，攒够了百分比比较多，就显示出去。
			if(percent - lastPercent >=1 ){//跨度大于一个百分点，那么我们就显示，否则就扔掉。
				lastPercent = percent;//当大于一个百分点，我们把每次的那点小数丢掉。
				progress = lastPercent;//赋值给progress
			}
		}
		return progress;
	}

	/**
	 * 是否正在下载
	 * 
	 * @return
	 */
	public boolean isRunning() {
		// True if any thread slot holds a live thread; false before initDownload has created the
		// array.
		if(threads!=null && threads.length>0){
			boolean running = false;
			for(int i = 0; i < threads.length; i++){
				if(threads[i] != null && threads[i].isAlive()){
					running = true;
				}
			}
			return running;
		}else{
			return false;
		}
	}

	/**
	 * 停止现在正在进行的下载线程，每当启动下载线程的时候，用来检测FileDownloader是否可以重新启动下载线程。
	 */
	public void stopThreads() {
		// cancelled makes the polling loop in startDownloadThreads return on its next pass; both
		// flags are reset when startDownloadThreads runs again.
		if (threads != null) {
			cancelled = true;
			stopped = true;
			// 停止所有的线程 
			for (int i = 0; i < threads.length; i++) {
				if (threads[i] != null && threads[i].isAlive()) {
					//这里interrupt()不能起到这个效果，因此在每次读下一组数据时候判断状态stopped也是一个很重要的方法。
					threads[i].interrupt();
				}
			}
		}
	}
}
