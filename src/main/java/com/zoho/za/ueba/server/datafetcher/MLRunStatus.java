/*
 * Lists the possible outcomes of an ML run, each with a fixed integer code, and getMLRunStatus
 * maps a code back to its constant, returning null for any unknown code.
 */
package com.zoho.za.ueba.server.datafetcher;

public enum MLRunStatus {
	NOT_RUN(-1),
	SUCCESS(0), 
	FAILURE(1), 
	PRODUCT_DOWN(2), 
	UNABLE_PARSE_TIME(3),
	REPORT_NOT_FOUND_IN_COMP(4);
	
	private final int status;

	private MLRunStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public static MLRunStatus getMLRunStatus(int status){
		switch(status) {
			case -1 : return NOT_RUN;
			case 0 : return SUCCESS;
			case 1 : return FAILURE;
			case 2 : return PRODUCT_DOWN;
			case 3 : return UNABLE_PARSE_TIME;
			case 4 : return REPORT_NOT_FOUND_IN_COMP;
			default : return null;
		}
	}
}
