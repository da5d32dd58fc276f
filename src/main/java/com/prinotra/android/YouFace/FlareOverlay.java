package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

/**
 * A short run of sparkles over the photo rect: updateRegion starts it, each draw shows one frame
 * (every sprite fades in and out once, from its own start frame) until the run is finished.
 */
public class FlareOverlay {
    private static final int FRAMES = 40;

    private Bitmap[] flares = new Bitmap[3];
    private float[] posX = new float[0], posY = new float[0];
    private int[] sprites = new int[0], starts = new int[0];
    private int frame = FRAMES;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Random random = new Random();

    public void setFlares(Bitmap flare1, Bitmap flare2, Bitmap flare3) {
        flares = new Bitmap[]{flare1, flare2, flare3};
    }

    /**
     * @param flareMode number of sparkles
     * @param showRect  photo rect in view coordinates
     */
    public void updateRegion(int flareMode, RectF showRect) {
        posX = new float[flareMode];
        posY = new float[flareMode];
        sprites = new int[flareMode];
        starts = new int[flareMode];
        for (int i = 0; i < flareMode; i++) {
            posX[i] = showRect.left + random.nextFloat() * showRect.width();
            posY[i] = showRect.top + random.nextFloat() * showRect.height();
            sprites[i] = random.nextInt(flares.length);
            starts[i] = random.nextInt(FRAMES / 2);
        }
        frame = 0;
    }

    public boolean isFinished() {
        return frame >= FRAMES;
    }

    public void draw(Canvas canvas) {
        if (isFinished()) return;
        for (int i = 0; i < posX.length; i++) {
            Bitmap flare = flares[sprites[i]];
            int age = frame - starts[i];
            if (flare == null || age < 0 || age >= FRAMES / 2) continue;
            paint.setAlpha((int) (255 * Math.sin(Math.PI * age / (FRAMES / 2))));
            canvas.drawBitmap(flare, posX[i] - flare.getWidth() / 2f, posY[i] - flare.getHeight() / 2f, paint);
        }
        frame++;
    }
}
