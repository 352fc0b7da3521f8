package com.zoho.za.ueba.server.analytics.ml;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of the model catalogue (a row of ModuleTable) and its categories.
 */
public class Module {
	private Integer moduleId;
	private String moduleName;
	private Boolean isEnabled;
	private Integer priority;
	private List<Category> categories = new ArrayList<>();

	/**
	 * priority stays null until setPriority is called.
	 */
	public Module(Integer moduleId, String moduleName, Boolean isEnabled) {
		this.moduleId = moduleId;
		this.moduleName = moduleName;
		this.isEnabled = isEnabled;
	}

	/**
	 * Display order among modules; lower comes first.
	 */
	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public List<Category> getCategories() {
		return categories;
	}

	/**
	 * The caller's list is kept as it is, not copied.
	 */
	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}
}
