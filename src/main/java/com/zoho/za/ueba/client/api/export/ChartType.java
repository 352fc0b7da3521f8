/*
 * Lists the chart kinds ChartGenerator can draw: one pie and two bar orientations.
 */
package com.zoho.za.ueba.client.api.export;

public enum ChartType
{
	PIE,VERTICAL_BAR,HORIZONTAL_BAR;
}
