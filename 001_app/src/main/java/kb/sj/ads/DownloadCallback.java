package kb.sj.ads;

public interface DownloadCallback {
	void onComplete(String name, String path);
}
