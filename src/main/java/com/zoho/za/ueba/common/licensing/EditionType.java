package com.zoho.za.ueba.common.licensing;

/**
 * Licence editions; code compares subscription types by ordinal, so the order is fixed. Free is
 * first, so an unset subscription type (0) reads as Free and unlocks nothing.
 */
public enum EditionType {
	/**
	 * Add new editions at the end; inserting one shifts every ordinal.
	 */
	Free,
	Trial,
	ExtendedTrial,
	Standard
}
