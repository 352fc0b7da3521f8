package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesConstants;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;

import org.json.JSONObject;

public class ExportReportUtil 
{
	
	/**
	 * This method is used for get the <ReportExportHandler>from <ExportDetails> (All the required details of the report)<br>
	 * after processing these ReportExportHandler's details(create new ReportExportHandler or attach only empty reports etc.),<br>
	 * we create this <ReportExportHandler> to <List><List>ReportExportHandler's>
	 * 
	 * @param exportDetails
	 * @return all the <ReportExportHandler> which satisfies the condition of the report format
	 */
	public static List<List<ReportExportHandler>> getReportExportHandlersList(ExportDetails exportDetails) 
	{
		ExportReportDetails exportReportDetails=new ExportReportDetails();
		
		List<ReportExportHandler> list = exportDetails.getReports();
		List<ReportExportHandler> subReportHandlerList = new ArrayList<>();  // this for when empty report count not reached and record count also not exceeded
						
		List<ReportExportHandler> emptyReportsHandler = new ArrayList<>();	 // store empty reports here when empty files are not attached
		
		ExportFormat exportFormat = ExportFormat.getExportFormatConfiguration(exportDetails.getReportFormat().toUpperCase());
		 
		int fileFormatEmptyFilesLimit = exportFormat.getEmptyReportsLimit();		// empty report limit of the file format
		int maxLimit = exportFormat.getRowLimit();									// row limit of the file format, checked against
																					// the record count
				
		int emptyReportsCount = 0;
				
		for (ReportExportHandler reH : list) 
		{
			List<ReportComponent> components = reH.getReportComponents();
			
			ReportDataSource tableReportDataSource = null;
			ReportDataSource chartReportDataSource = null;

			for (ReportComponent comp : components) 
			{
				// If a report has more than one component of a kind, only the last one's data
				// source is kept.
				if (comp instanceof UEBAChartComponent) 
				{
					chartReportDataSource = comp.getDataSource();
				} 
				else if (comp instanceof UEBATableReportComponent) 
				{
					UEBATableReportComponent tableReportComponent = (UEBATableReportComponent) comp ;
					tableReportDataSource = tableReportComponent.getDataSource(true);
				}
			}
					
			// this is when these two dataSources contain data
			if ( (chartReportDataSource != null && !chartReportDataSource.getDataList().isEmpty()) 
				|| (tableReportDataSource != null && !tableReportDataSource.getDataList().isEmpty()) ) 
			{
				// here returning the same subReportHandlerList OR a new List
				List<ReportExportHandler> newSubReportHandlersList = checkIfReportExportHandlerCreationNeeded(subReportHandlerList, exportDetails,
						reH, chartReportDataSource, tableReportDataSource, maxLimit, exportReportDetails);
				
				// a new list was started, so the empty report count starts again
				if( !newSubReportHandlersList.equals(subReportHandlerList) && !exportDetails.getIsDontAttachEmptyFiles()) 
				{
					emptyReportsCount = 0;
				}
				
				subReportHandlerList = newSubReportHandlersList;
			} 
			else // reports with Empty data
			{
				if(!exportDetails.getIsDontAttachEmptyFiles())
				{
					// Once the open list has taken the format's limit of empty reports, it is
					// closed and the record count is reset, so empty reports are spread over lists
					// holding at most that many.
					if (emptyReportsCount < fileFormatEmptyFilesLimit) 
					{
						emptyReportsCount++;
					} 
					else 
					{
						exportReportDetails.getReportExportHandlersList().add(subReportHandlerList);
						
						exportReportDetails.setRecordCount(0);
						subReportHandlerList = new ArrayList<>();
						emptyReportsCount = 0;
					}
					subReportHandlerList.add(reH);
				}
				else 
				{
					// When empty files are not attached, the empty reports are kept apart and
					// added as the last list, after all data lists.
					emptyReportsHandler.add(reH);
				}
			}
		}
				
		// The last open list is never closed inside the loop, so it is added here unless nothing
		// was put in it.
		if (!subReportHandlerList.isEmpty()) 
		{
			exportReportDetails.getReportExportHandlersList().add(subReportHandlerList);
		}
		
		if (!emptyReportsHandler.isEmpty()) 
		{
			exportReportDetails.getReportExportHandlersList().add(emptyReportsHandler);
		}
		
		return exportReportDetails.getReportExportHandlersList();
	}



	/**
	 * Check if we need to create new <List>ReportExportHandler OR just need to add ReportExportHandler to the same<List>.
	 * 
	 * @param subReportHandlerList
	 * @param exportDetails
	 * @param	reportExportHandler
	 * @param	chartReportDataSource
	 * @param	tableReportDataSource
	 * @param	maxLimit
	 * @param  exportReportDetails
	 * @return	list of <ReportExportHandler> or New List if we need to complete current List<ReportExportHandler>
	 */
	
