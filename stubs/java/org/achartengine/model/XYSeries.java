// Stand-in for org.achartengine.model.XYSeries of AChartEngine, which no registry here serves: a
// titled list of points drawn against one Y scale of the renderer.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String mTitle;
    private final int mScaleNumber;
    private final List<double[]> mPoints = new ArrayList<>();

    public XYSeries(String title, int scaleNumber) {
        mTitle = title;
        mScaleNumber = scaleNumber;
    }

    public void add(double x, double y) {
        mPoints.add(new double[] {x, y});
    }

    public String getTitle() {
        return mTitle;
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    public List<double[]> getPoints() {
        return mPoints;
    }
}
