// Stand-in for the host framework's query API (com.adventnet.ds.query): UPDATE; a value may be a plain value or a Column expression.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	@Override
	public void setUpdateColumn(String columnName, Object value)
	{
		updateColumns.put(columnName, value);
	}

	@Override
	public Map<String, Object> getUpdateColumns()
	{
		return updateColumns;
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria()
	{
		return criteria;
	}

	@Override
	public void addJoin(Join join)
	{
		joins.add(join);
	}

	@Override
	public List<Join> getJoins()
	{
		return joins;
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

	@Override
	public String toString()
	{
		return "UPDATE " + tableName + " SET " + updateColumns + " WHERE " + criteria;
	}
}