	public static List<ReportExportHandler> checkIfReportExportHandlerCreationNeeded(List<ReportExportHandler> subReportHandlerList, ExportDetails exportDetails,
											ReportExportHandler reportExportHandler, ReportDataSource chartReportDataSource, ReportDataSource tableReportDataSource
											,int maxLimit, ExportReportDetails exportReportDetails) 
	{
		
		List<List<Object>> chartComponentRows = chartReportDataSource != null ? chartReportDataSource.getDataList() : new ArrayList<List<Object>>();
		// The table rows are copied because the split steps clear rows from this list; the chart
		// rows are shared with every part unchanged.
		List<List<Object>> tableComponentRows = new ArrayList<>(tableReportDataSource != null ? tableReportDataSource.getDataList() : new ArrayList<List<Object>>());
		
		// add this report's table rows to the record count
		exportReportDetails.setRecordCount(exportReportDetails.getRecordCount() + tableComponentRows.size());
		
		// A report that fits joins the open list; at exactly maxLimit the list is closed at once
		// so the next report starts a new one.
		if(exportReportDetails.getRecordCount() <= maxLimit )
		{
			subReportHandlerList.add(reportExportHandler);
			
			// Both branches return a new list once one has been closed, and the caller detects
			// that by comparing against the list it passed.
			if(exportReportDetails.getRecordCount() == maxLimit )
			{
				subReportHandlerList = reInitializeReportList(subReportHandlerList, tableComponentRows,maxLimit,exportReportDetails);
			}
		}
		else 
		{
			subReportHandlerList = splitReport(exportDetails, reportExportHandler, chartComponentRows, tableComponentRows,
					subReportHandlerList, maxLimit, exportReportDetails);
		}
		
		return subReportHandlerList;
	}
	
	
	
	
	/**
	 * when (prev record count + present record count) > maxLimit then report had split 
	 * 
	 * @param exportDetails
	 * @param reportExportHandler
	 * @param chartComponentRows
	 * @param tableComponentRows  
	 * @param subReportHandlerList
	 * @param maxLimit 
	 * @param exportReportDetails
	 * @return
	 */
	public static List<ReportExportHandler> splitReport(ExportDetails exportDetails, ReportExportHandler reportExportHandler, List<List<Object>> chartComponentRows,
						List<List<Object>> tableComponentRows, List<ReportExportHandler> subReportHandlerList, int maxLimit , ExportReportDetails exportReportDetails)
	{
		// The earlier reports in this list already hold the count minus this report's rows, so
		// this is the room left before maxLimit, e.g. maxLimit 100, count 130 with 50 new rows
		// gives 100 - 80 = 20.
		int remainingRecords = maxLimit - ((int)exportReportDetails.getRecordCount() - tableComponentRows.size());
		
		int reportPart = 1; 
		createReport(exportDetails, reportExportHandler, chartComponentRows, tableComponentRows, subReportHandlerList, remainingRecords, reportPart);
		subReportHandlerList = reInitializeReportList(subReportHandlerList, tableComponentRows,maxLimit, exportReportDetails);
		
		// when RecordCount reached maxLimit then split report from first row
		while(exportReportDetails.getRecordCount() >= maxLimit)
		{
			reportPart++;
			createReport(exportDetails, reportExportHandler, chartComponentRows, tableComponentRows, subReportHandlerList, maxLimit, reportPart);
			subReportHandlerList = reInitializeReportList(subReportHandlerList, tableComponentRows, maxLimit, exportReportDetails);

		}		
		// after spliting remaining data add to last report part
		if(exportReportDetails.getRecordCount() > 0 )
		{
			reportPart++;
			createReport(exportDetails, reportExportHandler, chartComponentRows, tableComponentRows, subReportHandlerList, maxLimit, reportPart);

		}
		
		return subReportHandlerList;

	}

	
	/**
	 * this method for create SubReports
	 * @param exportDetails
	 * @param reportExportHandler
	 * @param chartComponentRows
	 * @param tableComponentRows
	 * @param subReportHandlerList
	 * @param maxLimit 
	 * @param reportPart
	 */
	
	private static void createReport(ExportDetails exportDetails, ReportExportHandler reportExportHandler, List<List<Object>> chartComponentRows, List<List<Object>> tableComponentRows, List<ReportExportHandler> subReportHandlerList, int maxLimit, int reportPart)
	{
		
		// copy at most maxLimit rows from the start of tableComponentRows, then remove them from it
		List<List<Object>> tableRows = new ArrayList<>(tableComponentRows.subList(0, Math.min(tableComponentRows.size(), maxLimit)));
		
		subReportHandlerList.add(createReportExportHandler(exportDetails, reportExportHandler, chartComponentRows, tableRows, reportPart));
					
		// Removing the copied rows from the shared list is what moves the split forward; without
		// it every part would repeat the same first rows and the loop in splitReport would not
		// end.
		tableComponentRows.subList(0, Math.min(tableComponentRows.size(), maxLimit)).clear();
	}



