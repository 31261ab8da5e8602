/*
 * Draws a pill-shaped button: a stroked rounded outline, a filled interior, a left-to-right
 * progress fill clipped to that shape, and centered text. onMeasure caches the size in totalWidth
 * and totalHeight, which drawRectF and onDraw read, so drawing always uses the last measured size.
 * setProgress, setFailed and setText change the shared text and paint colors and then call
 * invalidate to redraw. Because text starts null and onDraw calls text.length(), one of these
 * setters must run before the first draw.
 */
package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

public class ProgressView extends View {
    //完成状态的文字颜色
    private int doneTextColor=Color.rgb(0, 151, 135);
    //圆角颜色
    private int frameColor=Color.rgb(11, 207, 186);
    //圆角内的背景颜色
    private int backgroundColor=Color.rgb(0, 134, 120);
    //文字颜色
    private int textColor=Color.rgb(0,228,204);
    //进度的颜色
    private int progressColor=Color.rgb(164,244,232);
    //绘制圆角的画笔宽度
    int frameStrokeWidth=10;
    //总宽
    private float totalWidth;
    //总高
    private float totalHeight;
    //进度条的进度
    private int progress = 0;
    //绘制圆角的画笔、绘制圆角内的背景颜色的畫筆順序是先画边框，背景框，进度条、最后画文字
    private Paint framePaint=new Paint(),frameBackgroundPaint=new Paint(), progressPaint=new Paint();
    //绘制的文字的画笔
    private Paint textPaint=new Paint();
    //圆角路径
    private Path mPath=new Path();
    //绘制的文字的内容
    String text;

    /**
     * Paints are configured once here; the setters later change only their colors.
     */
    public ProgressView(Context context) {
        super(context);
        initData();
    }

    /**
     * 将文字大小sp值转化为px
     * @param textSize
     */
    private int convertSPtoPX(int textSize){
        // applyDimension scales sp by density and font scale, and adding 0.5 before the cast
        // rounds to the nearest pixel; for example, 18sp at a scale of 2.625 gives 47.25, which
        // becomes 47.75 and then 47.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSize, getResources().getDisplayMetrics())+0.5f);
    }
    /**
     * 画圆角
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    private void drawRectF(float left,float top,float right,float bottom){
        //添加整块圆角矩形路径
        mPath.moveTo(totalHeight/2, bottom);
        // Left cap: arcTo first draws a line to the arc's start, then sweeps 180° clockwise from
        // 90° (bottom) through 180° (leftmost) to 270° (top), inside a box spanning from left to
        // bottom horizontally.
        mPath.arcTo(new RectF(left, top, bottom, bottom), 90, 180);
        mPath.lineTo(totalWidth- totalHeight/2, top);
        // The right cap's box starts at totalWidth minus totalHeight, taken from the measured size
        // rather than the inset arguments, and sweeps from -90° (top) to 90° (bottom).
        mPath.arcTo(new RectF(totalWidth- totalHeight, top, right, bottom), -90, 180);
        mPath.lineTo(totalWidth- totalHeight, bottom);
        mPath.lineTo(bottom, bottom);
        //闭合
        mPath.close();
    }
    /**
     * 数据的初始化
     */
    private void initData(){
        //初始化形状的画笔数据
        framePaint.setColor(frameColor);
        // A stroke is centered on the path, so half of this 10 px width falls outside it; onDraw
        // insets the shape by frameStrokeWidth to keep the outline inside the view.
        framePaint.setStrokeWidth(frameStrokeWidth);
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);

        //初始化形状内背景的画笔数据
        frameBackgroundPaint.setColor(backgroundColor);
        frameBackgroundPaint.setStrokeWidth(0);
        frameBackgroundPaint.setAntiAlias(true);
        frameBackgroundPaint.setStyle(Paint.Style.FILL);

