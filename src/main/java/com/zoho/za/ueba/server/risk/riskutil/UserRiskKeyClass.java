/*
 * Hash-map key for an entity, entity type and parent card. It also carries an entry date, an
 * update flag, a child entity ID and a latest flag, none of which equals or hashCode uses. Those
 * four can therefore be changed through the setters while the key sits in a hash map without
 * breaking lookups.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class UserRiskKeyClass
{
	private Object entityID, entityType, parentCardID;
	
	private Object entryDate, isUpdate, childEntityId;
	
	private boolean isLatest;
	
	/**
	 * Starts with isUpdate false, entryDate -1L and isLatest true.
	 */
	public UserRiskKeyClass(long entityID, int entityType, long parentCardID, long childEntityId) {
		
        this.entityID = entityID;
        this.entityType = entityType;
        this.parentCardID = parentCardID;
        this.isUpdate = false;
        this.entryDate = -1L;
        this.childEntityId = childEntityId;
        this.isLatest = true;
    }

	/**
	 * Leaves childEntityId null and isLatest false, unlike the other constructor.
	 */
	public UserRiskKeyClass(long entityID, int entityType, long parentCardID, boolean isUpdate) {
		
        this.entityID = entityID;
        this.entityType = entityType;
        this.parentCardID = parentCardID;
        this.isUpdate = isUpdate;
        this.entryDate = -1L;
    }
	
    public Object getEntityID()
    {
        return entityID;
    }

    public Object getEntityType()
    {
        return entityType;
    }

    public Object getParentCardID()
    {
        return parentCardID;
    }
    
    public Object getIsUpdate()
    {
        return isUpdate;
    }

    public Object getEntryDate()
    {
    	return entryDate;
    }
    
    /**
     * Boxes the value to Long; it has no effect on equality or hashing.
     */
    public void setEntryDate(long entryDate)
    {
    	this.entryDate = entryDate;
    }

    public void setIsUpdate(boolean isUpdate)
    {
        this.isUpdate = isUpdate;
    }

    public Object getChildEntityId()
    {
        return childEntityId;
    }

    public boolean getIsLatest()
    {
        return isLatest;
    }

    public void setIsLatest(boolean isLatest)
    {
        this.isLatest = isLatest;
    }


    //overriding the equals() method of Object class
    @Override
    public boolean equals(Object object){

        // Compares only the three identity fields, each boxed to a fixed type by the constructors.
        return object instanceof UserRiskKeyClass && ((UserRiskKeyClass) object).getEntityID().equals(entityID) && ((UserRiskKeyClass) object).getEntityType().equals(entityType) && ((UserRiskKeyClass) object).getParentCardID().equals(parentCardID);
    }

    @Override
    public String toString(){

        return "{" + 
					entityID + "," + 
					entityType + "," + 
					parentCardID + "," + 
					entryDate + "," + 
					isUpdate + "," +
					childEntityId + "}";
    }

    @Override
    public int hashCode(){

		// Summed hashes: entity 1, type 2, card 3 and entity 3, type 2, card 1 both give 6, but
		// equals separates them.
		int hash = 0;

		hash += entityID == null ? 0 : entityID.hashCode();
		hash += entityType == null ? 0 : entityType.hashCode();
		hash += parentCardID == null ? 0 : parentCardID.hashCode();

		return hash;
    }
}
