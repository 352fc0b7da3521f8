/*
 * Hash-map key for an entity, entity type, parent card and child card; childEntityId is carried
 * along but left out of equals and hashCode. ContextualRiskScoreUtil uses it to cache each
 * entity's session rows.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class SessionKeyClass
{
	/**
	 * The constructor boxes its arguments to Long and Integer, so no field is ever null and equals
	 * compares boxed values of fixed types.
	 */
	private Object entityID, entityType, parentCardID, childCardID, childEntityId;
	
	public SessionKeyClass(long entityID, int entityType, long parentCardID, long childCardID, long childEntityId){
        this.entityID = entityID;
        this.entityType = entityType;
        this.parentCardID = parentCardID;
        this.childCardID = childCardID;
        this.childEntityId = childEntityId;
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

    public Object getChildCardID()
    {
        return childCardID;
    }

    public Object getChildEntityId()
    {
        return childEntityId;
    }

    //overriding the equals() method of Object class
    @Override
    public boolean equals(Object o){

        // childEntityId is not compared, matching hashCode.
        return o instanceof SessionKeyClass && ((SessionKeyClass) o).getEntityID().equals(entityID) && ((SessionKeyClass) o).getEntityType().equals(entityType) && ((SessionKeyClass) o).getParentCardID().equals(parentCardID) && ((SessionKeyClass) o).getChildCardID().equals(childCardID);
    }

    @Override
    public String toString(){

        return "{" +
                entityID + "," +
                entityType + "," +
                parentCardID + "," +
                childCardID + "," +
                childEntityId + "}";

    }

    @Override
    public int hashCode(){

        // Sums four hashes; because addition is order-free, swapping entity and card IDs gives the
        // same hash, and equals still tells such keys apart.
        int hash = 0;

        hash += entityID == null ? 0 : entityID.hashCode();
        hash += entityType == null ? 0 : entityType.hashCode();
        hash += parentCardID == null ? 0 : parentCardID.hashCode();
        hash += childCardID == null ? 0 : childCardID.hashCode();

        return hash;
    }

}
