/*
 * Draws a horizontal tuning scale: a line with eleven ticks, a green mark with the note name at
 * the target frequency, and a red needle at the measured frequency. updateData stores the five
 * values and posts a redraw, so it can be called from a worker thread. onDraw maps each frequency
 * to x linearly between min and max and holds points beyond the ends at the edges.
 */
package pl.weldevo.toolstuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The tuning scale: a horizontal band from min to max Hz, a mark at the target note with its name,
 * and a needle at the measured frequency.
 */
public class GraphView extends View {
    /**
     * Written by updateData and read by the next onDraw.
     */
    private float freq, min, trg, max;
    private String sname = "";

    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Widths and text size are given in dp and scaled by the screen density to pixels.
        float density = getResources().getDisplayMetrics().density;
        scalePaint.setColor(Color.LTGRAY);
        scalePaint.setStrokeWidth(2 * density);
        targetPaint.setColor(Color.GREEN);
        targetPaint.setStrokeWidth(3 * density);
        targetPaint.setTextSize(16 * density);
        targetPaint.setTextAlign(Paint.Align.CENTER);
        needlePaint.setColor(Color.RED);
        needlePaint.setStrokeWidth(3 * density);
    }

    public void updateData(float freq, float min, float trg, float max, String sname) {
        this.freq = freq;
        this.min = min;
        this.trg = trg;
        this.max = max;
        this.sname = sname;
        // postInvalidate, unlike invalidate, may be called off the UI thread.
        postInvalidate();
    }

    /** The x of a frequency on the scale, held at the nearer end outside min..max. */
    private float xOf(float f) {
        // For example, with min 430, max 450 and f 445 the part is 0.75, three quarters of the
        // width; an empty or reversed range puts everything in the centre.
        float part = max > min ? (f - min) / (max - min) : 0.5f;
        return Math.max(0, Math.min(1, part)) * getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float mid = h * 0.6f;
        canvas.drawLine(0, mid, getWidth(), mid, scalePaint);
        // Eleven ticks, 0 through 10, so both ends get one.
        for (int i = 0; i <= 10; i++) {
            float x = getWidth() * i / 10f;
            canvas.drawLine(x, mid - h * 0.1f, x, mid + h * 0.1f, scalePaint);
        }
        float x = xOf(trg);
        canvas.drawLine(x, h * 0.35f, x, h, targetPaint);
        canvas.drawText(sname, x, h * 0.3f, targetPaint);
        // A frequency of 0 means no reading, and no needle is drawn.
        if (freq != 0) {
            float n = xOf(freq);
            canvas.drawLine(n, h * 0.4f, n, h, needlePaint);
        }
    }
}
