// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata): a column whose values the database generates (identity or sequence).
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration implements Cloneable
{
	private String generatorName;
	private String nameColumn;
	/** SQL expression that yields the next value, e.g. nextval('seq'); null for a definition not read from the catalog */
	private String nextValueExpression;

	public String getGeneratorName()
	{
		return generatorName;
	}

	public void setGeneratorName(String generatorName)
	{
		this.generatorName = generatorName;
	}

	public String getNameColumn()
	{
		return nameColumn;
	}

	public void setNameColumn(String nameColumn)
	{
		this.nameColumn = nameColumn;
	}

	public String getNextValueExpression()
	{
		return nextValueExpression;
	}

	public void setNextValueExpression(String nextValueExpression)
	{
		this.nextValueExpression = nextValueExpression;
	}

	@Override
	public UniqueValueGeneration clone()
	{
		try
		{
			return (UniqueValueGeneration) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
