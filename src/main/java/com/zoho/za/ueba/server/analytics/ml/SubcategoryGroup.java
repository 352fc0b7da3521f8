package com.zoho.za.ueba.server.analytics.ml;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of subcategories (a row of SubCategoryGroup) within a category. The name is a
 * resource-bundle key.
 */
public class SubcategoryGroup {
	private Integer groupId;
	private String groupName;
	private Category category;
	/**
	 * Starts empty; setSubCategories replaces it with the caller's list, not a copy.
	 */
	private List<SubCategory> subCategories = new ArrayList<>();

	public SubcategoryGroup(Integer groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public Category getCategory() {
		return category;
	}

	/**
	 * The link back to the owning category. The category's own group list is not updated here.
	 */
	public void setCategory(Category category) {
		this.category = category;
	}

	public List<SubCategory> getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(List<SubCategory> subCategories) {
		this.subCategories = subCategories;
	}
}
