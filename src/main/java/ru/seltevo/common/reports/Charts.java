/*
 * Builds styled JFreeChart charts: XY time-series charts and pie charts. Both share a drawing
 * supplier that sets the series colors and strokes, with a default one used when the caller passes
 * null. createTimeSeriesChart makes a date-by-number plot and hands it to createChart, which sets
 * the renderer and drawing supplier, makes the backgrounds transparent, and shrinks the legend and
 * axis fonts.
 */
package ru.seltevo.common.reports;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.XYDataset;

public class Charts {

    /**
     * Alpha of zero makes every channel invisible; used for chart and plot backgrounds and
     * outlines.
     */
    protected static final Color TRANSPARENT_PAINT = new Color( 0, 0, 0, 0 );
    protected static Color[] DEFAULT_PAINT_SEQUENCE = new Color[]{
            new Color( 0xbf, 0x48, 0x00 ),
            new Color( 0x61, 0x8A, 0xB9 ),
            new Color( 0x00, 0x5c, 0xba ),
            new Color( 0xbd, 0x8e, 0x00 ),
    };

    protected static Stroke[] DEFAULT_STROKE_SEQUENCE = new Stroke[]{
            new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL),
    };

    public static DrawingSupplier getDrawingSupplier(Color[] colors, Stroke[] strokes) {
        // With no colors given, series cycle through eight built-in colors; outline paints,
        // outline strokes and shapes always use the library defaults.
        Color[] paint = colors == null ? new Color[]{
                new Color( 0x61, 0x8A, 0xB9 ),
                new Color( 0xbf, 0x48, 0x00 ),

                new Color( 0x10, 0x96, 0x18 ),
                new Color( 0xff, 0x99, 0x00 ),

                new Color( 0x99, 0x00, 0x99 ),
                new Color( 0x00, 0x99, 0xc6 ),

                new Color( 0x7f, 0x00, 0x00),
                new Color( 0xec, 0x19, 0x7a ),

        } : colors;
        // The default stroke list holds a single stroke, so every series gets the same line.
        Stroke[] stroke = strokes == null ? DEFAULT_STROKE_SEQUENCE : strokes;

        return new DefaultDrawingSupplier(
                paint,
                DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
                stroke,
                DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
                DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
    }

    public static JFreeChart createChart(XYPlot xyPlot, XYItemRenderer renderer, DrawingSupplier ds) {
        // The renderer is set before the drawing supplier, and the supplier then decides the
        // series colors and strokes.
        xyPlot.setRenderer(renderer);

        if (ds == null) {
            ds = getDrawingSupplier(null, null);
        }


        xyPlot.setDrawingSupplier(ds);

        // This constructor also builds a legend, which the lines below restyle.
        JFreeChart chart = new JFreeChart(xyPlot);
        chart.setBackgroundPaint(TRANSPARENT_PAINT);

        xyPlot.setOutlinePaint(TRANSPARENT_PAINT);
        xyPlot.setBackgroundPaint(TRANSPARENT_PAINT);

        //обрабатываем легенду
        LegendTitle lt = chart.getLegend();
        // Keeps the legend's font face and style and changes only the size to 10.
        lt.setItemFont(lt.getItemFont().deriveFont(10.0f));

        int cnt = xyPlot.getSeriesCount();
        for (int i = 0; i < cnt; ++i) {


        }
        //обрабатываем перекрестие
        xyPlot.setRangeCrosshairPaint(new Color(0, 0, 0));
        //обрабатываем значения
        xyPlot.getDomainAxis().setTickLabelFont(xyPlot.getDomainAxis().getTickLabelFont().deriveFont(9.0f));
        xyPlot.getDomainAxis().setAxisLinePaint(new Color(0, 0, 0));
        // Range tick labels take their font from the domain axis, sized 9, so both axes share the
        // same face.
        xyPlot.getRangeAxis().setTickLabelFont(xyPlot.getDomainAxis().getTickLabelFont().deriveFont(9.0f));
        xyPlot.getRangeAxis().setAxisLinePaint(new Color(0, 0, 0));
        return chart;
    }

    public static JFreeChart createTimeSeriesChart(final XYItemRenderer renderer, final XYDataset dataSet) {
        return createTimeSeriesChart(renderer, dataSet, null);
    }

    public static JFreeChart createTimeSeriesChart(XYItemRenderer renderer, XYDataset dataSet, DrawingSupplier ds) {
        final ValueAxis domain = new DateAxis();
        // Leaves 2% of the time span empty at each end of the date axis.
        domain.setLowerMargin(0.02);
        domain.setUpperMargin(0.02);
        NumberAxis range = new NumberAxis();
        // Fits the range axis to the data without forcing it to include zero.
        range.setAutoRangeIncludesZero(false);
        // No renderer is passed here; createChart sets it.
        XYPlot xyPlot = new XYPlot(
                dataSet,
                domain,
                range,
                null);
        return createChart(xyPlot, renderer, ds);
    }

    public static JFreeChart createPieChart(DefaultPieDataset dataset, DrawingSupplier ds) {
        // No title; legend and tooltips are on, URLs are off.
        JFreeChart chart = ChartFactory.createPieChart(
                null,
                dataset,
                true, //legend
                true, //tooltips
                false //urls
        );
        PiePlot plot = (PiePlot) chart.getPlot();
        plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
        plot.setNoDataMessage("Нет данных");
        // Non-circular lets the pie stretch to the plot's shape instead of staying round.
        plot.setCircular(false);
        plot.setLabelGap(0.02);

        chart.setBackgroundPaint(TRANSPARENT_PAINT);
        plot.setOutlinePaint(TRANSPARENT_PAINT);
        plot.setBackgroundPaint(TRANSPARENT_PAINT);

        if (ds == null) {
            ds = getDrawingSupplier(null, null);
        }
        plot.setDrawingSupplier(ds);

        plot.setShadowPaint(null);
        // Null and zero slices are left out of the pie.
        plot.setIgnoreNullValues(true);
        plot.setIgnoreZeroValues(true);

        //обрабатываем легенду
        LegendTitle lt = chart.getLegend();
        lt.setItemFont(lt.getItemFont().deriveFont(10.0f));

        return chart;
    }

}
