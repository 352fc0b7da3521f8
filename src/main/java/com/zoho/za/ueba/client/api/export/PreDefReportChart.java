package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Styles the charts of the predefined report exports (ChartGenerator builds them, this class sets
 * colours, fonts, labels and axes) and builds the pie data set from the rows of a chart report.
 */
public class PreDefReportChart
{
	/**
	 * Ten colours, used in turn; the eleventh section or series reuses the first.
	 */
	private static final Color[] COLORS = {
		new Color(0x4A, 0x90, 0xD9), new Color(0xF5, 0xA6, 0x23), new Color(0x7E, 0xD3, 0x21),
		new Color(0xD0, 0x02, 0x1B), new Color(0x9B, 0x59, 0xB6), new Color(0x50, 0xE3, 0xC2),
		new Color(0xF8, 0xE7, 0x1C), new Color(0x8B, 0x57, 0x2A), new Color(0xBD, 0x10, 0xE0),
		new Color(0x41, 0x75, 0x05)
	};

	private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 10);

	private static final Font AXIS_FONT = new Font("SansSerif", Font.BOLD, 11);

	private static final Color GRID_COLOR = new Color(0xDD, 0xDD, 0xDD);

	private PreDefReportChart()
	{
	}

	/**
	 * Pie data set from rows of [label, count]. Rows with the same label, as when several date
	 * ranges were fetched into one data source, are added up into one section.
	 */
	public static Dataset generatepieDataSet(List<?> list)
	{
		DefaultPieDataset dataset = new DefaultPieDataset();
		if (list == null)
		{
			return dataset;
		}
		for (Object rowObj : list)
		{
			// Entries that are not lists, or have fewer than two values, are skipped.
			if (!(rowObj instanceof List) || ((List<?>) rowObj).size() < 2)
			{
				continue;
			}
			List<?> row = (List<?>) rowObj;
			String label = String.valueOf(row.get(0));
			Object countObj = row.get(1);
			// A count given as text is parsed. A count that is not a number makes parseDouble
			// throw, and no data set is returned.
			double count = (countObj instanceof Number) ? ((Number) countObj).doubleValue() : Double.parseDouble(String.valueOf(countObj));
			// ["Logon", 3] and ["Logon", 2] give one section, Logon = 5. The getIndex check comes
			// first because DefaultPieDataset.getValue throws for a key it does not hold.
			if (dataset.getIndex(label) >= 0 && dataset.getValue(label) != null)
			{
				count += dataset.getValue(label).doubleValue();
			}
			// Labels keep their first-seen order, which sets the section order and so each
			// section's colour.
			dataset.setValue(label, count);
		}
		return dataset;
	}

	/**
	 * White background, one colour per section, labels "name (percent)" and the legend below.
	 */
	public static void createPieBasedChart(JFreeChart chart, ADSResourceBundle rb)
	{
		if (chart == null)
		{
			return;
		}
		chart.setBackgroundPaint(Color.WHITE);
		chart.setAntiAlias(true);
		styleLegend(chart);

		// The chart must have a PiePlot; any other plot makes this cast throw.
		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setOutlineVisible(false);
		plot.setShadowPaint(null);
		plot.setCircular(true);
		// Zero sections are left out, so they get neither slice nor label.
		plot.setIgnoreZeroValues(true);
		plot.setLabelFont(LABEL_FONT);
		plot.setLabelBackgroundPaint(Color.WHITE);
		plot.setLabelOutlinePaint(null);
		plot.setLabelShadowPaint(null);
		// Key and percentage: a section of 5 out of 8 reads "Logon (62%)" or similar, depending on
		// the percent format.
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));
		plot.setNoDataMessage(getText(rb, "pdf_NoData"));

		PieDataset dataset = plot.getDataset();
		if (dataset != null)
		{
			// Colours are tied to the keys present now; sections added later keep the plot's
			// default colour.
			for (int i = 0; i < dataset.getItemCount(); i++)
			{
				plot.setSectionPaint(dataset.getKey(i), COLORS[i % COLORS.length]);
				plot.setSectionOutlinePaint(dataset.getKey(i), Color.WHITE);
			}
		}
	}

	/**
	 * Bar chart styling: flat bars, light range grid lines, whole-number value axis (the values are
	 * counts) and the axis labels, translated when they are bundle keys. A vertical chart slants its
	 * category labels so long names do not overlap.
	 */
	public static void createCategoryBasedChart(JFreeChart chart, String type, String categoryAxisLabel, String valueAxisLabel, ADSResourceBundle rb)
	{
		if (chart == null)
		{
			return;
		}
		chart.setBackgroundPaint(Color.WHITE);
		chart.setAntiAlias(true);
		styleLegend(chart);

		// The chart must have a CategoryPlot, a NumberAxis and a BarRenderer, or these casts
		// throw.
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setOutlineVisible(false);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(GRID_COLOR);
		plot.setRangeGridlineStroke(new BasicStroke(0.5f));
		plot.setNoDataMessage(getText(rb, "pdf_NoData"));

		CategoryAxis categoryAxis = plot.getDomainAxis();
		categoryAxis.setLabel(getText(rb, categoryAxisLabel));
		categoryAxis.setLabelFont(AXIS_FONT);
		categoryAxis.setTickLabelFont(LABEL_FONT);
		// Long category names wrap onto at most two lines.
		categoryAxis.setMaximumCategoryLabelLines(2);
		if (ChartType.VERTICAL_BAR.name().equalsIgnoreCase(type))
		{
			// Only VERTICAL_BAR slants the labels; any other type, or null, keeps them level.
			categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		}

		NumberAxis valueAxis = (NumberAxis) plot.getRangeAxis();
		valueAxis.setLabel(getText(rb, valueAxisLabel));
		valueAxis.setLabelFont(AXIS_FONT);
		valueAxis.setTickLabelFont(LABEL_FONT);
		// Integer tick units, so a count axis steps 0, 1, 2 and not 0.5.
		valueAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		renderer.setBarPainter(new StandardBarPainter());
		renderer.setShadowVisible(false);
		renderer.setDrawBarOutline(false);
		// Bar width is capped at 8% of the axis, so a single bar does not fill the plot.
		renderer.setMaximumBarWidth(0.08);
		renderer.setItemMargin(0.05);
		// Colours go by series (data set row); with no data set none are set.
		int seriesCount = plot.getDataset() == null ? 0 : plot.getDataset().getRowCount();
		for (int i = 0; i < seriesCount; i++)
		{
			renderer.setSeriesPaint(i, COLORS[i % COLORS.length]);
		}
	}

	private static void styleLegend(JFreeChart chart)
	{
		LegendTitle legend = chart.getLegend();
		if (legend != null)
		{
			legend.setPosition(RectangleEdge.BOTTOM);
			legend.setItemFont(LABEL_FONT);
			legend.setFrame(BlockBorder.NONE);
		}
	}

	/**
	 * The bundle text of the key, or the string itself when it is not a key (labels may come
	 * already translated or as field names).
	 */
	private static String getText(ADSResourceBundle rb, String key)
	{
		if (key == null)
		{
			return null;
		}
		// An empty key is returned as is, without a bundle lookup.
		if (rb != null && !key.isEmpty() && rb.containsKey(key))
		{
			return rb.getString(key);
		}
		return key;
	}
}
