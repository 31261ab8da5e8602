/*
 * Draws everything in onDraw from four values set by setters that each invalidate: a size in
 * pixels, a total and a remaining time in milliseconds, and a completion flag. Nothing is
 * measured, and the drawing covers a size x size square at the top left.
 */
package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The time left: a ring that empties as the video plays, with the seconds left inside, over a
 * dark disc so that it reads over the video. Built in code, like ProgressView.
 */
public class TimeProView extends View {
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Times are in milliseconds; onDraw divides by 1000 to show seconds.
     */
    private int size, totalTime, residueTime;
    private boolean completion;

    public TimeProView(Context context) {
        super(context);
        discPaint.setColor(Color.argb(128, 0, 0, 0));
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSize(int size) {
        this.size = size;
        // Stroke and text scale with the view: size 60 gives a 5 px ring and 24 px digits.
        ringPaint.setStrokeWidth(size / 12f);
        textPaint.setTextSize(size / 2.5f);
        invalidate();
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
        // A new total also refills the ring, so the remaining time starts equal to it.
        this.residueTime = totalTime;
        invalidate();
    }

    public void setResidueTime(int residueTime) {
        // Negative values are clamped to 0, so a late tick can't show a negative number.
        this.residueTime = Math.max(0, residueTime);
        invalidate();
    }

    public void setCompletion(boolean completion) {
        this.completion = completion;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Completion shows an empty ring and 0, whatever the last remaining time was.
        int left = completion ? 0 : residueTime;
        float half = size / 2f;
        // Insetting by half the stroke keeps the whole ring inside the square.
        float inset = ringPaint.getStrokeWidth() / 2;
        canvas.drawCircle(half, half, half, discPaint);
        oval.set(inset, inset, size - inset, size - inset);
        // The arc starts at the top (-90 degrees) and runs clockwise: 15000 left of 30000 gives
        // 180 degrees, and a total of 0 draws no arc.
        float sweep = totalTime > 0 ? 360f * left / totalTime : 0;
        canvas.drawArc(oval, -90, sweep, false, ringPaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centres the glyphs' ascent-to-descent span on the middle: with ascent -20 and descent 5
        // the baseline sits 7.5 px below centre.
        float baseline = half - (metrics.ascent + metrics.descent) / 2;
        // Adding 999 rounds up, so 14001 ms shows 15, and 0 shows only at exactly 0.
        canvas.drawText(String.valueOf((left + 999) / 1000), half, baseline, textPaint);
    }
}
