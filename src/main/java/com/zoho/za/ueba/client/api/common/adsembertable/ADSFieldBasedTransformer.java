package com.zoho.za.ueba.client.api.common.adsembertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.converter.DataConverter;
import com.manageengine.ads.fw.util.ADSCache;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.common.FieldInfo;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the column transformers of the ADS UI tables. A column of ADSUIColumnConfigurations
 * names its transformer by TRANSFORMER_ID; the ADSUIColumnTransformers row of that id gives the
 * class and the public method (value, row, additional arguments) that converts the cell, and the
 * names of the other columns the method reads (ARGUMENTS, comma separated). Converters are kept
 * once built, so each id is read from the DB only once.
 */
public class ADSFieldBasedTransformer
{
	private static final String TRANSFORMER_TABLE = "ADSUIColumnTransformers";

	/**
	 * Entries are never removed here, so a transformer row that changes after its first use is not
	 * read again by this class.
	 */
	private static final ADSCache<Long, DataConverter<FieldInfo<String>, Object>> TRANSFORMER_CACHE = new ADSCache<Long, DataConverter<FieldInfo<String>, Object>>();

	private ADSFieldBasedTransformer()
	{
	}

	/**
	 * The converter of the transformer id.
	 * @throws BaseStatusCode when the id is null, has no row, the row lacks its class or method,
	 *         or the DB read fails
	 */
	public static DataConverter<FieldInfo<String>, Object> getTransformer(Long transformerId) throws BaseStatusCode
	{
		// A null id fails at once, before the cache or the DB are touched.
		if (transformerId == null)
		{
			LogWriter.EXCEPTION.info("No transformer id given");
			throw BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR);
		}
		// Cached converters are returned without a DB read.
		DataConverter<FieldInfo<String>, Object> converter = TRANSFORMER_CACHE.get(transformerId);
		if (converter != null)
		{
			return converter;
		}
		Row row = null;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(TRANSFORMER_TABLE, "TRANSFORMER_ID"), transformerId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get(TRANSFORMER_TABLE, criteria);
			if (!dobj.isEmpty())
			{
				row = dobj.getFirstRow(TRANSFORMER_TABLE);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR);
		}
		if (row == null)
		{
			LogWriter.EXCEPTION.info("No transformer with id " + transformerId);
			throw BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR);
		}
		Object className = row.get("CLASS_NAME");
		Object methodName = row.get("METHOD_NAME");
		if (className == null || methodName == null || className.toString().trim().isEmpty() || methodName.toString().trim().isEmpty())
		{
			LogWriter.EXCEPTION.info("Transformer " + transformerId + " has no class or method name");
			throw BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR);
		}
		// Class and method names are trimmed, so stray spaces in the row do not break the lookup.
		converter = new DataConverter<FieldInfo<String>, Object>(className.toString().trim(), methodName.toString().trim(), getArguments(row.get("ARGUMENTS")));
		// Two threads may build a converter for one id at the same time. putIfAbsent keeps the
		// first one stored and both return it, so one converter per id is shared.
		DataConverter<FieldInfo<String>, Object> existing = TRANSFORMER_CACHE.putIfAbsent(transformerId, converter);
		return existing != null ? existing : converter;
	}

	/**
	 * The comma separated column names, trimmed, blanks dropped; null when there are none.
	 */
	private static Object[] getArguments(Object arguments)
	{
		if (arguments == null)
		{
			return null;
		}
		List<String> args = new ArrayList<String>();
		// " a, ,b " gives ["a", "b"]. An empty text or " , " leaves no names, so the result is
		// null.
		for (String arg : arguments.toString().split(","))
		{
			if (!arg.trim().isEmpty())
			{
				args.add(arg.trim());
			}
		}
		return args.isEmpty() ? null : args.toArray();
	}
}
