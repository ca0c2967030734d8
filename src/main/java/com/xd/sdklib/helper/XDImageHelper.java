/*
 * Builds round avatar images from rectangular bitmaps, with a white ring around the picture.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class XDImageHelper {

    /**
     * Centre-crops the bitmap to a circle and draws a white ring of borderWidth px around it; null
     * for a null bitmap.
     */
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int width = size + borderWidth * 2;
        Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Centres the square crop: for a 100x60 bitmap with borderWidth 4, size is 60 and output
        // 68x68, and the shader shifts by (4 - 20, 4 - 0) = (-16, 4).
        matrix.setTranslate(borderWidth - (bitmap.getWidth() - size) / 2f, borderWidth - (bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Canvas canvas = new Canvas(output);
        float center = width / 2f;
        // Radius size/2 (30 in the example) leaves exactly borderWidth of space to the edge for
        // the ring.
        canvas.drawCircle(center, center, size / 2f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(borderWidth);
        // The stroke is centred on its path, so radius center - borderWidth/2 (34 - 2 = 32) paints
        // from 30 to 34, filling the gap without clipping.
        canvas.drawCircle(center, center, center - borderWidth / 2f, paint);
        return output;
    }
}
