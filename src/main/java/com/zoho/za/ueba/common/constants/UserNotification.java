package com.zoho.za.ueba.common.constants;

/**
 * Licence notifications shown to the user: how a notification is shown (its ordinal is the key
 * the UI reads) and which message it carries (its id).
 */
public class UserNotification {

	private UserNotification() {
	}

	/**
	 * Constants are read by ordinal, so moving or inserting one changes the key the UI reads; add
	 * new ones only at the end.
	 */
	public enum UserNotificationType {
		notifyAlways,
		notifyDisappear
	}

	/**
	 * Each id must stay unique, since the id picks the message.
	 */
	public enum UserNotificationID {
		licApplySuccess(1),
		licApplyFailed(2),
		trialFirst5Days(3),
		trialAboutToExpire(4),
		trialRegisterToExtend(5),
		extendedTrial(6),
		trialExpire(7),
		registerForTrial(8);

		public final int id;

		UserNotificationID(int id) {
			this.id = id;
		}
	}
}
