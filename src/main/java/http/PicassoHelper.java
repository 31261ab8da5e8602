/*
 * Keeps one Picasso per application context and adds one option, corner rounding, done as a
 * Picasso Transformation that redraws each decoded bitmap into a new one.
 */
package http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

/**
 * Loads the ad's images through Picasso, one Picasso per application.
 */
public class PicassoHelper {
    private static PicassoHelper instance;
    private final Context application;
    private final Picasso picasso;

    private PicassoHelper(Context application) {
        this.application = application;
        picasso = new Picasso.Builder(application).build();
    }

    public static synchronized PicassoHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context builds a fresh helper and Picasso, and the old instance
        // is dropped.
        if (instance == null || instance.application != application) {
            instance = new PicassoHelper(application);
        }
        return instance;
    }

    /**
     * Loads url resized to width x height into target, its corners rounded by radius when it is
     * above 0.
     */
    public void load(String url, int width, int height, float radius, ImageView target) {
        // resize sets the exact output size in pixels, so the transformation below receives a
        // width x height bitmap.
        RequestCreator request = picasso.load(url).resize(width, height);
        if (radius > 0) {
            request.transform(new RoundTransformation(radius));
        }
        request.into(target);
    }

    private static class RoundTransformation implements Transformation {
        private final float radius;

        RoundTransformation(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // A new bitmap of the source's size; drawing the source through a CLAMP shader inside
            // a rounded rectangle leaves the corners transparent.
            Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            // Picasso requires a transformation that returns a new bitmap to recycle the source.
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            // Picasso caches by this key, so each radius gets its own entry: 12.5 gives
            // "round12.5".
            return "round" + radius;
        }
    }
}
