/*
 * Holds one parent-card link: a weight, a decay factor, a merge-logic code and the parent card ID.
 * toString writes the four values in the brace form that getCardDetails parses back, so the two
 * formats must change together.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class CardDetails
{
	private float weight,decayFactor;
	
	private int mergeLogic;
	
	private long parentCardID;
	
	public CardDetails(float weight, float decayFactor, int mergeLogic, long parentCardID) {
		
		this.weight = weight;
		this.decayFactor = decayFactor;
		this.mergeLogic = mergeLogic;
		this.parentCardID = parentCardID;
	}
	public long getParentCardID() {
		
		return parentCardID;
	}
	
	public int getMergeLogic() {
		
		return mergeLogic;
	}
	
	public float getWeight() {
		
		return weight;
	}
	
	public float getDecayFactor() {
		
		return decayFactor;
	}
	
	/**
	 * Weight scaled down by 100; for example, a weight of 25 gives a boost of 0.25.
	 */
	public float getBoostValue() {
		
		return weight/100;
	}
	
	public String toString()
	{
		return "{"+weight+","+decayFactor+","+mergeLogic+","+parentCardID+"}";
	}
	/**
	 * Drops the first and last characters (the braces), splits on commas, and returns null unless
	 * there are exactly four parts; a part that is not numeric throws.
	 */
	public static CardDetails getCardDetails(String cardDetailsString)
	{
		cardDetailsString=cardDetailsString.substring(1,cardDetailsString.length()-1);
		String[] cardDetailsArray=cardDetailsString.split(",");
		if(cardDetailsArray.length==4)
			return new CardDetails(Float.parseFloat(cardDetailsArray[0]),Float.parseFloat(cardDetailsArray[1]),Integer.parseInt(cardDetailsArray[2]),Long.parseLong(cardDetailsArray[3]));
		return null;
	}
}
