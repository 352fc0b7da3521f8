/*
 * Error codes reported to the server when the agent fails, each with a readable message; the TA
 * codes also carry a numeric status code, which the A codes leave at zero.
 */
package com.zoho.log360.agent.exception;

/**
 * codes which will be used to report the cause of fail to server
 */
public enum AgentErrorCode {
	A101("Build Version Incompatible"),
	A102("TableToSync List is OutDated"),

	TA106("License has expired", 10008),
	TA107("License ID not found", 10007),
	TA108("License validation failed", 10009),
	TA109("License file does not contain Advanced Threat Analytics", 8001);

	private final String message;
	private long statusCode;


	private AgentErrorCode(String message) {
		this.message = message;
	}

	private AgentErrorCode(String message, long statusCode) {
		this.message = message;
		this.statusCode = statusCode;
	}

	public long getStatusCode() {
		return statusCode;
	}

}
