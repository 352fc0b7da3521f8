package com.zoho.za.ueba.server.risk.riskutil;

/**
 * Values of a parent card from UEBACardCatalog that the risk scoring needs: how its sessions
 * decay and expire, the denominator its weighted scores are divided by, and whether it is a card
 * group (maximum of its cards) or a plain card (sum).
 */
public class CardCatalog
{
	private long cardID, sessionPeriod;
	
	private float decayFactor, sessionDecayFactor, riskScoreDenom;
	
	private boolean isCardGroup, toDisplay;
	
	/**
	 * Every value is fixed here and the class has no setters, so a changed catalog row needs a new
	 * object.
	 */
	public CardCatalog(long cardID, float decayFactor, long sessionPeriod, float sessionDecayFactor, float riskScoreDenom, boolean isCardGroup, boolean toDisplay) {
		
		this.cardID = cardID;
		this.decayFactor = decayFactor;
		this.sessionPeriod = sessionPeriod;
		this.sessionDecayFactor = sessionDecayFactor;
		this.riskScoreDenom = riskScoreDenom;
		this.isCardGroup = isCardGroup;
		this.toDisplay = toDisplay;
	}
	
	/**
	 * Session length in hours; a session older than this is closed and a new one opened.
	 */
	public long getsessionPeriod() {
		
		return sessionPeriod;
	}
	
	/**
	 * The denominator is held as a float here, while Card holds its denominator as a Double.
	 */
	public float getriskScoreDenom() {
		
		return riskScoreDenom;
	}
	
	public boolean getIsCardGroup() {
		
		return isCardGroup;
	}
	
	/**
	 * Whether the card is shown to users; only such cards' scores are offered to card alerts.
	 */
	public boolean isToDisplay() {
		
		return toDisplay;
	}
	
	public String toString()
	{
		// Fields are listed in constructor order, which puts decayFactor before sessionPeriod.
		return "{"+cardID+","+decayFactor+","+sessionPeriod+","+sessionDecayFactor+","+riskScoreDenom+","+isCardGroup+","+toDisplay+"}";
	}
}
