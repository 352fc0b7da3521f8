/*
 * Holds the settings for one chart: its type (vertical bar unless changed), the dataset to plot
 * and the two axis labels, which ChartGenerator reads when drawing.
 */
package com.zoho.za.ueba.client.api.export;

import org.jfree.data.general.Dataset;

public class ChartDetails
{

	private ChartType type = ChartType.VERTICAL_BAR; 
	/**
	 * Must be a PieDataset when the type is PIE and a CategoryDataset otherwise, because
	 * ChartGenerator casts it by type.
	 */
	private Dataset dataSet = null;
	private String categoryAxisLabel = null;
	private String valueAxisLabel = null;	

	public void setChartType(ChartType type) {
		this.type = type;
	}

	public void setDataSet(Dataset dataSet) {
		this.dataSet = dataSet;
	}

	public void setCategoryAxisLabel(String label) {
		this.categoryAxisLabel = label;
	}

	public void setValueAxisLabel(String label) {
		this.valueAxisLabel = label;
	}

	public Dataset getDataset() {

		return this.dataSet;
	}

	public String getTypeAsString() {

		return this.type.name();
	}

	public ChartType getType() {
		return this.type;
	}

	public String getCategoryAxisLabel() {
		return this.categoryAxisLabel;
	}

	public String getValueAxisLabel() {
		return this.valueAxisLabel;
	}
}
