package com.zoho.za.ueba.server.risk.riskutil;

/**
 * Weight of an edge from a parent card to a child card in the risk score customization graph:
 * the client's weight and decay percentage from UEBACardDetails, and whether the mapping was
 * removed.
 */
public class CardMapperData
{
	/**
	 * Either may be null; nothing here gives them a default.
	 */
	private Double weight, decayFactor;
	
	private boolean isDeleted;
	
	/**
	 * A null deleted flag counts as false.
	 */
	public CardMapperData(Double weight, Double decayFactor, Boolean isDeleted) {
		
		this.weight = weight;
		this.decayFactor = decayFactor;
		this.isDeleted = Boolean.TRUE.equals(isDeleted);
	}
	
	public Double getWeight() {
		
		return weight;
	}
	
	/**
	 * Decay as the client enters it, a percentage from 0 to 100.
	 */
	public Double getDecayFactor() {
		
		return decayFactor;
	}
	
	/**
	 * A deleted mapping is still built as an object; only this flag marks it.
	 */
	public boolean isDeleted() {
		
		return isDeleted;
	}
	
	public String toString()
	{
		return "{"+weight+","+decayFactor+","+isDeleted+"}";
	}
}
