// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata): a foreign key from a slave (referencing) table to a master (referenced) table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Cloneable
{
	private String name;
	private String masterTableName;
	private String slaveTableName;
	private List<String> slaveColumns = new ArrayList<>();
	private List<String> masterColumns = new ArrayList<>();
	/** CASCADE, SET NULL, RESTRICT or NO ACTION */
	private String onDelete = "NO ACTION";

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getMasterTableName()
	{
		return masterTableName;
	}

	public void setMasterTableName(String masterTableName)
	{
		this.masterTableName = masterTableName;
	}

	public String getSlaveTableName()
	{
		return slaveTableName;
	}

	public void setSlaveTableName(String slaveTableName)
	{
		this.slaveTableName = slaveTableName;
	}

	/** Referencing columns, pairwise with getMasterColumns(). */
	public List<String> getSlaveColumns()
	{
		return slaveColumns;
	}

	public List<String> getMasterColumns()
	{
		return masterColumns;
	}

	public void addColumnPair(String slaveColumn, String masterColumn)
	{
		slaveColumns.add(slaveColumn);
		masterColumns.add(masterColumn);
	}

	public String getOnDelete()
	{
		return onDelete;
	}

	public void setOnDelete(String onDelete)
	{
		this.onDelete = onDelete;
	}

	@Override
	public Object clone()
	{
		try
		{
			ForeignKeyDefinition f = (ForeignKeyDefinition) super.clone();
			f.slaveColumns = new ArrayList<>(slaveColumns);
			f.masterColumns = new ArrayList<>(masterColumns);
			return f;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
