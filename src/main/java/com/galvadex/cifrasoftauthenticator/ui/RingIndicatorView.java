/*
 * Draws a square ring made of up to three arcs: a full grey-toned background circle, a secondary
 * arc, and a primary arc on top, both starting at twelve o'clock and sweeping clockwise in
 * proportion to their percentages. Paints are built once in init; setPercents stores the values
 * and invalidates so onDraw repaints. onMeasure squares the view and recomputes the arc bounds
 * from the final size, so drawing relies on a measure pass having happened first.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galvadex.cifrasoftauthenticator.R;

/**
 * Square ring indicator view. <br>
 * Has two rings to display two independent percentages.
 */
public class RingIndicatorView extends View {

    private Paint backgroundPaint;
    private Paint percentsPaint;
    private Paint secondaryPercentsPaint;
    private RectF rectF;
    /**
     * Stroke width in pixels, also used as the inset of the arc bounds from the view's edges.
     */
    private float stroke;
    private float percents;
    private float secondaryPercents;

    public RingIndicatorView(Context context) {
        super(context);
        init();
    }

    public RingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false); // force to call onDraw()
        Resources res = getResources();
        stroke = 5;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(stroke);
        backgroundPaint.setColor(res.getColor(R.color.ring_indicator_background));
        // The copy keeps anti-aliasing, stroke style and width, so only the color differs between
        // the three paints.
        percentsPaint = new Paint(backgroundPaint);
        percentsPaint.setColor(res.getColor(R.color.accent));
        secondaryPercentsPaint = new Paint(backgroundPaint);
        secondaryPercentsPaint.setColor(res.getColor(R.color.ring_indicator_secondary_percents));

        rectF = new RectF();
    }

    /**
     * Sets primary percents.
     * Secondary percents are zeroed
     * @param percents value from 0 to 100
     */
    public void setPercents(float percents) {
        this.percents = percents;
        // A single-value call hides any earlier secondary arc.
        this.secondaryPercents = 0;

        // Schedules a redraw; the stored values are read in onDraw.
        invalidate();
    }

    /**
     * Sets both primary and secondary percents.
     * @param percents primary percents, from 0 to 100
     * @param secondaryPercents secondary percents, from 0 to 100
     */
    public void setPercents(float percents, float secondaryPercents) {
        // Values are stored as given; a sweep past 100 would wrap beyond a full circle.
        this.percents = percents;
        this.secondaryPercents = secondaryPercents;
        invalidate();
    }

    /**
     * Angle -90 is twelve o'clock; 25 percents give a sweep of 25 / 100 * 360 = 90 degrees, ending
     * at three o'clock. The primary arc is drawn last so it covers the secondary one where they
     * overlap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // background
        canvas.drawArc(rectF, 0, 360, false, backgroundPaint);

        // secondary
        canvas.drawArc(rectF, -90, secondaryPercents / 100 * 360, false, secondaryPercentsPaint);

        // primary
        canvas.drawArc(rectF, -90, percents / 100 * 360, false, percentsPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        // The side becomes the smaller of the two measured sizes: 100 by 80 becomes 80 by 80.
        if (width > height) { // making square view
            width = height;
        }
        setMeasuredDimension(width, width);
        // With the example side of 80 and stroke 5, the bounds are 5, 5, 75, 75, keeping the
        // stroke inside the view.
        rectF = new RectF(stroke, stroke, width - stroke, width - stroke);
    }
}
