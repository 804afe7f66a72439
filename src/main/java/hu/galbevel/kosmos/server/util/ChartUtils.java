/*
 * Turns colour-keyed counts into a JFreeChart pie, paints each slice in its key's colour and
 * writes the chart as a 400 by 300 PNG. The three public methods are meant to be called in that
 * order.
 */
package hu.galbevel.kosmos.server.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * Helpers to draw charts.
 */
public class ChartUtils {

    private final static int WIDTH = 400;
    private final static int HEIGHT = 300;

    static {
        // Runs when the class loads, so AWT is headless before any chart is drawn and rendering
        // works without a display.
        System.setProperty("java.awt.headless", "true");
    }

    public static PieDataset collectionToPieDataset(List<Map.Entry<ColorCodedKey, Integer>> data) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        for (Map.Entry<ColorCodedKey, Integer> entry : data) {
            dataset.setValue(entry.getKey(), entry.getValue());
        }
        return dataset;
    }

    /**
     * Generates a pie chart whose sections are painted in the colours of their keys.
     */
    public static JFreeChart generateColorCodedPieChart(PieDataset dataset) {
        // Arguments: no title, legend shown, no tooltips, no URLs.
        JFreeChart chart = ChartFactory.createPieChart(null, dataset, true, false, false);
        PiePlot plot = (PiePlot) chart.getPlot();
        for (Object key : dataset.getKeys()) {
            // Every dataset key must be a ColorCodedKey, or this cast throws ClassCastException.
            plot.setSectionPaint((ColorCodedKey) key, ((ColorCodedKey) key).getColor());
        }
        return chart;
    }

    public static void writeChartAsPng(JFreeChart chart, OutputStream out) throws IOException {
        ChartUtilities.writeChartAsPNG(out, chart, WIDTH, HEIGHT);
    }

}
