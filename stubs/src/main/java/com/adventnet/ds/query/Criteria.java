// Stand-in for the host framework's query API (com.adventnet.ds.query): a WHERE/ON condition tree; combining returns a new Criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds either a single column-to-value comparison or an AND/OR node over exactly two children.
 * and, or and negate each return a new immutable Criteria, and combining with null returns this
 * one unchanged. clone returns the same object. toString renders through SQLBuilder and falls back
 * to a plain form if that throws.
 */
public class Criteria implements QueryConstants, Cloneable
{
	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	/** "AND" or "OR" when this combines others; null for a single comparison */
	private final String junction;
	private final List<Criteria> children;
	private final boolean negated;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.junction = null;
		this.children = Collections.emptyList();
		this.negated = false;
	}

	private Criteria(String junction, List<Criteria> children, boolean negated)
	{
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.junction = junction;
		this.children = children;
		this.negated = negated;
	}

	private Criteria(Criteria c, boolean negated)
	{
		this.column = c.column;
		this.value = c.value;
		this.comparator = c.comparator;
		this.caseSensitive = c.caseSensitive;
		this.junction = c.junction;
		this.children = c.children;
		this.negated = negated;
	}

	private Criteria combine(String how, Criteria other)
	{
		if (other == null)
		{
			return this;
		}
		List<Criteria> list = new ArrayList<>(2);
		list.add(this);
		list.add(other);
		return new Criteria(how, Collections.unmodifiableList(list), false);
	}

	public Criteria and(Criteria other)
	{
		return combine("AND", other);
	}

	public Criteria and(Column column, Object value, int comparator)
	{
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive)
	{
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria or(Criteria other)
	{
		return combine("OR", other);
	}

	public Criteria or(Column column, Object value, int comparator)
	{
		return or(new Criteria(column, value, comparator));
	}

	public Criteria or(Column column, Object value, int comparator, boolean caseSensitive)
	{
		return or(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria negate()
	{
		return new Criteria(this, !negated);
	}

	public Column getColumn()
	{
		return column;
	}

	public Object getValue()
	{
		return value;
	}

	public int getComparator()
	{
		return comparator;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public boolean isNegated()
	{
		return negated;
	}

	/** "AND"/"OR" for a combined criteria, null for a single comparison. */
	public String getJunction()
	{
		return junction;
	}

	public List<Criteria> getChildren()
	{
		return children;
	}

	@Override
	public Criteria clone()
	{
		return this;
	}

	@Override
	public String toString()
	{
		try
		{
			return SQLBuilder.inline().criteria(this, null);
		}
		catch (Exception e)
		{
			return junction != null ? junction + children : column + " " + comparator + " " + value;
		}
	}
}
