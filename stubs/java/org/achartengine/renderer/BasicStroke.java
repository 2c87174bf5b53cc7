// Stand-in for org.achartengine.renderer.BasicStroke of AChartEngine, which no registry here
// serves: how a series line is stroked.
package org.achartengine.renderer;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

public class BasicStroke {
    public static final BasicStroke SOLID = new BasicStroke(null);
    public static final BasicStroke DASHED = new BasicStroke(new DashPathEffect(new float[] {10, 10}, 0));

    private final PathEffect mEffect;

    private BasicStroke(PathEffect effect) {
        mEffect = effect;
    }

    /**
     * AChartEngine's stroke gives cap, join, miter, intervals and phase, not a PathEffect.
     */
    public PathEffect getPathEffect() {
        return mEffect;
    }
}
