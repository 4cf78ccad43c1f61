/*
 * Fills a compiled report from in-memory rows and checks the printed text and image count, then
 * builds a chart and checks the customizers' effect. RowDataSource hands the report one String[]
 * per record and maps each report field to a column by name. newStringField converts that text to
 * the field's declared type. The second test folds unordered date points into a SeriesCollection,
 * copies them into a JFreeChart time series dataset, and applies the Step and Bold customizers
 * before rendering.
 */
package ru.seltevo.common.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

public class ReportsTest {

    /**
     * Walks a list of rows, one String[] per record; the base class takes the rows and asks
     * newField for an accessor for each report field.
     */
    static class RowDataSource extends AbstractJRDataSource.AbstractCollectionJRDataSource<String[]> {
        /**
         * Column positions in every row: index 0 is title, 1 is amount, 2 is day.
         */
        private static final List<String> NAMES = Arrays.asList("title", "amount", "day");

        RowDataSource(List<String[]> rows) {
            super(rows);
        }

        @Override
        protected JRDataSourceField<String[], Object> newField(JRField field) {
            // The index is found once, when the field is created, not per row. A field name
            // outside NAMES gives -1, and row[-1] would throw ArrayIndexOutOfBoundsException on
            // the first row.
            final int index = NAMES.indexOf(field.getName());
            // The plain text accessor is wrapped by newStringField, which turns the text into the
            // field's type; the assertions below show what the test expects for a numeric and an
            // unparsable amount.
            return newStringField(new JRDataSourceField<String[], String>() {
                public String getValue(String[] row) {
                    return row[index];
                }
            }, field);
        }
    }

    @Test
    public void dataSourceFeedsAReportWithACustomizedChart() throws Exception {
        JasperReport report = JasperCompileManager.compileReport(getClass().getResourceAsStream("amounts.jrxml"));
        // The second row has a non-numeric amount, to reach the conversion fallback.
        List<String[]> rows = Arrays.asList(new String[] { "a", "1.25", "2024-05-01" }, new String[] { "b", "x", "2024-05-02" });
        // The parameter map is empty, so every value comes from the data source.
        JasperPrint print = JasperFillManager.fillReport(report, new HashMap<String, Object>(), new RowDataSource(rows));
        List<String> texts = new ArrayList<>();
        int images = 0;
        // Only page one is inspected, so both rows must fit on it. Texts are collected in element
        // order, and image elements are counted; one is expected.
        for (JRPrintElement element : print.getPages().get(0).getElements()) {
            if (element instanceof JRPrintText) {
                texts.add(((JRPrintText) element).getFullText());
            } else if (element instanceof JRPrintImage) {
                images++;
            }
        }
        // a Double field gets a Double (1.25, not 1.25f); unparsable text gives 0.0
        assertEquals(Arrays.asList("a 1.25 01.05.2024", "b 0.0 02.05.2024"), texts);
        assertEquals(1, images);
    }

    @Test
    public void seriesKeepKeyOrderAndMergeEqualKeys() {
        // Keys are ordered by Date.compareTo, and Double::sum decides what happens when a value
        // arrives for a key that is already present.
        SeriesCollection<Date, Double> collection = new SeriesCollection<>(Date::compareTo, Double::sum);
        Series<Date, Double> series = collection.newSeries("amount", null);
        // Three consecutive whole days in epoch milliseconds (86400000 ms per day), so each one
        // falls into its own Day period.
        Date d1 = new Date(86400000L * 19844), d2 = new Date(86400000L * 19845), d3 = new Date(86400000L * 19846);
        // Added out of order and with d2 twice: sorting must put d1 first, and merging must give
        // d2 2.0 + 0.5 = 2.5.
        series.add(d2, 2.0);
        series.add(d3, 3.0);
        series.add(d1, 1.0);
        series.add(d2, 0.5);
        assertEquals(1, collection.getSeries().size());

        TimeSeriesCollection dataset = new TimeSeriesCollection();
        for (Series<Date, Double> s : collection.getSeries()) {
            TimeSeries timeSeries = new TimeSeries(s.getTitle());
            for (SeriesDataItem<Date, Double> item : s.getItems()) {
                // Each key reaches the TimeSeries only once, which matters because TimeSeries.add
                // rejects a second observation for the same period.
                timeSeries.add(new Day(item.key), item.value);
            }
            dataset.addSeries(timeSeries);
        }
        // Traced: index 0 is d1 with 1.0, index 1 is d2 with the merged 2.5, and index 2 is d3
        // with 3.0.
        assertEquals(Arrays.asList(1.0, 2.5, 3.0), Arrays.asList(dataset.getYValue(0, 0), dataset.getYValue(0, 1), dataset.getYValue(0, 2)));

        // Starts from a line renderer with lines on and shapes off, so replacing it with a step
        // renderer shows in the instanceof check.
        JFreeChart chart = Charts.createTimeSeriesChart(new XYLineAndShapeRenderer(true, false), dataset);
        // Bold runs after Step, and the stroke check reads series 0 of whatever renderer is left
        // at the end.
        new ChartCustomizer.Step().customize(chart);
        new ChartCustomizer.Bold().customize(chart);
        assertTrue(chart.getXYPlot().getRenderer() instanceof XYStepRenderer);
        assertEquals(2f, ((BasicStroke) chart.getXYPlot().getRenderer().getSeriesStroke(0)).getLineWidth(), 0);
        // Rendering a 300x200 image shows that the customized chart can actually be drawn.
        assertEquals(300, chart.createBufferedImage(300, 200).getWidth());
    }
}
