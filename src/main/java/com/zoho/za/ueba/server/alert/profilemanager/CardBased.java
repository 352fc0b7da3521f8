/*
 * Builds the card form of an alert profile from its profile row, loading the card id, card name
 * key, threshold score and relational operator through AlertProfileUtil when it is constructed.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.persistence.Row;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.logging.Level;

import org.json.JSONObject;

public class CardBased implements AlertProfileType 
{
	private Long profileId;
	private final AlertProfileTypes type = AlertProfileTypes.CARD;
	private Long cardId;
	private String cardNameKey;
	private int riskScoreThreshold;
	private int relationalOperator;
	
	/**
	 * If the card lookup finds nothing, getLong throws at the first key and the exception is only
	 * logged. The object still exists, with cardId and cardNameKey null and both ints 0. Fields
	 * are set in order, so a failure midway keeps the ones already assigned.
	 */
	public CardBased(Row profileRow) 
	{
		try 
		{
			profileId = (Long) profileRow.get("ALERT_PROFILE_ID");
			JSONObject profileCardObj = AlertProfileUtil.getProfileCardDetails(profileId);
			this.cardId = profileCardObj.getLong("CARD_ID");
			this.cardNameKey = profileCardObj.optString("CARD_NAME", null);
			this.riskScoreThreshold = profileCardObj.getInt("THRESHOLD_SCORE");
			this.relationalOperator = profileCardObj.getInt("RELATIONAL_OPERATOR");
			LogWriter.ALERT.log(Level.FINE, "CardBased AlertProfileType Created for alert profile {0}. Details: {1}",new Object[] {profileId, profileCardObj});
		}
		catch(Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	@Override
	public AlertProfileTypes type() 
	{
		return this.type;
	}
	public Long getCardId() 
	{
		return cardId;
	}
	public void setCardId(Long cardId) 
	{
		this.cardId = cardId;
	}
	public int getRiskScoreThreshold() 
	{
		return riskScoreThreshold;
	}
	public void setRiskScoreThreshold(int riskScoreThreshold) 
	{
		this.riskScoreThreshold = riskScoreThreshold;
	}
	public int getRelationalOperator() 
	{
		return relationalOperator;
	}
	public void setRelationalOperator(int relationalOperator) 
	{
		this.relationalOperator = relationalOperator;
	}
	public String getCardNameKey() 
	{
		return cardNameKey;
	}	
}
