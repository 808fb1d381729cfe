/* Stand-in for the GSL map library (not served by any registry): a feature's icon bitmap and its anchor. */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.android.gsl_map_lib.Pixel;

public class Marker {

    private Bitmap bitmap;
    private boolean visible = true;
    private int pixelX;
    private int pixelY;

    public Marker(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getGraphic() {
        return bitmap;
    }

    /** Replaces the bitmap; the old one is shared with the app's cache and is left alone. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap, boolean keepPosition) {
        this.bitmap = bitmap;
    }

    // Nothing is drawn on screen, so the icon's anchor and offset are not kept.

    public void setMarkerPosition(String position) {
    }

    public void setGravityPoint(Pixel gravity) {
    }

    public void setTopGravityPoint() {
    }

    public boolean getVisibility() {
        return visible;
    }

    public void setPixel(int x, int y) {
        pixelX = x;
        pixelY = y;
    }

    public void draw(Canvas canvas) {
        draw(canvas, 0, 0);
    }

    public void draw(Canvas canvas, int diffX, int diffY) {
        if (bitmap != null && visible) {
            canvas.drawBitmap(bitmap, pixelX + diffX - bitmap.getWidth() / 2f, pixelY + diffY - bitmap.getHeight() / 2f, null);
        }
    }
}
