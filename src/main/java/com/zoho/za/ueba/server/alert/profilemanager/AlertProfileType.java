package com.zoho.za.ueba.server.alert.profilemanager;

/**
 * What an alert profile fires on. CardBased and ReportBased carry their own details; an entity
 * profile needs none beyond its type.
 */
public interface AlertProfileType 
{
	/**
	 * Entity profiles all share one object whose type() gives ENTITY, with no further details.
	 */
	public AlertProfileTypes type();
}
