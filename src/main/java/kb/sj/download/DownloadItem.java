package kb.sj.download;

/**
 * One pending report of DownloadDao: its URL and how often it was sent.
 */
public class DownloadItem {
	public int id;
	public String reportUrl;
	public int reportCount;
}
