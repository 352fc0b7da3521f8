/*
 * Turns a ChartDetails into a 500 by 300 RGB image. getJFreeChart picks a JFreeChart pie or bar
 * chart from the chart type, and createImage hands that chart to PreDefReportChart for styling
 * with the resource bundle, then renders it.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.awt.image.BufferedImage;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;

public class ChartGenerator 
{
	private ChartDetails detail;
	
	public ChartGenerator(ChartDetails detail)
	{
		this.detail = detail;
	}
	
	/**
	 * The chart is built first and then styled on the pie or category path, so the styling always
	 * works on the chart object that getJFreeChart produced.
	 */
	public BufferedImage createImage(ADSResourceBundle rb) throws Exception{
		JFreeChart chart = getJFreeChart();

		if(detail.getType().equals(ChartType.PIE)) {
			PreDefReportChart.createPieBasedChart(chart, rb);	
		} else {
			PreDefReportChart.createCategoryBasedChart(chart,detail.getTypeAsString(),detail.getCategoryAxisLabel(),detail.getValueAxisLabel(), rb);	
		}
		
		return chart.createBufferedImage(500, 300, BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());
	}

	private JFreeChart getJFreeChart()
	{
		JFreeChart gChart = null;
		Dataset graphDataset= detail.getDataset();
		ChartType ctype=detail.getType();
		String categoryAxisLabel = detail.getCategoryAxisLabel();
		String valueAxisLabel = detail.getValueAxisLabel();

		try
		{
			if(ctype == ChartType.PIE)
			{
				// Empty title, legend on, tooltips and URLs off.
				gChart=ChartFactory.createPieChart("",(PieDataset)graphDataset,true,false,false);
			}
			else
			{
				// Every non-pie type other than VERTICAL_BAR gets a horizontal plot, and in
				// ChartType that is only HORIZONTAL_BAR.
				PlotOrientation plotOrient = ctype==ChartType.VERTICAL_BAR?PlotOrientation.VERTICAL:PlotOrientation.HORIZONTAL;
				gChart=ChartFactory.createBarChart("",categoryAxisLabel,valueAxisLabel,(CategoryDataset)graphDataset,plotOrient,false,false,false);
			}
		}
		catch(Exception e)
		{
			// A failed cast or build is logged and gChart stays null.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return gChart;
	}
}