        //初始化进度的画笔数据
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(0);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);

        //初始化文字画笔
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(convertSPtoPX(18));
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textPaint.setStrokeWidth(0);
        textPaint.setAntiAlias(true);
    }
    /**
     * AT_MOST and EXACTLY both take the offered size, so a wrap_content view offered 720 px
     * becomes 720 px wide; only UNSPECIFIED falls back to a fixed 1500 px.
     */
    private int measure(int origin) {
        int result = 0;
        int size = MeasureSpec.getSize(origin);
        int mode = MeasureSpec.getMode(origin);
        switch (mode) {
            case MeasureSpec.AT_MOST:
                result = size;
                break;
            case MeasureSpec.EXACTLY://精确测量模式
                result = size;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = 1500;// 自定义的长度
                break;
        }
        return result;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画进度条内容框
        float left=frameStrokeWidth;
        float top=frameStrokeWidth;
        float right=totalWidth-frameStrokeWidth;
        float bottom=totalHeight-frameStrokeWidth;
        canvas.save();
        // drawRectF only appends to mPath, so it must be cleared before the shape is rebuilt.
        if(mPath!=null){
            mPath.reset();
        }
        //画带圆角的框
        drawRectF(left, top, right, bottom);
        //开始画圆角
        canvas.drawPath(mPath, framePaint);
        // The fill is painted after the stroke, so it covers the stroke's inner half and leaves
        // only the outer half visible as the frame.
        canvas.drawPath(mPath, frameBackgroundPaint);

        //画 进度
        float progress_position=totalWidth*(progress*1.0f/100);
        // This save lets the later restore remove both clips, so the text is not confined to the
        // filled area.
        canvas.save();
        drawRectF(left, top, right, bottom);
        canvas.clipPath(mPath);

        mPath.reset();
        // A rectangle from x 0 to the progress position, intersected with the rounded clip,
        // produces a fill whose left end stays rounded.
        mPath.addRect(new RectF(0, 0, progress_position, bottom), Path.Direction.CCW);
        //画交叉区域
        canvas.clipPath(mPath, Region.Op.INTERSECT);

        // drawColor fills the whole clipped region: progressColor while progress is below 100, and
        // white once it reaches 100.
        if(progress!=100){
            canvas.drawColor(progressColor);
        }else{
            canvas.drawColor(Color.WHITE);
        }
        canvas.restore();
        //画文字
        float textWidth = textPaint.measureText(text, 0, text.length());//测量文字的宽度
        // getWidth()/2 uses integer division, so on odd widths the text is centered to within half
        // a pixel.
        float x = (getWidth() / 2) - (textWidth / 2);
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // This places the baseline so the middle of the glyph box lands on the view's vertical
        // center; with top -40, bottom 10 and a height of 80, y = 25 - 10 + 40 = 55, so the glyphs
        // span 15 to 65, centered on 40.
        float y=(fontMetricsInt.bottom - fontMetricsInt.top) / 2- fontMetricsInt.bottom+getHeight()/2;
        canvas.drawText(text, x, y, textPaint);// 绘制文字
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first, then its result is overridden; the cached totals feed onDraw and
        // drawRectF.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        totalWidth = measure(widthMeasureSpec);
        totalHeight = measure(heightMeasureSpec);
        setMeasuredDimension((int) totalWidth, (int) totalHeight);
        setBackgroundColor(Color.TRANSPARENT);
    }
    //下载失败
    public void setFailed(boolean failed) {
        // Only the label changes; the colors stay as the last setter left them.
        text="继续下载";
        invalidate();
    }
    //下载中
    public void setProgress(int progress) {
        this.progress = progress;
        // Any value other than 100 shows a percentage (42 becomes "42%"); at 100 the paints switch
        // to white and the done text color, and later calls do not restore the earlier colors.
        if(progress!=100){
            text= progress+"%";
        }else{
            progressPaint.setColor(Color.WHITE);
            frameBackgroundPaint.setColor(Color.WHITE);
            textPaint.setColor(doneTextColor);
            text= "安装";
        }
        invalidate();
    }
    //下载完成
    public void setText(String text) {
        // Applies the same white fill and done text color as progress 100, but with a label chosen
        // by the caller.
        this.text = text;
        textPaint.setColor(doneTextColor);
        progressPaint.setColor(Color.WHITE);
        frameBackgroundPaint.setColor(Color.WHITE);
        invalidate();
    }
}
