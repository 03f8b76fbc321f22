package com.p201601.download;

import android.os.Message;

import java.io.RandomAccessFile;
import java.net.ConnectException;

/**
 * Writes one block into the shared file at blockStart+downloaded, reading from the owner's
 * connection.
 */
public class DownloadThread extends Thread {
	long downloaded;
	final DownloadTask owner;
	private int blockIndex=0;
	private long blockStart=0;
	private int errorCode=0;
	public DownloadThread(DownloadTask owner,DownloadBlock block) {
		super();
		this.owner=owner;
		blockIndex = block.threadIndex;
		blockStart = block.startPos;
		downloaded = block.downloadedLength;
	}
	private boolean finished= false;
	public boolean isFinished(){
		return finished;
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
			byte[] buffer = new byte[owner.bufferSize];
			int offset = -1;
			while ((offset = owner.inputStream.read(buffer)) != -1) {
				if(owner.cancelled||owner.state==3){
					return;
				}
				out.write(buffer, 0, offset);
				downloaded += offset;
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
