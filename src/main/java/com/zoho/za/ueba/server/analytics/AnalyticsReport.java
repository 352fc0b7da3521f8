/*
 * Bundles one query mapping with its analytics configuration and field map, and at construction
 * resolves the product and sub category that the mapping's ids point to.
 */
package com.zoho.za.ueba.server.analytics;

import com.zoho.za.ueba.common.constants.Product;
import com.zoho.za.ueba.common.util.ProductsManager;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;

import java.util.Map;

public class AnalyticsReport 
{
	public final QueryMapping queryMappingReport;
	public final Product product;
	public final Map<String,Object> analyticsConf;
	public final SubCategory subCatObject;
	public final Map<String, String> fields;
	/**
	 * Any exception from the product or sub category lookup propagates, so no partly built report
	 * is returned; the given references are stored as they are.
	 */
	public AnalyticsReport(QueryMapping queryMapping, Map<String, Object> analyticsConf, Map<String, String> fields) throws Exception 
	{
		this.queryMappingReport = queryMapping;
		this.product = ProductsManager.getProduct(queryMappingReport.getProductId());
		this.analyticsConf = analyticsConf;
		this.fields = fields;
		this.subCatObject = CollectionManager.getInstance().getSubcategory(queryMappingReport.getSubCategoryId());
	}
}
