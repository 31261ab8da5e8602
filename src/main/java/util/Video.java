/*
 * Holds one record's data in mutable fields, each with a plain getter and setter and no
 * validation, so any value, including null strings, is kept exactly as given. Until set, string
 * fields are null and numeric fields are 0, while the two boolean flags are explicitly false.
 * toString joins every field in declaration order into a single readable line, quoting the string
 * fields.
 */
package util;

public class Video {
    private String id;
    /**
     * An int, so only whole-number values can be held; it stays 0 until setRatio is called.
     */
    private int ratio;
    private String name;
    private String pck;
    private String icon;
    private String bgi_lan;
    private String bgi_por;
    private String video;
    /**
     * No range is enforced; any int, including negatives, is accepted.
     */
    private int stars;
    /**
     * Kept as a String rather than a number, so callers must parse it themselves before doing
     * arithmetic or numeric comparison.
     */
    private String downloads;
    private String apk;
    private String info;
    /**
     * Both digest fields are plain strings; this class never computes or compares hashes itself.
     */
    private String videoMD5;
    private String apkMD5;
    /**
     * The sizes are long, so values above the int maximum of 2,147,483,647 fit without overflow.
     */
    private long videoSize;
    private long apkSize;
    /**
     * These flags are the only fields with explicit initial values, both false, matching what Java
     * would assign anyway.
     */
    private boolean isPlay=false;
    private boolean isDownload=false;

    public String getApk() {
        return apk;
    }

    public String getApkMD5() {
        return apkMD5;
    }

    public long getApkSize() {
        return apkSize;
    }

    public String getBgi_lan() {
        return bgi_lan;
    }

    public String getBgi_por() {
        return bgi_por;
    }

    public String getDownloads() {
        return downloads;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public String getPck() {
        return pck;
    }

    public int getRatio() {
        return ratio;
    }

    public int getStars() {
        return stars;
    }

    public String getVideo() {
        return video;
    }

    public String getVideoMD5() {
        return videoMD5;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    public void setApkMD5(String apkMD5) {
        this.apkMD5 = apkMD5;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public void setBgi_lan(String bgi_lan) {
        this.bgi_lan = bgi_lan;
    }

    public void setBgi_por(String bgi_por) {
        this.bgi_por = bgi_por;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPck(String pck) {
        this.pck = pck;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setVideoMD5(String videoMD5) {
        this.videoMD5 = videoMD5;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    /**
     * Boolean accessors follow the JavaBean style: isPlay() reads and setPlay() writes the isPlay
     * field, and isDownload/setDownload do the same for isDownload.
     */
    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }

    @Override
    public String toString() {
        // A null string field prints as the text null inside quotes, for example name='null', so
        // an unset field and the literal string "null" look the same here.
        return "Video{" +
                "id='" + id + '\'' +
                ", ratio=" + ratio +
                ", name='" + name + '\'' +
                ", pck='" + pck + '\'' +
                ", icon='" + icon + '\'' +
                ", bgi_lan='" + bgi_lan + '\'' +
                ", bgi_por='" + bgi_por + '\'' +
                ", video='" + video + '\'' +
                ", stars=" + stars +
                ", downloads='" + downloads + '\'' +
                ", apk='" + apk + '\'' +
                ", info='" + info + '\'' +
                ", videoMD5='" + videoMD5 + '\'' +
                ", apkMD5='" + apkMD5 + '\'' +
                ", videoSize=" + videoSize +
                ", apkSize=" + apkSize +
                ", isPlay=" + isPlay +
                ", isDownload=" + isDownload +
                '}';
    }
}
