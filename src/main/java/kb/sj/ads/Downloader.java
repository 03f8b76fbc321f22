/*
 * Starts downloads on background threads and offers helpers to query a remote file's size over
 * HTTP and to size a local file before writing. downloadAsync creates a new thread for each call,
 * with no pooling or queuing.
 */
package kb.sj.ads;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	static final String TAG = Downloader.class.getName(); 
	/**
	 * 16384 bytes.
	 */
	static int BUFFER_SIZE = 1024 * 16;
	
	public static void downloadAsync(String name , String fileUrl, String localPath, DownloadCallback callback) {
		new Thread(new DownloadTask(name, fileUrl, localPath, callback)).start();
	}
	
	/**
	 * 获取远程文件大小.
	 * @param fileUrl
	 * @return
	 */
	static int getContentLength(String fileUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(fileUrl).openConnection();
			conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            
            // Only 200 and 206 return the header length, which is -1 when the server sends none.
            // Other codes and errors yield 0, and the connection is always disconnected.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
            	
            	return conn.getContentLength();
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return 0;
	}

	/**
	 * 预先分配文件大小.
	 * @param path
	 * @param length
	 */
	static void preallocateFile(String path, long length) {
		try {
			File file = new File(path);
			File parentDir = file.getParentFile();
			
			// For a path without a parent, getParentFile returns null; the resulting exception is
			// caught below and printed.
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			RandomAccessFile randomAccess = new RandomAccessFile(file, "rwd");
			try {
				// setLength grows or truncates the file to exactly length bytes; "rwd" mode writes
				// content changes synchronously.
				randomAccess.setLength(length);
			} finally {
				randomAccess.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
