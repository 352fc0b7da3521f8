/*
 * Adapts the table framework's formatter to FieldInfo columns. It builds columns from JSON
 * definitions, filters them against skip and allow lists by field key, merges them into a column
 * list and resolves a value transformer per column. Transformer IDs are cached per field ID in a
 * static map shared by every caller. The map is filled through checkAndAddtransformerCache and
 * read by getTransformer, so a column only gets a transformer after its ID has been registered. A
 * single instance is created lazily on the first getInstence call.
 */
package com.zoho.za.ueba.client.api.common.adsembertable;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.converter.DataConverter;
import com.manageengine.ads.fw.common.table.datasource.ClientAbstractFormatter;
import com.manageengine.ads.fw.util.ADSCache;
import com.zoho.za.ueba.client.api.common.FieldInfo;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ADSClientIndexDataFormatter extends ClientAbstractFormatter<FieldInfo<String>>{
	
	/**
	 * Maps field ID to transformer ID; the first ID registered for a field is kept and later ones
	 * are ignored.
	 */
	private static final ADSCache<Long, Long> FIELD_TRANSFORMER_CACHE = new ADSCache<Long, Long>();
	private static ADSClientIndexDataFormatter instence = null;
		private ADSClientIndexDataFormatter() {}
		public static ADSClientIndexDataFormatter getInstence() {
			if (instence == null) {
				instence = new ADSClientIndexDataFormatter();
			}
			return instence;
		}
	
	@Override
	protected DataConverter<FieldInfo<String>, Object> getTransformer (FieldInfo<String> data, String uniqueId) {
		
		// Returns null, meaning no transformer, when the column has no ID, its ID was never
		// cached, or the cached ID cannot be resolved.
		if (data.getFieldID() == null) {
			return null;
		}
		Long transformer = FIELD_TRANSFORMER_CACHE.get(data.getFieldID());
		if (transformer != null) {
			
			try {
				return ADSFieldBasedTransformer.getTransformer(transformer);
			} catch (BaseStatusCode e) {
				LogWriter.EXCEPTION.info("Exception in convertion method collection : "+e.getMessage());
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		return null;
	}

	@Override
	protected String getCustomResultKeyName (FieldInfo<String> data) {
		return data.getFieldKey();
	}

	@Override
	protected boolean checkAndAddtransformerCache (String uniqueId, FieldInfo<String> data, Long transformerID) {
		if (data.getFieldID()!=null && !FIELD_TRANSFORMER_CACHE.containsKey(data.getFieldID())) {
			FIELD_TRANSFORMER_CACHE.put(data.getFieldID(), transformerID);
		}
		// Always reports success, even when nothing was stored because the ID was null or already
		// cached.
		return true;
	}
	
	@Override
	protected FieldInfo<String> getNewColumn(JSONObject singleObject) throws JSONException {
		FieldInfo<String> info = new  FieldInfo<>();
		info.setFieldKey(singleObject.optString("COLUMNNAME", null));
		// COLUMNNAME may be absent and then becomes a null key, but CONFIG_ID is required: getLong
		// throws JSONException when it is missing or not numeric.
		info.setFieldID(singleObject.getLong("CONFIG_ID"));
		return info;
	}

	protected boolean isValidColumn (JSONObject singleObject) throws JSONException {
		
		// isNull is true for a missing key as well as for a JSON null, so optString below always
		// finds a value; empty names are rejected as well.
		if (singleObject.isNull("COLUMNNAME") || singleObject.optString("COLUMNNAME", null).isEmpty()) {
			return false;
		}
		return true;
	}
	@Deprecated
	protected void fillDependentColumns (Long transformID, ArrayList<FieldInfo<String>> columnList) throws BaseStatusCode {
		
		DataConverter<FieldInfo<String>, Object> transformer = ADSFieldBasedTransformer.getTransformer(transformID);
		// Only String arguments are added, each as a key-only column, and keys already in
		// columnList are skipped.
		Object[] columns = transformer.getArguments();
		if (columns != null) {
			for (Object col : columns) {
				
				if (col != null && col instanceof String) {
					FieldInfo<String> fieldInfo = new FieldInfo<>();
					fieldInfo=fieldInfo.setFieldKey((String)col);
					if (!isContains(fieldInfo, columnList)) {
						columnList.add(fieldInfo);
					}
				}
				
			}
		}
	}
	
	@Override
	protected boolean verifySkipListAndAllowedList (FieldInfo<String> column, ArrayList<FieldInfo<String>> skipList, ArrayList<FieldInfo<String>> allowdList) {
		// A null list imposes no rule. A non-null allowed list admits only columns whose key it
		// holds, so an empty allowed list rejects everything.
		if ((skipList != null && isContains(column, skipList)) || (allowdList != null && !isContains(column, allowdList))) {
			return false;
		}
		return true;
	}  
	
	private boolean isContains(FieldInfo<String> column,ArrayList<FieldInfo<String>> list) {
		
	    for (FieldInfo<String> entry : list) {
            // Matching is by field key alone; field IDs are not compared.
            if(column.getFieldKey().equals(entry.getFieldKey())) {
            	
            	return true;
            }
        }
	    return false;
	}
	
	@Override
	protected void handleInsert (ArrayList<FieldInfo<String>> orgColumnList, FieldInfo<String> column) {
		
		ArrayList<String> fieldList = new ArrayList<>();
		orgColumnList.forEach(field -> fieldList.add(field.getFieldKey()));
		// A column whose key is already present replaces the old entry but moves to the end:
		// inserting B into [A, B, C] gives [A, C, B].
		if (fieldList.contains(column.getFieldKey())) {
			int index = fieldList.indexOf(column.getFieldKey());
			orgColumnList.remove(index);
     		orgColumnList.add(column);
     	}
		else {
			orgColumnList.add(column);
		}
	}

}