	/**
	 * sets the record count to 0 when it equals maxLimit, otherwise to the remaining table rows,<br>
	 * stores the current List<ReportExportHandler> and returns a new one
	 * 
	 * @param subReportHandlerList
	 * @param tableComponentRows
	 * @param maxLimit
	 * @param exportReportDetails
	 * @return new List<ReportExportHandler>
	 */
	
	public static List<ReportExportHandler> reInitializeReportList(List<ReportExportHandler> subReportHandlerList,List<List<Object>> tableComponentRows,  int maxLimit, ExportReportDetails exportReportDetails) 
	{
		
		// After a split, tableComponentRows holds only the rows not yet placed, so the count
		// carries over as the next list's starting size; an exact hit on maxLimit starts the next
		// list at zero.
		exportReportDetails.setRecordCount(exportReportDetails.getRecordCount() == maxLimit ? 0 : tableComponentRows.size());
			
		exportReportDetails.getReportExportHandlersList().add(subReportHandlerList);
		
		return new ArrayList<ReportExportHandler>();
	}
	
	
	/**
	 * Creates new ReportExportHandler for one part of a table component whose records exceed the row limit
	 * 
	 * @param exportDetails
	 * @param reportExportHandler
	 * @param chartRows
	 * @param tableRows
	 * @param documentPartition
	 * @return ReportExportHandler
	 */
	public static ReportExportHandler createReportExportHandler(ExportDetails exportDetails, ReportExportHandler reportExportHandler, List<List<Object>> chartRows, List<List<Object>> tableRows,
			long documentPartition) {

		boolean isSplitReportAdded = false;
		
		// The first component is cast to UEBAChartComponent, so a split report must have its chart
		// component first.
		JSONObject inputJSONRequest = ((UEBAChartComponent) reportExportHandler.getReportComponents().get(0)).getRequestParams();
		JSONObject reportInputParams = inputJSONRequest.getJSONObject("inputParams");
		JSONObject tabInputParams = inputJSONRequest.getJSONObject("tabInputParams");
		
		ReportExportHandler exportHandler = new ReportExportHandler(exportDetails.getUserID(), exportDetails.getscheduleID(), inputJSONRequest.getString("exportType"), null,
				exportDetails.getResourceBundle());
		
		SubReportHandler srh = new SubReportHandler(reportInputParams.getLong("reportId"), tabInputParams.getLong("cvId"), exportDetails.getUserID(),inputJSONRequest, false ,exportDetails.getRoleName());
		// The request holds dates in seconds; they are multiplied by 1000 to give milliseconds.
		srh.setDuration(reportInputParams.getLong("startDate") * 1000, reportInputParams.getLong("endDate") * 1000);
		
		//For Summary report
		if (documentPartition == 1 && srh.getComponentType() == 1) {
			SubReportHandler summarySRH = new SubReportHandler(reportInputParams.getLong("reportId"), tabInputParams.getLong("cvId"), exportDetails.getUserID(),inputJSONRequest,true ,exportDetails.getRoleName());
			summarySRH.setDuration(reportInputParams.getLong("startDate") * 1000, reportInputParams.getLong("endDate") * 1000);

			ReportComponent temp_Component = summarySRH.getReportComponent();
			temp_Component.appendDataSource(chartRows);
			temp_Component.setDataSourceFetchStatus(true);
			
			summarySRH.getSqp().setFileType(inputJSONRequest.getString("exportType"));
			temp_Component.setComponentData(summarySRH.getSqp());
			
			exportHandler.addSubReport(temp_Component);
			
		}
		
		exportHandler.setReportFormat(inputJSONRequest.getString("exportType"));
		exportHandler.setStoragePath(exportDetails.getStoragePath());
		// Each part is named after the report with its part number, e.g. "(Part-2)".
		exportHandler.setReportName(srh.getReportName() + " (Part-" + documentPartition + ")");
		exportHandler.setReportsTimeRange(srh.getReportTimeRange());
		exportHandler.setCategoryName(srh.getCategoryName());
		exportHandler.setUserHostLabel(srh.getUserHostLabel());
		exportHandler.setTime((String) reportExportHandler.getReportParameter().get("startDate"),(String) reportExportHandler.getReportParameter().get("endDate"));
		exportHandler.setGeneratedTime(exportDetails.getLocale());
		
		if (!isSplitReportAdded) {
			SubReportHandler subReportHandler = srh;
			ReportComponent temp_Component = subReportHandler.getReportComponent(subReportHandler.getComponentType());
			temp_Component.appendDataSource(tableRows);
			temp_Component.setDataSourceFetchStatus(true);
			
			subReportHandler.getSqp().setFileType(inputJSONRequest.getString("exportType"));
			temp_Component.setComponentData(subReportHandler.getSqp());
			
			exportHandler.addSubReport(temp_Component);
		}
						
		return exportHandler;
	}
	
