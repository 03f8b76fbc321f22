/*
 * Holds one ad's fields as a plain bean. Every String field starts empty rather than null, so
 * callers can split or compare them without a null check, and showable starts true. isValid treats
 * an ad as real only when its id is positive, so an ad read as {"ad_id":0} counts as invalid.
 */
package kb.sj.model;

/**
 * 广告信息 (the fields of one ad of the ad list; JSON keys in kb.sj.ads.AdManager).
 */
public class AdInfo {
	private int adId;
	private String name = "";
	private String version = "";
	private String packageName = "";
	private String tag = "";
	private String apkUrl = "";
	private int size;
	private int sort;
	/**
	 * Starts empty, so getImages().split(",")[0] yields an empty string instead of throwing when
	 * no image was set.
	 */
	private String images = "";
	private int full;
	private int rank;
	private boolean showable = true;

	/**
	 * An id of zero or below makes the ad invalid, and so does the default 0 of a bean whose id
	 * was never set.
	 */
	public boolean isValid() {
		return adId > 0;
	}

	public int getAdId() {
		return adId;
	}

	public void setAdId(int adId) {
		this.adId = adId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	/** Comma-separated image URLs; the first is the ad's icon. */
	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	/** 1: shown full screen. */
	public int getFull() {
		return full;
	}

	public void setFull(int full) {
		this.full = full;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public boolean isShowable() {
		return showable;
	}

	public void setShowable(boolean showable) {
		this.showable = showable;
	}
}
