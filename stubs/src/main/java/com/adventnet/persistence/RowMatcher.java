// Stand-in for the host framework's persistence API (com.adventnet.persistence): evaluates a Criteria against a Row held in memory.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

final class RowMatcher
{
	private RowMatcher()
	{
	}

	static boolean matches(Row row, Criteria c) throws DataAccessException
	{
		if (c == null)
		{
			return true;
		}
		boolean result;
		if (c.getJunction() != null)
		{
			boolean and = "AND".equals(c.getJunction());
			result = and;
			for (Criteria ch : c.getChildren())
			{
				boolean m = matches(row, ch);
				if (and && !m)
				{
					result = false;
					break;
				}
				if (!and && m)
				{
					result = true;
					break;
				}
			}
		}
		else
		{
			result = compare(row, c);
		}
		return c.isNegated() ? !result : result;
	}

	private static Object valueOf(Row row, Column col)
	{
		return row.get(col.getColumnName());
	}

	private static List<Object> asList(Object v)
	{
		if (v instanceof Collection)
		{
			return new ArrayList<>((Collection<?>) v);
		}
		if (v != null && v.getClass().isArray() && !(v instanceof byte[]))
		{
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < Array.getLength(v); i++)
			{
				l.add(Array.get(v, i));
			}
			return l;
		}
		return null;
	}

	private static boolean compare(Row row, Criteria c) throws DataAccessException
	{
		Object left = valueOf(row, c.getColumn());
		Object v = c.getValue();
		if (v instanceof DerivedColumn)
		{
			throw new DataAccessException("A sub-query cannot be evaluated on rows in memory");
		}
		if (v instanceof Column)
		{
			v = valueOf(row, (Column) v);
		}
		boolean cs = c.isCaseSensitive();
		int cmp = c.getComparator();
		List<Object> list = asList(v);
		switch (cmp)
		{
			case QueryConstants.EQUAL:
			case QueryConstants.IN:
				if (list != null)
				{
					for (Object o : list)
					{
						if (equal(left, o, cs))
						{
							return true;
						}
					}
					return false;
				}
				return equal(left, v, cs);
			case QueryConstants.NOT_EQUAL:
			case QueryConstants.NOT_IN:
				if (list != null)
				{
					for (Object o : list)
					{
						if (equal(left, o, cs))
						{
							return false;
						}
					}
					return true;
				}
				return !equal(left, v, cs);
			case QueryConstants.GREATER_EQUAL:
				return left != null && order(left, v, cs) >= 0;
			case QueryConstants.GREATER_THAN:
				return left != null && order(left, v, cs) > 0;
			case QueryConstants.LESS_EQUAL:
				return left != null && order(left, v, cs) <= 0;
			case QueryConstants.LESS_THAN:
				return left != null && order(left, v, cs) < 0;
			case QueryConstants.BETWEEN:
			case QueryConstants.NOT_BETWEEN:
			{
				boolean in = left != null && list != null && list.size() >= 2 && order(left, list.get(0), cs) >= 0 && order(left, list.get(1), cs) <= 0;
				return cmp == QueryConstants.BETWEEN ? in : left != null && !in;
			}
			case QueryConstants.LIKE:
			case QueryConstants.NOT_LIKE:
			case QueryConstants.STARTS_WITH:
			case QueryConstants.ENDS_WITH:
			case QueryConstants.CONTAINS:
			case QueryConstants.NOT_CONTAINS:
			{
				if (left == null || v == null)
				{
					return false;
				}
				String s = left.toString();
				String p = v.toString();
				if (!cs)
				{
					s = s.toLowerCase();
					p = p.toLowerCase();
				}
				boolean m;
				switch (cmp)
				{
					case QueryConstants.STARTS_WITH:
						m = s.startsWith(p);
						break;
					case QueryConstants.ENDS_WITH:
						m = s.endsWith(p);
						break;
					case QueryConstants.CONTAINS:
					case QueryConstants.NOT_CONTAINS:
						m = s.contains(p);
						break;
					default:
						StringBuilder re = new StringBuilder();
						for (char ch : p.toCharArray())
						{
							re.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
						}
						m = Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
				}
				return cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS ? !m : m;
			}
			default:
				throw new DataAccessException("Unknown comparator " + cmp);
		}
	}

	static boolean equal(Object a, Object b, boolean caseSensitive)
	{
		if (a == null || b == null)
		{
			return a == b;
		}
		if (a instanceof Number && b instanceof Number)
		{
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
		}
		if (a instanceof Boolean || b instanceof Boolean)
		{
			return a.toString().equalsIgnoreCase(b.toString());
		}
		if (a instanceof Number || b instanceof Number)
		{
			return a.toString().trim().equals(b.toString().trim());
		}
		return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int order(Object a, Object b, boolean caseSensitive)
	{
		if (b == null)
		{
			return 1;
		}
		if (a instanceof Number && b instanceof Number)
		{
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass().isInstance(b))
		{
			return ((Comparable) a).compareTo(b);
		}
		return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
	}
}
