package com.zoho.za.ueba.server.risk.riskutil;

import java.util.Objects;

/**
 * A card as a vertex of the risk score customization graph. Identity is the card id only, so the
 * graph keeps one vertex per card however many mapping rows name it.
 */
public class Card
{
	private Integer cardID;
	
	/**
	 * Stays null until setFields or setRiskScoreDenom sets it.
	 */
	private Double riskScoreDenom;
	
	private boolean isCardGroup, hasChanged;
	
	public Card(Integer cardID) {
		
		this.cardID = cardID;
	}
	
	/**
	 * Sets the catalog values read with the card; a null flag counts as false.
	 */
	public void setFields(Double riskScoreDenom, Boolean isCardGroup, Boolean hasChanged) {
		
		this.riskScoreDenom = riskScoreDenom;
		this.isCardGroup = Boolean.TRUE.equals(isCardGroup);
		this.hasChanged = Boolean.TRUE.equals(hasChanged);
	}
	
	public Integer getCardID() {
		
		return cardID;
	}
	
	public Double getRiskScoreDenom() {
		
		return riskScoreDenom;
	}
	
	public void setRiskScoreDenom(Double riskScoreDenom) {
		
		this.riskScoreDenom = riskScoreDenom;
	}
	
	public boolean isCardGroup() {
		
		return isCardGroup;
	}
	
	public boolean hasChanged() {
		
		return hasChanged;
	}
	
	@Override
	public boolean equals(Object o) {
		
		// Only the id is compared, so two cards with the same id but different denominators or
		// flags are equal. A hash set keeps whichever was added first.
		return o instanceof Card && Objects.equals(((Card) o).getCardID(), cardID);
	}
	
	@Override
	public int hashCode() {
		
		// Hashes the id alone, to match equals; a null id hashes to 0.
		return Objects.hashCode(cardID);
	}
	
	public String toString()
	{
		return "{"+cardID+","+riskScoreDenom+","+isCardGroup+","+hasChanged+"}";
	}
}
