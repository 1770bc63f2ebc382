/* Stand-in for MPAndroidChart's BarLineChartBase: a View that keeps its data and axes, draws a
 * legend, axis labels and the data plainly, scrolls by dragging when its x range is wider than the
 * visible maximum, and reports the entry nearest to a tap to its OnChartValueSelectedListener.
 * Test helper: highlightValue(x, dataSetIndex) selects like a tap. */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;
import java.util.Locale;

/**
 * Extends View in this stub, while MPAndroidChart's charts extend ViewGroup through Chart.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private T data;
    private OnChartValueSelectedListener listener;
    private Entry highlighted;
    private float visibleRange = Float.MAX_VALUE;
    private boolean dragEnabled = true;
    /**
     * Starts false in this stub, while MPAndroidChart's BarLineChartBase enables highlighting per
     * drag by default.
     */
    private boolean highlightPerDragEnabled;
    private boolean drawBorders;
    private int borderColor = Color.BLACK;
    private float phase = 1f;
    private float offset, start, range, yMin, yMax;
    private boolean scrollable, dragging;
    private float downX, lastX;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lowest and highest y the entry covers. */
    protected abstract float low(Entry e);

    protected abstract float high(Entry e);

    protected abstract void drawData(Canvas canvas, Paint paint, T data);

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setData(T data) {
        this.data = data;
        offset = 0;
        highlighted = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setVisibleXRangeMaximum(float maxRange) {
        visibleRange = maxRange;
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** When set, dragging across a chart that cannot scroll selects the values passed. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    /** Grows the values from the bottom over the longer duration (ms). */
    public void animateXY(int durationX, int durationY) {
        // Only y grows, over the longer of the two durations. MPAndroidChart's animateXY animates
        // x and y, each over its own duration.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationX, durationY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Selects the entry whose x is nearest to x in data set dataSetIndex (in all sets when -1) and
     * tells the listener, as a tap does; with no entry there the listener hears onNothingSelected.
     */
    public void highlightValue(float x, int dataSetIndex) {
        // A dataSetIndex of -1 here searches every set for the nearest x. In MPAndroidChart, a
        // negative index clears the highlight and reports that nothing is selected.
        Entry best = null;
        int bestSet = -1;
        if (data != null) {
            List<? extends DataSet<? extends Entry>> sets = data.getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                if (dataSetIndex != -1 && dataSetIndex != i) {
                    continue;
                }
                for (Entry e : sets.get(i).getEntries()) {
                    if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) {
                        best = e;
                        bestSet = i;
                    }
                }
            }
        }
        highlighted = best;
        invalidate();
        if (listener != null) {
            if (best == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(best, new Highlight(best.getX(), best.getY(), bestSet));
            }
        }
    }

    /**
     * Handles only taps and one-finger drags. MPAndroidChart's BarLineChartBase also zooms on
     * pinch and double tap by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) {
            return super.onTouchEvent(event);
        }
        layoutChart();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                if (dragging && dragEnabled && scrollable) {
                    offset -= (event.getX() - lastX) / content.width() * range;
                    invalidate();
                } else if (dragging && highlightPerDragEnabled) {
                    highlightValue(valueX(event.getX()), -1);
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    highlightValue(valueX(event.getX()), -1);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Pixel column of x value x. */
    protected float px(float x) {
        return content.left + (x - start) / range * content.width();
    }

    /** Pixel row of y value y, scaled by the running animation. */
    protected float py(float y) {
        return content.bottom - (y - yMin) * phase / (yMax - yMin) * content.height();
    }

    private float valueX(float pixel) {
        return start + (pixel - content.left) / content.width() * range;
    }

    private static String format(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /** Finds the value ranges, the visible x window and the plot area. */
    private void layoutChart() {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                yMin = Math.min(yMin, low(e));
                yMax = Math.max(yMax, high(e));
            }
        }
        if (minX > maxX) {
            minX = maxX = 0;
            yMin = 0;
            yMax = 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        yMax += (yMax - yMin) * 0.1f;
        float lo = Float.isNaN(xAxis.getAxisMinimum()) ? minX - 0.5f : xAxis.getAxisMinimum();
        float hi = Float.isNaN(xAxis.getAxisMaximum()) ? maxX + 0.5f : xAxis.getAxisMaximum();
        if (hi <= lo) {
            hi = lo + 1;
        }
        range = Math.min(hi - lo, visibleRange);
        scrollable = range < hi - lo;
        offset = Math.max(0, Math.min(offset, hi - lo - range));
        start = lo + offset;

        paint.setTextSize(dp(axisLeft.getTextSize()));
        float left = paint.measureText(format(yMax)) + dp(8);
        float top = dp(Math.max(legend.getFormSize(), legend.getTextSize()) + 8);
        float bottom = getHeight() - dp(xAxis.getTextSize() + 8);
        content.set(left, top, getWidth() - dp(8), bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        if (data == null) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            // MPAndroidChart's default empty text is "No chart data available."; this stub draws a
            // shorter text.
            canvas.drawText("No chart data", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        layoutChart();

        // legend: a colour square and the label of each data set, in one row above the plot
        float form = dp(legend.getFormSize());
        paint.setTextSize(dp(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        float mid = dp(4) + Math.max(form, paint.getTextSize()) / 2;
        float x = content.left;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            String label = String.valueOf(set.getLabel());
            paint.setColor(set.getColor());
            canvas.drawRect(x, mid - form / 2, x + form, mid + form / 2, paint);
            x += form + dp(4);
            paint.setColor(Color.BLACK);
            canvas.drawText(label, x, mid + paint.getTextSize() / 3, paint);
            x += paint.measureText(label) + dp(12);
        }

        // y axis: five grid lines with their values at the left
        paint.setColor(Color.GRAY);
        paint.setTextSize(dp(axisLeft.getTextSize()));
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= 4; i++) {
            float y = content.bottom - content.height() * i / 4;
            canvas.drawLine(content.left, y, content.right, y, paint);
            canvas.drawText(format(yMin + (yMax - yMin) * i / 4), content.left - dp(4), y + paint.getTextSize() / 3, paint);
        }

        // x axis: a label every step, halfway to the next step when the labels are centred
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        float step = xAxis.getLabelStep();
        float shift = xAxis.isCenterAxisLabelsEnabled() ? step / 2 : 0;
        IndexAxisValueFormatter formatter = xAxis.getValueFormatter();
        for (float v = (float) Math.floor(start / step) * step; v + shift <= start + range; v += step) {
            if (v + shift >= start) {
                String label = formatter != null ? formatter.getFormattedValue(v) : format(v);
                canvas.drawText(label, px(v + shift), getHeight() - dp(4), paint);
            }
        }

        canvas.save();
        canvas.clipRect(content);
        paint.setStrokeWidth(dp(1));
        drawData(canvas, paint, data);
        if (highlighted != null) {
            paint.setColor(Color.DKGRAY);
            canvas.drawLine(px(highlighted.getX()), content.top, px(highlighted.getX()), content.bottom, paint);
        }
        canvas.restore();

        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            canvas.drawRect(content, paint);
        }
    }
}
