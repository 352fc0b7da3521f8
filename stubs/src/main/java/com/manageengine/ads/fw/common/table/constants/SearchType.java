// Stand-in for the product framework's SearchType: how a UI table's search boxes combine.
package com.manageengine.ads.fw.common.table.constants;

public enum SearchType
{
	/** every search condition must hold */
	AND,
	/** any search condition may hold */
	OR;
}
