// Stand-in for org.achartengine.GraphicalView of AChartEngine, which no registry here serves: a
// plain line chart. Each series of the dataset is drawn as a smoothed line in the colour and stroke
// of the series renderer at the same index, against the Y range of its scale; scale 0 is labelled on
// the left, the others on the side their axis is aligned to. A legend names the series underneath.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

/**
 * This stub has no touch handling, so it neither zooms nor pans, unlike AChartEngine's
 * GraphicalView, which can when the renderer allows it.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final float mSmoothness;
    private final Paint mPaint = new Paint();

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mSmoothness = smoothness;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = mRenderer;
        float left = r.mMargins[1], top = r.mMargins[0];
        float right = getWidth() - r.mMargins[3], bottom = getHeight() - r.mMargins[2] - r.mLegendHeight;
        canvas.drawColor(r.mMarginsColor);
        mPaint.setStyle(Paint.Style.FILL);
        if (r.mApplyBackgroundColor) {
            mPaint.setColor(r.mBackgroundColor);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
        // Here the X range always comes from the points, falling back to 0..1 when they span no
        // width, and each Y range is the renderer's mYMin and mYMax. AChartEngine instead uses the
        // renderer's X and Y limits where they are set and falls back to the data.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            for (double[] p : mDataset.getSeriesAt(i).getPoints()) {
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
            }
        }
        if (minX >= maxX) {
            minX = 0;
            maxX = 1;
        }
        mPaint.setColor(r.mAxesColor);
        mPaint.setTextSize(r.mLabelsTextSize);
        for (int i = 0; i <= r.mXLabels; i++) {
            float x = left + (right - left) * i / r.mXLabels;
            if (r.mShowGrid) canvas.drawLine(x, top, x, bottom, mPaint);
            mPaint.setColor(r.mXLabelsColor);
            mPaint.setTextAlign(Align.CENTER);
            canvas.drawText(String.format("%.0f", minX + (maxX - minX) * i / r.mXLabels), x, bottom + r.mLabelsTextSize, mPaint);
            mPaint.setColor(r.mAxesColor);
        }
        for (int i = 0; r.mShowGrid && i <= r.mYLabels; i++) {
            float y = top + (bottom - top) * i / r.mYLabels;
            canvas.drawLine(left, y, right, y, mPaint);
        }
        for (int s = 0; s < r.mYMin.length; s++) {
            boolean onRight = r.mYAxisAlign[s] == Align.RIGHT;
            float axisX = onRight ? right : left;
            mPaint.setColor(r.mAxesColor);
            canvas.drawLine(axisX, top, axisX, bottom, mPaint);
            mPaint.setColor(r.mYLabelsColor[s]);
            mPaint.setTextAlign(onRight ? Align.LEFT : Align.RIGHT);
            for (int i = 0; i <= r.mYLabels; i++) {
                double value = r.mYMax[s] - (r.mYMax[s] - r.mYMin[s]) * i / r.mYLabels;
                canvas.drawText(String.format("%.1f", value), axisX + (onRight ? 4 : -4), top + (bottom - top) * i / r.mYLabels, mPaint);
            }
            if (r.mYTitle[s] != null) {
                mPaint.setColor(r.mLabelsColor);
                mPaint.setTextSize(r.mAxisTitleTextSize);
                mPaint.setTextAlign(Align.CENTER);
                float titleX = onRight ? getWidth() - r.mAxisTitleTextSize : r.mAxisTitleTextSize;
                canvas.save();
                canvas.rotate(onRight ? 90 : -90, titleX, (top + bottom) / 2);
                canvas.drawText(r.mYTitle[s], titleX, (top + bottom) / 2, mPaint);
                canvas.restore();
                mPaint.setTextSize(r.mLabelsTextSize);
            }
        }
        mPaint.setTextSize(r.mLegendTextSize);
        mPaint.setTextAlign(Align.LEFT);
        float legendX = left;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            XYSeriesRenderer sr = r.getSeriesRendererAt(i);
            int scale = series.getScaleNumber();
            double range = r.mYMax[scale] - r.mYMin[scale];
            List<double[]> points = series.getPoints();
            int n = points.size();
            float[] px = new float[n], py = new float[n];
            for (int j = 0; j < n; j++) {
                px[j] = (float) (left + (right - left) * (points.get(j)[0] - minX) / (maxX - minX));
                py[j] = (float) (range == 0 ? (top + bottom) / 2 : bottom - (bottom - top) * (points.get(j)[1] - r.mYMin[scale]) / range);
            }
            Path path = new Path();
            if (n > 0) path.moveTo(px[0], py[0]);
            for (int j = 1; j < n; j++) {
                // Cubic segment whose control points follow the neighbouring points, so the line
                // bends smoothly through every sample.
                int a = Math.max(j - 2, 0), d = Math.min(j + 1, n - 1);
                path.cubicTo(px[j - 1] + (px[j] - px[a]) * mSmoothness, py[j - 1] + (py[j] - py[a]) * mSmoothness,
                        px[j] - (px[d] - px[j - 1]) * mSmoothness, py[j] - (py[d] - py[j - 1]) * mSmoothness, px[j], py[j]);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
            mPaint.setColor(sr.getColor());
            mPaint.setPathEffect(sr.getStroke().getPathEffect());
            canvas.drawPath(path, mPaint);
            float legendY = getHeight() - r.mLegendHeight / 2f;
            canvas.drawLine(legendX, legendY, legendX + 20, legendY, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(series.getTitle(), legendX + 24, legendY + r.mLegendTextSize / 3, mPaint);
            legendX += 30 + mPaint.measureText(series.getTitle());
        }
    }
}
