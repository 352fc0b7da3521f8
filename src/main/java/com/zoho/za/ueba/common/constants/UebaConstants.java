/*
 * Holds the numeric codes the UEBA code uses for entity types, anomaly kinds, algorithms,
 * encodings, priorities and statuses, plus database type names and a product time zone. All are
 * static finals, and only PRODUCT_ZONE_ID runs code, once, at class initialization.
 */
package com.zoho.za.ueba.common.constants;

import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.time.ZoneId;

public class UebaConstants {

    private UebaConstants(){

    }

    public static final int ENTITY_TYPE_USER = 0;
    public static final int ENTITY_TYPE_HOST = 1;
	/**
	 * The zone is read once from DateTimeUtil at class initialization, so a later change to that
	 * setting is not seen. ZoneId.of throws on an invalid id, which fails initialization of the
	 * whole class.
	 */
	public static final ZoneId PRODUCT_ZONE_ID = ZoneId.of(DateTimeUtil.getTimeZoneId());

	public static final String POSTGRES_DB = "postgres";
	public static final String MSSQL_DB = "mssql";
	public static final String MYSQL_DB = "mysql";

    public static final int NON_ML_ANOMALY = 0;
    public static final int TIME_BASED_ANOMALY = 1;
    public static final int COUNT_BASED_ANOMALY = 2;
    public static final int PATTERN_BASED_ANOMALY = 3;

    public static final int NONML_ALGORITHM_ID = 0;
    public static final int RPCA_ALGORITHM_ID = 1;
    public static final int MARKOV_CHAIN_ALGORITHM_ID = 2;
    public static final int EMA_ALGORITHM_ID = 3;
  
    public static final int ENCODING_NULL = 0;
    public static final int ENCODING_TIME = 1;
    public static final int ENCODING_TIME_PROCESS = 2;
    public static final int ENCODING_TIME_EVENT = 3;
  
    /**
     * Smaller non-zero numbers mean higher priority, from 1 for high down to 4 for very low, and 0
     * is the null value.
     */
    public static final int PRIORITY_NULL = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_LOW = 3;
    public static final int PRIORITY_VERY_LOW = 4;
    
    public static final double MINIMUM_SCORE = 0.2;

    public static final int USER_BASED = 0;
    public static final int ENTITY_BASED = 1;
    public static final int PATTERN_MISMATCH = 2;
    public static final int PATTERN_RARE = 3;
  
    public static final long ELA_ES_SCROLL_TIME = 3;
  
    /**
     * This is a boxed Long, so compare it with equals rather than ==.
     */
    public static final Long INVALID_LOGIN_ID = -1L;

	public static final int CLOSED = 0;
	public static final int OPEN = 1;
	public static final int IN_PROGRESS = 2;

}
