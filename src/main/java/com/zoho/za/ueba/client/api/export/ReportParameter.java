/*
 * A parameter map that is also a JasperReports data source over the sub report components added to
 * it, yielding one record per component. next moves a cursor through the components in the order
 * they were added, and getFieldValue answers fields for the current component.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

public class ReportParameter<K,V> extends HashMap<K, V> implements JRDataSource
{

	private ReportComponent component = null;
	private ArrayList<ReportComponent> components = new ArrayList<ReportComponent>(4);
	
	/**
	 * Index of the next component to return; after a successful next() it equals the 1-based
	 * position of the current component.
	 */
	private int processingIndex = 0;
	
	public void addSubReport(ReportComponent component)
	{
		this.components.add( component);
	}
	
	private ReportComponent getNextSubReport()
	{
		ReportComponent component = null;
		if( processingIndex < components.size())
		{
			component = components.get(processingIndex);
			processingIndex++;
		}
		return component;
	}
	
	@Override
	public boolean next() 
	{
		ReportComponent nextComponent = getNextSubReport();
		if( nextComponent == null)
		{
			return false;
		}
		else
		{
			component = nextComponent;
			return true;
		}
	}

	@Override
	public Object getFieldValue(JRField jrField)
	{
		try
		{
			// SUB_JRXML, SUB_PARAM and SUB_DATA read the current component, so they only make
			// sense after next() has returned true. Unknown field names, and getters that throw,
			// give null.
			switch(jrField.getName())
			{
				case "SUB_JRXML":
					return component.getJasperFile();
		
				case "SUB_PARAM":
					return component.getReportParam();
		
				case "SUB_DATA":
					return component.getDataSource();
		
				case "REPORT":
					// REPORT is the 1-based record number as text, e.g. "2" while the second
					// component is current.
					return String.valueOf(processingIndex);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * @return the components
	 */
	public List<ReportComponent> getComponents() {
		return components;
	}
}
