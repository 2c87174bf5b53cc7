// Stand-in for org.achartengine.renderer.XYSeriesRenderer of AChartEngine, which no registry here
// serves: the colour and stroke of one series.
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private BasicStroke mStroke = BasicStroke.SOLID;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setStroke(BasicStroke stroke) {
        mStroke = stroke;
    }

    public BasicStroke getStroke() {
        return mStroke;
    }
}
