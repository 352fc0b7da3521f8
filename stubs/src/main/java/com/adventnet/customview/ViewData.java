// Stand-in for the host framework's custom views: the result of running a view, holding its table
// model.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;

public class ViewData
{
	private final CVTableModel model;

	public ViewData(CVTableModel model)
	{
		this.model = model;
	}

	public CVTableModel getModel()
	{
		return this.model;
	}
}
