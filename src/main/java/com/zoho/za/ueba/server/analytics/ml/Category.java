package com.zoho.za.ueba.server.analytics.ml;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the model catalogue (a row of CategoryTable), its module and its subcategory
 * groups. The name is a resource-bundle key.
 */
public class Category {
	private Integer categoryId;
	private String categoryName;
	private Boolean reportVisible;
	private Integer priority;
	private Module module;
	/**
	 * Starts as an empty list and stays non-null unless a setter is given null.
	 */
	private List<SubcategoryGroup> subcategoryGroups = new ArrayList<>();

	/**
	 * reportVisible, priority and module stay null until their setters run, so null means "not
	 * set".
	 */
	public Category(Integer categoryId, String categoryName) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * Whether the category's anomalies are shown in reports and dashboards.
	 */
	public Boolean getReportVisible() {
		return reportVisible;
	}

	public void setReportVisible(Boolean reportVisible) {
		this.reportVisible = reportVisible;
	}

	/**
	 * Display order among the categories of its module; lower comes first.
	 */
	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setModule(Module module) {
		this.module = module;
	}

	public List<SubcategoryGroup> getSubcategoryGroups() {
		return subcategoryGroups;
	}

	/**
	 * The caller's list is kept as it is, not copied, so later changes to it show here.
	 */
	public void setSubcategoryGroups(List<SubcategoryGroup> subcategoryGroups) {
		this.subcategoryGroups = subcategoryGroups;
	}
}
