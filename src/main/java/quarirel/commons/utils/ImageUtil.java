/*
 * Turns any bitmap into a circular avatar with an optional ring. It draws into a new ARGB bitmap,
 * so the source bitmap is never modified.
 */
package quarirel.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class ImageUtil {

    /**
     * Crops the centre square of the bitmap to a circle and draws a ring of borderWidth pixels in
     * borderColor (a colour value, not a resource id) around it. A null bitmap gives null, as a
     * failed download does.
     */
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth, int borderColor) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // Side of the square crop: a 200x120 bitmap gives 120.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // ARGB_8888 keeps the corners outside the circle transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float radius = size / 2f;

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so the centred square lands at the canvas origin. For a 200x120 bitmap
        // the offset is -40 in x and 0 in y.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // The circle fills the whole square, with radius size/2.
        canvas.drawCircle(radius, radius, radius, paint);

        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(borderColor);
            border.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so a radius of radius minus half the width keeps
            // the whole ring inside the bitmap. With size 120 and width 4, the ring's radius is 58
            // and it spans 56 to 60.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
        }
        return output;
    }
}
