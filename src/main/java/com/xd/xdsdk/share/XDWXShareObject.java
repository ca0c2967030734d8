package com.xd.xdsdk.share;

import android.graphics.Bitmap;

/**
 * What the game shares through XDWXShare.share. type: 0 文本, 1 图片, 2 音乐, 3 视频, 4 网页;
 * scene is SendMessageToWX.Req's (0 会话, 1 朋友圈, 2 收藏). An image is given as raw data
 * (imageData) or a file path; a thumbnail as a Bitmap or a file path.
 */
public class XDWXShareObject {
    /**
     * type and scene start at 0, so an object left unset is a text share to 会话.
     */
    private int type;
    private int scene;
    private String text;
    private String title;
    private String description;
    /**
     * imageData and imagePath both start null. Either one gives the image.
     */
    private byte[] imageData;
    private String imagePath;
    private Bitmap thumbData;
    private String thumbPath;
    /**
     * For music, video and web pages only the URL is kept here, not the content.
     */
    private String musicUrl;
    private String videoUrl;
    private String webPageUrl;

    public XDWXShareObject() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getImageData() {
        return imageData;
    }

    /**
     * The array is held as given, not copied. Changing it after this call changes what will be
     * shared, and getImageData returns that same array.
     */
    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Bitmap getThumbData() {
        return thumbData;
    }

    /**
     * The Bitmap is held by reference, not copied, like imageData.
     */
    public void setThumbData(Bitmap thumbData) {
        this.thumbData = thumbData;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }
}
