/*
 * Downloads one file synchronously into a preallocated local file, writing it in chunks, and hands
 * the callback the local path on success or null on failure. It first gets the server's file size
 * from Downloader and stops with null when that size is below 1. After that check, the callback is
 * invoked from the finally block once the streams are closed.
 */
package kb.sj.ads;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask implements Runnable {
	private final String name;
	private final String fileUrl;
	private final String localPath;
	private final DownloadCallback listener;
	
	DownloadTask(String name, String fileUrl, String localPath, DownloadCallback listener) {
		this.name = name;
		this.fileUrl = fileUrl;
		this.localPath = localPath;
		this.listener = listener;
	}
	
	// 同步执行下载
	@Override
	public void run() {
		Logger.logInfo(Downloader.TAG, "name: " + name);
		Logger.logInfo(Downloader.TAG, "filelUrl: " + fileUrl);
		Logger.logInfo(Downloader.TAG, "loclPath: " + localPath);
		
		// 获取服务端文件大小
		long fileSize =  Downloader.getContentLength(fileUrl);
		// Any size below 1 ends the task here, before the local file is created.
		if(fileSize < 1) {
			Logger.logInfo(Downloader.TAG, "\u6587\u4ef6\u5927\u5c0f\u83b7\u53d6\u5931\u8d25 fileSize : " + fileSize);
			if (listener != null) listener.onComplete(name, null);
			return;
		}
		Downloader.preallocateFile(localPath, fileSize); // 预创建文件
		
		HttpURLConnection conn = null;
		RandomAccessFile savedFile = null;
		ByteArrayOutputStream bos = null;
		InputStream is = null;
		boolean done = false;
		
		// 获取连接 设置属性
		try {
			conn = (HttpURLConnection) new URL(fileUrl).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Keep-Alive");
			
			// "rwd" writes each content change to storage synchronously, and writing starts at
			// offset 0 of the preallocated file.
			savedFile = new RandomAccessFile(localPath, "rwd");
			is = conn.getInputStream();
			
			bos = new ByteArrayOutputStream();
			int len =-1;
			byte[] buffer = new byte[Downloader.BUFFER_SIZE];
			int size = 0;
			while ((len = is.read(buffer)) != -1) {
				size += len;
				bos.write(buffer, 0, len);
				// Bytes collect in memory and are written once five buffers' worth have arrived,
				// which cuts down the number of synchronous writes.
				if(size >= Downloader.BUFFER_SIZE * 5) {
					savedFile.write(bos.toByteArray(), 0, size);
					bos.reset();
					size = 0;
				}
			}
			// Writes the remainder that stayed below the threshold when the stream ended.
			if(size > 0) {
				savedFile.write(bos.toByteArray(), 0, size);
				bos.reset();
			}
			// Set only after the last write, so any exception leaves done false and the callback
			// receives null.
			done = true;
		} catch (Exception e) {
			Logger.logException(Downloader.TAG, "\u4e0b\u8f7d\u65f6\u51fa\u73b0\u5f02\u5e38\uff0cException ==> ", e);
		} finally {
			try {
				if (is != null) is.close();
				if (bos != null) bos.close();
				if (savedFile != null) savedFile.close();
				if (conn != null) conn.disconnect();
				if (listener != null) {
					// Called only after every close; if a close throws, the catch below skips this
					// call.
					listener.onComplete(name, done ? localPath : null);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
}
