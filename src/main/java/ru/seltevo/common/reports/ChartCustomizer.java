/*
 * Post-processes JFreeChart charts that JasperReports builds. Each public nested class is a
 * JasperReports chart customizer whose JRChart-based hook forwards to the one-argument customize.
 * Most swap the XY plot's renderer for another kind, carrying over the old renderer's tooltip and
 * URL generators; Bold widens the lines of every series.
 */
package ru.seltevo.common.reports;

import java.awt.BasicStroke;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;

public abstract class ChartCustomizer {

    public abstract void customize(JFreeChart chart);

    /**
     * Adapts the JasperReports hook to the one-argument customize, ignoring the JRChart argument.
     */
    private static abstract class JRChartCustomizerBase extends ChartCustomizer implements JRChartCustomizer {
        public void customize(JFreeChart chart, JRChart jfChart) {
            customize(chart);
        }
    }

    public static class Bar extends JRChartCustomizerBase {
        public void customize(JFreeChart chart) {
            XYBarRenderer barRenderer = new XYBarRenderer();
            // The old renderer's tooltip and URL generators are copied before setRenderer replaces
            // it; the new renderer would otherwise start without them.
            barRenderer.setBaseToolTipGenerator(chart.getXYPlot().getRenderer().getBaseToolTipGenerator());
            barRenderer.setURLGenerator(chart.getXYPlot().getRenderer().getURLGenerator());
            chart.getXYPlot().setRenderer(barRenderer);
        }
    }

    public static class Bold extends JRChartCustomizerBase {
        public void customize(JFreeChart chart) {
            XYItemRenderer renderer = chart.getXYPlot().getRenderer();
            int cnt = chart.getXYPlot().getSeriesCount();
            // Gives each series currently on the plot a stroke 2 units wide; series added later
            // keep the renderer's default stroke.
            for (int i = 0; i < cnt; ++i) {
                renderer.setSeriesStroke(i, new BasicStroke(2f));
            }
        }
    }

    public static class Step extends JRChartCustomizerBase {
        public void customize(JFreeChart chart) {
            XYStepRenderer step = new XYStepRenderer();
            step.setBaseToolTipGenerator(chart.getXYPlot().getRenderer().getBaseToolTipGenerator());
            step.setURLGenerator(chart.getXYPlot().getRenderer().getURLGenerator());
            chart.getXYPlot().setRenderer(step);
        }
    }

    public static class Area extends JRChartCustomizerBase {
        public void customize(JFreeChart chart) {
            // Uses the filled-area style of XYAreaRenderer.
            XYAreaRenderer r = new XYAreaRenderer(XYAreaRenderer.AREA);
            r.setBaseToolTipGenerator(chart.getXYPlot().getRenderer().getBaseToolTipGenerator());
            r.setURLGenerator(chart.getXYPlot().getRenderer().getURLGenerator());
            chart.getXYPlot().setRenderer(r);
        }
    }

    public static class Area2 extends JRChartCustomizerBase {
        public void customize(JFreeChart chart) {
            XYAreaRenderer2 r = new XYAreaRenderer2();
            r.setBaseToolTipGenerator(chart.getXYPlot().getRenderer().getBaseToolTipGenerator());
            r.setURLGenerator(chart.getXYPlot().getRenderer().getURLGenerator());
            chart.getXYPlot().setRenderer(r);
        }
    }
}
