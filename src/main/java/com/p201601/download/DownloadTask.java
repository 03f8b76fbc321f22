package com.p201601.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.p201601.listener.DetailListener;
import kb.sj.config.AdConfig;
import com.p201601.prefs.DownloadDao;
import com.p201601.util.AndroidUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads baseUrl+fileName into filePath by splitting it into byte blocks, each written by its
 * own DownloadThread. Per-block progress is stored in DownloadDao under fileName so a later run
 * can resume.
 */
public class DownloadTask{
	Handler handler;
	DownloadDao cacheStore;
	DetailListener callback;
	String fileName;
	int appId;
	private String baseUrl;
	/**
	 * States used here are 1 (stopped), 2 (downloading), 4 (complete) and 5 (blocks ready).
	 * DownloadThread stops reading when it sees 3.
	 */
	int state=1;
	private boolean ready=true;
	private int errorCount = 0;
	private String url;
	private long totalLength;
	String filePath;
	private Context context;
	private DownloadThread[] threads;
	boolean cancelled=false;
	private boolean stopped=false;
	private int uid=0;
	private DownloadBlock info;
	int threadCount = 1;
	int finishedCount = 0;
	int bufferSize = 1024*16;
	private ArrayList blocks = new ArrayList(threadCount);
	HttpURLConnection connection=null;
	InputStream inputStream=null;
	private void updateStatus(int stat){
		cacheStore.updateFileState(fileName, stat);
	}
	private boolean splitIntoBlocks(HttpURLConnection con){
		try {
			int code = con.getResponseCode();
			if(code==HttpURLConnection.HTTP_OK||code==HttpURLConnection.HTTP_PARTIAL){
				//the whole file length
				totalLength = con.getContentLength();
				info.totalLength = totalLength;
				if (totalLength <= 0) {
					return false;
				}
				//download only when there is enough free space
				if (!hasEnoughSpace()) {
					return false;
				}
				// Every block but the last gets the same size, and the last one takes the
				// remainder. For example, 100 bytes over 3 threads gives a block size of 33 and
				// the ranges 0-32, 33-65 and 66-99.
				int blockSize = (int) totalLength / threadCount;
				//block begins with 0
				for (int i = 0; i < threadCount - 1; i++) {
					DownloadBlock b = (DownloadBlock) info.clone();
					b.threadIndex = i;
					b.startPos = i * blockSize;
					b.endPos = (i + 1) * blockSize - 1;
					blocks.add(b);
				}
				DownloadBlock b = (DownloadBlock) info.clone();
				b.threadIndex = threadCount - 1;
				b.startPos = (threadCount - 1) * blockSize;
				b.endPos = totalLength - 1;
				blocks.add(b);
				
				//save download records
				if (cacheStore != null) {
					cacheStore.saveDownloadInfos(blocks);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void clearRecords(String id){
		cacheStore.deleteDownloadInfo(id);
		blocks.clear();
	}
	private void loadRecords(String id){
		if (cacheStore != null) {
			blocks.clear();
			// The stored list replaces the in-memory blocks, and threadCount follows its size.
			blocks = cacheStore.queryDownloadInfo(id);
			info.downloadedLength=0;
			info.totalLength = 0;
			threadCount = blocks.size();
			for(Object b:blocks){
				DownloadBlock block = (DownloadBlock)b;
				info.downloadedLength+=block.downloadedLength;
				// After the loop, info holds the summed downloaded length of all blocks and the
				// range of the last stored block. The range header in execute is built from these
				// values.
				info.startPos=block.startPos;
				info.endPos=block.endPos;
				if(block.totalLength>info.totalLength)info.totalLength=block.totalLength;
			}
			totalLength = info.totalLength;
			state=5;
		}
	}
	private boolean hasEnoughSpace(){
		// Free space is measured at the external storage root.
		String usableSpacePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		long free = AndroidUtil.getAvailableStorage(usableSpacePath);
		return totalLength<=free;
	}
	final void completeDownload(){
		state=4;
		if(info!=null){
			info.finishTime=System.currentTimeMillis();
			info.status=state;
			cacheStore.saveFinishDownload(info);
			// Removes the stored block records and empties the in-memory block list once the
			// finish record is saved.
			this.clearRecords(info.downloadUrl);
		}
	}
	private void preallocateFile() {
		try {
			File target = new File(filePath);
			File parent = target.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			if(!target.exists()){
				try {
					target.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Setting the full length first lets each thread seek straight to its own start
			// offset. Mode "rwd" writes content through to storage on each write.
			RandomAccessFile raf = new RandomAccessFile(target, "rwd");
			raf.setLength(totalLength);
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setDownloading(){
		state = 2;
		updateStatus(2);
	}
	public void stop(boolean updateStatus){
		state = 1;
		if(updateStatus){
			updateStatus(1);
		}
	}
	public boolean isRecordMissing(String key){
		return !cacheStore.hasDownloadInfo(key);
	}
	public int getErrorCount(){
		return errorCount;
	}
	public void deleteRecord(String key){
		cacheStore.deleteDownloadInfo(key);
	}
	public boolean execute(){	
		// With no block info there is nothing to do, so this reports success.
		if(info==null)return true;
		try {
			url = baseUrl+fileName;
		  	threads = new DownloadThread[threadCount];
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "_1.4.7_"+uid);
			connection.setRequestProperty("Connection", "Keep-Alive");
			// When no block records are stored, the file is split fresh. Otherwise the stored
			// records are loaded and the transfer resumes.
			if(isRecordMissing(fileName)){
				if(splitIntoBlocks(connection)){
					ready = true;
					state=5;
					preallocateFile();
				}else{
					ready = false;
					errorCount++;
				}
			}else{
				loadRecords(fileName);
				//request the content range of a part
				connection.setRequestProperty("range", "bytes="+ (info.startPos+ info.downloadedLength) + "-" + info.endPos);
			}
		} catch (Exception e) {
		}
		if (!ready || totalLength <=0) return false;
		setDownloading();
		finishedCount=0;
		cancelled=false;
		for (int i = 0; i < blocks.size(); i++) {
			DownloadBlock b = (DownloadBlock) blocks.get(i);
			// A block counts as done once downloadedLength passes endPos-startPos. For the range
			// 0-32, that is 33.
			if (b.downloadedLength <= b.endPos - b.startPos) {
				threads[i] = new DownloadThread(this,b);
				threads[i].start();
			} else {
				finishedCount++;
				threads[i] = null;
			}
		}
		boolean notFinished = true;
		int errorThreadCount=0;
		while (notFinished) {
			if(stopped)return false;
			try {
				// notFinished is cleared only after a full sleep. Any running or failed thread
				// sets it again. If the sleep is interrupted, the loop simply polls again.
				Thread.sleep(3000);// poll the threads every 3 seconds and restart failed ones
				notFinished = false; 
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < blocks.size(); i++) {
				DownloadBlock b = (DownloadBlock) blocks.get(i);
				if (b != null) {
					if (threads[i] == null || threads[i].isFinished()) {
						continue;
					}
					if (threads[i].getErrorCode() == -1) {
						notFinished=true;
						errorThreadCount++;
						// Once more than 5 restarts have happened, message 10014 is sent, and the
						// handler cancels and drops this task.
						if(errorThreadCount>5&&handler!=null){
							Message msg=new Message();
							msg.what=10014;
							msg.obj=fileName;
							handler.sendMessage(msg);
						}
						// The restarted thread resumes from the byte count the failed thread had
						// reached.
						b.downloadedLength = threads[i].downloaded;
						if (b.downloadedLength <= b.endPos - b.startPos) {
							threads[i] = new DownloadThread(this,b);
							threads[i].start();
						} else {
							finishedCount++;
							threads[i] = null;
						}
					}else{
						notFinished=true; // thread still running
					}
				}
			}
		}
		return true;
	}
	//check all the threads only
	public boolean isRunning(){
		boolean flag=false;
		if(threads!=null&&threads.length>0){
			for(int i=0;i<threads.length;i++){
				if(threads[i]!=null&&threads[i].isAlive()){
					flag=true;
				}
			}
		}else{
			flag=false;
		}
		return flag;
	}
	public void cancel(){
		if(threads!=null){
			stopped=true;
			cancelled=true;
			for(int i=0;i<threads.length;i++){
				if(threads[i]!=null&&threads[i].isAlive()){
					threads[i].interrupt();
				}
			}
		}
	}
	public DownloadTask(Context context, Handler handler, int appId,String url, String name, DetailListener callback) {
		this.context = context;
		this.handler = handler;
		this.appId = appId;
		this.baseUrl = url;
		this.fileName = name;
		this.filePath = DownloadManager.buildFilePath(this.appId, fileName);
		this.cacheStore = DownloadDao.getInstance(this.context);
		this.callback = callback;
		info = new DownloadBlock(this.appId, this.fileName, filePath);
		AdConfig.init(this.context);
		uid = AdConfig.getAppId();
	}
}