	/**
	 * This method used to generated the Files for all the <reports> after processing these details<br>
	 * param exportDetails contains all the required details<br>
	 * param reportExportHandlersList is used for exporting each report
	 * 
	 * @param exportDetails
	 * @param reportExportHandlersList
	 * @return Map<String,List<String>> map of exported dataFiles and no dataFiles
	 */	
	
	public static Map<String, List<String>> getExportedReports(ExportDetails exportDetails,List<List<ReportExportHandler>> reportExportHandlersList) throws IOException 
	{
		String singleFileName=null;
		List<JasperPrint> jasperPrints = new ArrayList<JasperPrint>();
		List<InputStream> streams = new ArrayList<InputStream>();
		List<JRAbstractLRUVirtualizer> virtualizers = new ArrayList<JRAbstractLRUVirtualizer>();
		
		List<String> dataFiles = new ArrayList<String>();
		List<String> noDataFiles = new ArrayList<String>();
		
		
		int partitionNumber=1;
		for(List<ReportExportHandler> reportList:reportExportHandlersList)
		{
			boolean hasNonEmptyFiles=false;
			for(int index=0;index<reportList.size();index++)
			{
				ReportExportHandler reH=reportList.get(index);
	
				if(exportDetails.getFileNotifyOptions().compareTo(NotificationTemplatesConstants.NOTIFY_ALL_REPORTS_OPTION)==0) 
				{
					// In the all-reports mode the reports of one inner list are passed the shared
					// print, stream and virtualizer lists, and the last flag marks the report that
					// writes the single file for that list.
					reH.startExportAll(jasperPrints, streams, virtualizers,index==reportList.size()-1,exportDetails.getScheduleName(),partitionNumber,reportExportHandlersList.size()==1);	
					hasNonEmptyFiles = hasNonEmptyFiles || !reH.isEmptyReport();
					
					// The file goes under data files if any report in the list had data, otherwise
					// under no-data files; the shared lists are then replaced so the next list's
					// file starts empty.
					if(index==reportList.size()-1)
					{
						singleFileName = reH.getFileLocation();
						
						if(hasNonEmptyFiles)
						{
							dataFiles.add(singleFileName);
						}
						else 
						{
							noDataFiles.add(singleFileName);
						}
						LogWriter.GENERAL.info("Exported report " + reH.getReportName() + " to " + singleFileName);
		    	
						jasperPrints = new ArrayList<JasperPrint>();
						streams = new ArrayList<InputStream>();
						virtualizers = new ArrayList<JRAbstractLRUVirtualizer>();
	    			
						partitionNumber++;
					}
				}
				else
				{
					reH.startExport();
					String fileName = reH.getFileLocation();
					
					if(!reH.isEmptyReport()) 
					{
						dataFiles.add(fileName);
					} 
					else 
					{
						noDataFiles.add(fileName);
					}
					
					LogWriter.GENERAL.info("Exported report " + reH.getReportName() + " to " + fileName);
				}
			}
		}
			
		Map<String, List<String>> exportedReports = new HashMap<String, List<String>>();
		
		exportedReports.put("DATA_FILES",dataFiles);
		exportedReports.put("NO_DATA_FILES",noDataFiles);
		
		return exportedReports;
	}		
				

	
	
	/**
	 * exports all reports of exportDetails
	 * @param exportDetails
	 */
	
	public static void exportReports(ExportDetails exportDetails) 
	{
		try 
		{
			
			List<ReportExportHandler> reportExportHandlerList = exportDetails.getReports();
			
			for(ReportExportHandler reportExportHandler :reportExportHandlerList) 
			{
				List<ReportComponent> components = reportExportHandler.getReportComponents();
				for (ReportComponent comp : components) 
				{
					// The return value is ignored; the call is made only to load each component's
					// data before export.
					comp.getDataSource();
				}
				
				reportExportHandler.startExport();
				String fileName = reportExportHandler.getFileLocation();
				
				LogWriter.GENERAL.info("Exported report " + reportExportHandler.getReportName() + " to " + fileName);
			}
		} 
		catch (IOException exception)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
		}
	}

}
