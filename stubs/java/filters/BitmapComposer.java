package filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Stand-in for the GPU image filters: the off-screen renderer that runs a filter over a bitmap. This
 * one works on the CPU: setBitmap turns (and mirrors) the input into a new bitmap of the init size,
 * render passes the pixels through unchanged (the filters are identities here), readOutput copies
 * the result into the given bitmap.
 */
public class BitmapComposer {
    private int width, height;
    private Bitmap input, output;
    private ImageFilter filter;

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFilter(ImageFilter filter) {
        this.filter = filter;
    }

    public void setInputBitmap(Bitmap bitmap) {
        input = bitmap;
    }

    /** Draws bitmap turned by rotation degrees about its centre, mirrored left-right and/or flipped upside down. */
    public void setBitmap(Bitmap bitmap, int rotation, boolean mirror, boolean flipVertical) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(mirror ? -1 : 1, flipVertical ? -1 : 1);
        matrix.postTranslate(width / 2f, height / 2f);
        input = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(input).drawBitmap(bitmap, matrix, null);
    }

    public void render() {
        output = input.copy(Bitmap.Config.ARGB_8888, true);
    }

    public Bitmap getBitmap() {
        return output;
    }

    public void readOutput(Bitmap bitmap) {
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void release() {
        input = null;
        output = null;
        filter = null;
    }
}
