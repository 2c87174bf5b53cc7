// Stand-in for org.achartengine.renderer.XYMultipleSeriesRenderer of AChartEngine, which no
// registry here serves: the look of a whole chart, with one Y range, title, label colour and side
// for each of its scales, and one series renderer for each series of the dataset, in order.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    public final double[] mYMin, mYMax;
    public final String[] mYTitle;
    public final int[] mYLabelsColor;
    public final Align[] mYAxisAlign;
    public int mAxesColor = Color.LTGRAY, mLabelsColor = Color.LTGRAY, mXLabelsColor = Color.LTGRAY;
    public int mBackgroundColor = Color.BLACK, mMarginsColor = Color.TRANSPARENT;
    public boolean mApplyBackgroundColor, mShowGrid;
    public int mXLabels = 5, mYLabels = 5, mLegendHeight;
    public float mAxisTitleTextSize = 12, mLabelsTextSize = 10, mLegendTextSize = 12;
    public int[] mMargins = {20, 30, 10, 20};

    public XYMultipleSeriesRenderer(int scaleNumber) {
        // Y ranges start at 0 and titles at null here; AChartEngine starts each range unset, so
        // that it follows the data, and each title empty.
        mYMin = new double[scaleNumber];
        mYMax = new double[scaleNumber];
        mYTitle = new String[scaleNumber];
        mYLabelsColor = new int[scaleNumber];
        mYAxisAlign = new Align[scaleNumber];
        for (int i = 0; i < scaleNumber; i++) {
            mYLabelsColor[i] = Color.LTGRAY;
            mYAxisAlign[i] = Align.LEFT;
        }
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void removeAllRenderers() {
        mRenderers.clear();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public void setYAxisMin(double min, int scale) { mYMin[scale] = min; }
    public void setYAxisMax(double max, int scale) { mYMax[scale] = max; }
    public void setYTitle(String title, int scale) { mYTitle[scale] = title; }
    public void setYLabelsColor(int scale, int color) { mYLabelsColor[scale] = color; }
    public void setYAxisAlign(Align align, int scale) { mYAxisAlign[scale] = align; }
    public void setAxesColor(int color) { mAxesColor = color; }
    public void setLabelsColor(int color) { mLabelsColor = color; }
    public void setXLabelsColor(int color) { mXLabelsColor = color; }
    public void setBackgroundColor(int color) { mBackgroundColor = color; }
    public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
    public void setMarginsColor(int color) { mMarginsColor = color; }
    public void setShowGrid(boolean showGrid) { mShowGrid = showGrid; }
    public void setXLabels(int xLabels) { mXLabels = xLabels; }
    public void setYLabels(int yLabels) { mYLabels = yLabels; }
    public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
    public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
    public void setLegendTextSize(float size) { mLegendTextSize = size; }
    public void setLegendHeight(int height) { mLegendHeight = height; }
    public void setMargins(int[] margins) { mMargins = margins; }

    // The chart has no title, no points, no zoom or pan, and puts each Y label beside its axis and
    // each X label under its tick, so these settings leave the drawing as it is.
    public void setChartTitleTextSize(float size) { }
    public void setPointSize(float size) { }
    public void setXLabelsAlign(Align align) { }
    public void setYLabelsAlign(Align align, int scale) { }
    public void setZoomButtonsVisible(boolean visible) { }
    public void setPanEnabled(boolean enabledX, boolean enabledY) { }
    public void setZoomEnabled(boolean enabledX, boolean enabledY) { }
}
