package com.zoho.za.ueba.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.logging.Level;

/**
 * Account checks done by the product before it writes technician accounts or passwords. Failures
 * are thrown as exceptions whose message is a resource-bundle key, which the handlers show.
 */
public class UEBAAuthUtil {

	private UEBAAuthUtil() {
	}

	/**
	 * Checks a new password against a row of AaaPasswordRule: MIN_LENGTH, MAX_LENGTH,
	 * REQ_MIXEDCASE, NUMOF_SPLCHAR and LOGIN_NAME_INDEPENDENT, each applied only when the row
	 * has it set. minLength is a floor applied whatever the rule says, so 1 refuses an empty
	 * password. A null rule row checks the floor only.
	 *
	 * @throws Exception with the key of the first rule broken
	 */
	public static void validateForPasswordRule(String loginName, String password, Row passwordRule, int minLength) throws Exception {
		// The floor is checked before the rule row, so a null password is refused even with no
		// rule. A minLength of 0 lets an empty password through.
		if (password == null || password.length() < minLength) {
			throw new Exception("ueba.password_rule.min_length");
		}
		if (passwordRule == null) {
			return;
		}
		Integer ruleMinLength = getInteger(passwordRule, "MIN_LENGTH");
		// A rule minimum below the floor adds nothing. With floor 8 and rule 6, a 7-character
		// password already fails at the floor.
		if (ruleMinLength != null && password.length() < ruleMinLength) {
			throw new Exception("ueba.password_rule.min_length");
		}
		Integer ruleMaxLength = getInteger(passwordRule, "MAX_LENGTH");
		// A maximum of 0 or less means there is no maximum.
		if (ruleMaxLength != null && ruleMaxLength > 0 && password.length() > ruleMaxLength) {
			throw new Exception("ueba.password_rule.max_length");
		}
		// A password with no letters equals both its lower and upper case forms, so it fails.
		// "Abc1" passes, while "abc1" and "1234" fail.
		if (Boolean.TRUE.equals(getBoolean(passwordRule, "REQ_MIXEDCASE")) && (password.equals(password.toLowerCase()) || password.equals(password.toUpperCase()))) {
			throw new Exception("ueba.password_rule.mixed_case");
		}
		Integer specialChars = getInteger(passwordRule, "NUMOF_SPLCHAR");
		// Any character that is not a letter or digit counts, spaces included; "Ab-c!1" has 2.
		if (specialChars != null && countSpecialChars(password) < specialChars) {
			throw new Exception("ueba.password_rule.special_characters");
		}
		// Compared without case, so login "admin" refuses "MyAdmin1". An empty login name skips
		// the check, since every string contains the empty string.
		if (Boolean.TRUE.equals(getBoolean(passwordRule, "LOGIN_NAME_INDEPENDENT")) && loginName != null && !loginName.isEmpty()
				&& password.toLowerCase().contains(loginName.toLowerCase())) {
			throw new Exception("ueba.password_rule.login_name");
		}
	}

	/**
	 * Adds the account built by the delegation framework (AaaUser, AaaLogin and the rows that go
	 * with them) in one go and returns the same data object, whose rows then hold the generated
	 * ids such as USER_ID. A login of the same name in the same domain is refused first.
	 *
	 * @throws Exception "ads.fw.delegation.technician_already_exists" for a duplicate login, or
	 *                   the persistence failure
	 */
	public static DataObject createUserAccount(DataObject accountDO, Persistence persistence, boolean isDomainUser) throws Exception {
		// The account must carry an AaaLogin row; the NAME and DOMAINNAME of its first row are the
		// ones checked.
		Row loginRow = accountDO.getFirstRow("AaaLogin");
		String loginName = (String) loginRow.get("NAME");
		String domainName = (String) loginRow.get("DOMAINNAME");
		// The false argument turns off case sensitivity, so "Admin" clashes with an existing
		// "admin".
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		DataObject existing = persistence.get("AaaLogin", criteria);
		if (!existing.isEmpty()) {
			throw new Exception("ads.fw.delegation.technician_already_exists");
		}
		persistence.add(accountDO);
		LogWriter.GENERAL.log(Level.INFO, "Created {0} account {1} of domain {2}", new Object[] { isDomainUser ? "domain" : "local", loginName, domainName });
		return accountDO;
	}

	private static int countSpecialChars(String password) {
		int count = 0;
		for (char c : password.toCharArray()) {
			if (!Character.isLetterOrDigit(c)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A column the row does not have counts as unset.
	 */
	private static Integer getInteger(Row row, String column) {
		try {
			Object value = row.get(column);
			// The value goes through its string form, so a stored "8" and a Long 8 both give 8. A
			// non-number counts as unset rather than failing the check.
			return value == null ? null : Integer.valueOf(value.toString());
		} catch (Exception e) {
			return null;
		}
	}

	private static Boolean getBoolean(Row row, String column) {
		try {
			Object value = row.get(column);
			// Boolean.valueOf is true only for "true" in any case; any other text, such as "1",
			// gives false.
			return value == null ? null : Boolean.valueOf(value.toString());
		} catch (Exception e) {
			return null;
		}
	}
}
