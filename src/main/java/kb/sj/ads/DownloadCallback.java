package kb.sj.ads;

public interface DownloadCallback {
	/** path is null when the download failed. */
	void onComplete(String name, String path);
}
