/*
 * Builds WeChat share requests from an XDWXShareObject and sends them through the WeChat API
 * object returned by WXAPIHelper. share() is the entry point. It checks that XDCore is
 * initialised, then starts a background thread that picks one builder method by the object's type
 * code. Each builder fills a WXMediaMessage with title and description, may attach a JPEG
 * thumbnail made by bmpToByteArray, and sends a SendMessageToWX.Req with the object's scene and a
 * transaction id that carries a timestamp. The static callback is state the caller sets, and the
 * worker thread reads it when an IOException is caught.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.XDCore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * @description 微信分享接口：所有微信分享操作（分享文本、图片、音乐、视频、链接）
 */
public class XDWXShare {

    private static final String TAG = XDWXShare.class.getSimpleName();
    /**
     * One static listener is shared by every share call; it stays null until setWXShareCallBack
     * runs, and each later call replaces the earlier listener.
     */
    private static XDWXShareCallback xdwxShareCallback;

    /**
     * 微信分享成功失败监听器设置
     */
    @Deprecated
    public static void setWXShareCallBack(XDWXShareCallback wxShareCallBack) {
        XDWXShare.xdwxShareCallback = wxShareCallBack;
    }

    @Deprecated
    public static XDWXShareCallback getWXShareCallback() {
        return xdwxShareCallback;
    }


    @Deprecated
    public static void share(final XDWXShareObject wxShareContent) {
        // If the SDK is not initialised, nothing is sent and the callback is not invoked; the log
        // line is the only trace.
        if (!XDCore.isInited()) {
            Log.e(TAG, "SDK should be inited first");
            return;
        }
        // Each call starts a fresh thread, so thumbnail decoding and compression stay off the
        // caller's thread, and share() itself returns no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null share object is ignored without any report, and the default branch does
                // the same for any type code outside 0 to 4.
                if (wxShareContent != null) {
                    try {
                        // 0 文本, 1 图片, 2 音乐, 3 视频, 4 网页
                        switch (wxShareContent.getType()) {
                            case 0:
                                shareText(wxShareContent);
                                break;
                            case 1:
                                shareImage(wxShareContent);
                                break;
                            case 2:
                                shareMusic(wxShareContent);
                                break;
                            case 3:
                                shareVideo(wxShareContent);
                                break;
                            case 4:
                                shareWeb(wxShareContent);
                                break;
                            default:
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Only an IOException, such as one from reading or compressing a
                        // thumbnail, reaches the callback, and it fires on the worker thread with
                        // the exception's text.
                        if (xdwxShareCallback != null) {
                            xdwxShareCallback.onWXShareFailed(e.toString());
                        }
                    }
                }
            }
        }).start();
    }

    @Deprecated
    private static void shareText(XDWXShareObject wxShareContent) {
        // Text shares carry no thumbnail; the text goes into the media object, while title and
        // description go on the message.
        WXTextObject textObj = new WXTextObject();
        textObj.text = wxShareContent.getText();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id becomes "text" followed by the current time in milliseconds.
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareImage(XDWXShareObject wxShareContent) throws IOException {
        // Raw image bytes take priority over a file path, and a null or empty path counts as
        // absent; if neither is given, wxImageObject stays null and nothing is sent or reported.
        WXImageObject wxImageObject = null;
        byte[] thumb = null;
        if (wxShareContent.getImageData() != null) {
            wxImageObject = new WXImageObject(wxShareContent.getImageData());
        } else if (wxShareContent.getImagePath() != null
                && !wxShareContent.getImagePath().equals("")) {
            wxImageObject = new WXImageObject();
            wxImageObject.setImagePath(wxShareContent.getImagePath());
        }
        // A thumbnail bitmap supplied by the caller is compressed but not recycled, because the
        // caller still owns it, while a bitmap decoded from thumbPath is created here and is
        // recycled.
        if (wxShareContent.getThumbData() != null) {
            thumb = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null
                && !wxShareContent.getThumbPath().equals("")) {
            thumb = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }
        if (wxImageObject != null) {
            shareImage(wxImageObject, thumb, wxShareContent);
        }
    }

    @Deprecated
    private static void shareImage(WXImageObject imgObj, byte[] thumb,
                                   XDWXShareObject wxShareContent) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        // Without a thumbnail, thumbData is left as the message's default.
        if (thumb != null) {
            msg.thumbData = thumb;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareMusic(XDWXShareObject wxShareContent) throws IOException {

        WXMusicObject music = new WXMusicObject();
        music.musicUrl = wxShareContent.getMusicUrl();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        // Same thumbnail order as in shareImage: an in-memory bitmap first, then a non-empty file
        // path, otherwise no thumbnail.
        if (wxShareContent.getThumbData() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null
                && !wxShareContent.getThumbPath().equals("")) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareVideo(XDWXShareObject wxShareContent) throws IOException {

        WXVideoObject video = new WXVideoObject();
        video.videoUrl = wxShareContent.getVideoUrl();

        // Here the media object is passed to the constructor, whereas shareText, shareImage and
        // shareMusic assign it afterwards.
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        if (wxShareContent.getThumbData() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null
                && !wxShareContent.getThumbPath().equals("")) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareWeb(XDWXShareObject wxShareContent) throws IOException {

        WXWebpageObject webpage = new WXWebpageObject();
        // The URL is copied as given, with no check for null or empty.
        webpage.webpageUrl = wxShareContent.getWebPageUrl();

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        if (wxShareContent.getThumbData() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null
                && !wxShareContent.getThumbPath().equals("")) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    private static String buildTransaction(final String type) {
        // Appends the current milliseconds to the type, so "img" becomes "img" followed by those
        // digits, and a null type yields the digits alone; two calls with the same type in the
        // same millisecond get the same id.
        return type == null ? String.valueOf(System.currentTimeMillis())
                : (type + System.currentTimeMillis());
    }

    /**
     * Reads the file fully into a Bitmap before compressing; a missing or undecodable file throws
     * IOException, which share() reports through onWXShareFailed. The bitmap is created here, so the caller
     * passes true and it is recycled after compression.
     */
    private static byte[] bmpToByteArray(String path, boolean needRecycle) throws IOException {
        FileInputStream fis = new FileInputStream(path);
        // decodeStream returns null instead of throwing when the bytes are not an image, so the
        // check below is what turns that case into an IOException.
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        fis.close();
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        return bmpToByteArray(bitmap, needRecycle);
    }

    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Every thumbnail is encoded as JPEG at quality 100, whatever the source format, so the
        // byte size depends only on the bitmap's content and dimensions.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // Recycling frees the bitmap's pixels, so it must come after compress and should only be
        // asked for when this class created the bitmap.
        if (needRecycle) {
            bmp.recycle();
        }

        // The array is taken before close; closing a ByteArrayOutputStream does not discard its
        // buffer.
        byte[] result = output.toByteArray();
        output.close();
        return result;
    }

    /**
     * Listener for share outcomes, set through setWXShareCallBack; in the code here
     * onWXShareFailed receives the text of the caught IOException, called from the share worker
     * thread.
     */
    public interface XDWXShareCallback {
        void onWXShareSucceed();

        void onWXShareFailed(String msg);
    }

}
