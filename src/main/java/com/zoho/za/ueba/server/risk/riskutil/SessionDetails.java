package com.zoho.za.ueba.server.risk.riskutil;

/**
 * State of one open risk session (a UEBAUserCardHistory entry) while a run scores it: its entry
 * id, last update time, risk score and decay factor. The update methods change it in place.
 */
public class SessionDetails
{
	/**
	 * lastUpDate is kept in whatever unit the caller stores; nothing here converts it.
	 */
	private long entryID, lastUpDate;
	
	private float riskScore, decayFactor;
	
	/**
	 * Fields are written without locking, so an instance used by more than one thread needs the
	 * caller's own lock.
	 */
	public SessionDetails(long entryID, long lastUpDate, float riskScore, float decayFactor) {
		
		this.entryID = entryID;
		this.lastUpDate = lastUpDate;
		this.riskScore = riskScore;
		this.decayFactor = decayFactor;
	}
	
	public long getEntryID() {
		
		return entryID;
	}
	
	public long getLastUpDate() {
		
		return lastUpDate;
	}
	
	public float getRiskScore() {
		
		return riskScore;
	}
	
	public float getDecayFactor() {
		
		return decayFactor;
	}
	
	public void updateLastUpDate(long lastUpDate) {
		
		this.lastUpDate = lastUpDate;
	}
	
	/**
	 * Overwrites the score outright; any merging with the previous score is left to the caller.
	 */
	public void updateRiskScore(float riskScore) {
		
		this.riskScore = riskScore;
	}
	
	public void updateDecayFactor(float decayFactor) {
		
		this.decayFactor = decayFactor;
	}
	
	public String toString()
	{
		return "{"+entryID+","+lastUpDate+","+riskScore+","+decayFactor+"}";
	}
}
