/*
 * Layer drawable that draws all its layers rotated by a fixed angle about the centre of a separate
 * reference drawable's intrinsic size.
 */
package app.fab.listeners;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class RotatedLayerDrawable extends LayerDrawable {
    public final float degrees;
    public final Drawable drawable;

    public RotatedLayerDrawable(Drawable[] drawableArr, float degrees, Drawable drawable) {
        super(drawableArr);
        this.degrees = degrees;
        this.drawable = drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore bracket the rotation, so it does not carry over to whatever the canvas
        // draws next.
        canvas.save();
        // The pivot is half the reference drawable's intrinsic size; for example, a 24x24 icon
        // rotates about (12, 12).
        canvas.rotate(this.degrees, ((float) this.drawable.getIntrinsicWidth()) / 2.0f, ((float) this.drawable.getIntrinsicHeight()) / 2.0f);
        super.draw(canvas);
        canvas.restore();
    }
}
