package com.zoho.za.ueba.client.constants;

import com.zoho.za.ueba.common.constants.UVHConstants;

/**
 * The product's predefined technician roles with their ROLE_ID in ADSRoles. The ids are generated
 * when the roles are seeded, so each is read from its unique value holder (UVHConstants) when this
 * class is first used; an id that could not be read is null.
 */
public enum RoleIds
{
	/**
	 * Each id is read once, when the enum is first loaded, so a role seeded later stays null until
	 * the next start.
	 */
	Admin(UVHConstants.ROLE_ADMIN), Operator(UVHConstants.ROLE_OPERATOR), Auditor(UVHConstants.ROLE_AUDITOR);

	public final Long id;

	RoleIds(String uvhConstant)
	{
		this.id = UVHConstants.get(uvhConstant);
	}
}
