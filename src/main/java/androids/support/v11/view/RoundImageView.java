/*
 * Clips all of its drawing to a rounded rectangle rebuilt on every draw, so a size change needs no
 * extra handling.
 */
package androids.support.v11.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * An ImageView that draws its image with rounded corners, a radius of an eighth of its shorter side.
 */
public class RoundImageView extends ImageView {
    private final Path clip = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 200 x 100 view gets a radius of 100 / 8 = 12.5 px.
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        clip.reset();
        clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        // save and restore keep the clip from reaching anything drawn on this canvas after the
        // image.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
