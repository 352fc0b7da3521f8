/*
 * Converts Active Directory distinguished names into canonical and domain forms and tests them for
 * deleted objects. getModifiedDN first rewrites DNS-zone DNs so that zone containers become OU
 * parts. getCanonicalName and getDomainDN then parse its result with LdapName, whose RDN list
 * starts at the rightmost part. Most methods log failures and return an empty string or false
 * rather than throwing.
 */
package com.zoho.za.ueba.server.util;

import com.manageengine.ads.fw.jni.ADSNativeHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

public class LDAPUtil {

	/**
	 * True only when the name ends with /Deleted Objects and has exactly one slash:
	 * example.com/Deleted Objects qualifies, example.com/Sales/Deleted Objects does not, and null
	 * gives false.
	 */
	public static Boolean isDeletedObjectContainer(String canonicalName) {
		try {
			if (StringUtils.endsWithIgnoreCase(canonicalName, "/Deleted Objects") && StringUtils.countMatches(canonicalName, "/") == 1) {
				return true;
			}

		} catch (Exception e) {
			LogWriter.GENERAL.severe(String.format("LdapUtil.isDeletedObjectContainer %s, %s", canonicalName, e));
		}
		return false;
	}

	public static String getParentCanonical(String distinguishedName) {
		return getCanonicalName(distinguishedName, true);
	}

	/**
	 * RDNs arrive rightmost first, so DC values are prepended with dots and other values appended
	 * with slashes. For example, CN=John,OU=Sales,DC=example,DC=com gives example.com/Sales/John,
	 * or example.com/Sales when isParentNeeded drops the last (leftmost) RDN.
	 */
	public static String getCanonicalName(String distinguishedName, boolean isParentNeeded) {
		try {
			String canonicalName = "";
			distinguishedName = getModifiedDN(distinguishedName);
			LdapName ldapName = new LdapName(distinguishedName);
			List<Rdn> rdns = ldapName.getRdns();
			int noOfRdns = rdns.size();
			for (int i = 0; i < noOfRdns; i++) {
				if (rdns.get(i).getType().equalsIgnoreCase("DC")) {
					canonicalName = (rdns.get(i).getValue()) + (canonicalName.equals("") ? "" : ("." + canonicalName));
				} else if (!isParentNeeded || (isParentNeeded && (i != (noOfRdns - 1)))) {
					canonicalName = canonicalName + "/" + rdns.get(i).getValue();
				}
			}

			// Rdn.getValue unescapes the \0A in a deleted object's name into a newline character,
			// and the last newline in the result is written back as the text 0A.
			if (isObjectDeleted(distinguishedName)) {
				canonicalName = replaceWithRegex(canonicalName, "\\n(?!.*\\n)", "0A");
			}

			return canonicalName;
		} catch (Exception e) {
			LogWriter.GENERAL.severe(String.format("LdapUtil.getCanonicalName %s, %s", distinguishedName, e));
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return "";
		}
	}

	/**
	 * Keeps only the DC parts, each prepended so their written order survives:
	 * OU=Sales,DC=example,DC=com gives DC=example,DC=com, and a DN with no DC parts gives an empty
	 * string.
	 */
	public static String getDomainDN(String distinguishedName) {
		try {
			distinguishedName = getModifiedDN(distinguishedName);
			LdapName ldapName = new LdapName(distinguishedName);
			String domainDN = "";
			for (Rdn rdn : ldapName.getRdns()) {
				if (rdn.getType().equalsIgnoreCase("DC")) {
					domainDN = "DC=" + (rdn.getValue()) + (domainDN.equals("") ? "" : ("," + domainDN));
				}
			}
			return domainDN;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return "";
		}
	}

	/**
	 * Only DNs starting with DC= or naming DomainDnsZones or ForestDnsZones are rewritten;
	 * rdnvalue is rightmost first, so index ldapSize-1 is the leftmost RDN.
	 */
	public static String getModifiedDN(String distinguishedName) {
		try {
			LdapName ldapName = new LdapName(distinguishedName);

			int ldapSize = ldapName.size();
			ArrayList<String> rdnvalue = new ArrayList<String>();
			String ldapString = ldapName.toString();

			for (int i = 0; i < ldapSize; i++) {
				Rdn rdn = new Rdn(ldapName.get(i));
				rdnvalue.add(rdn.getValue().toString());
			}

			if (StringUtils.startsWithIgnoreCase(ldapString, "DC=") || StringUtils.containsIgnoreCase(ldapString, "DC=DomainDnsZones") || StringUtils.containsIgnoreCase(ldapString, "DC=ForestDnsZones")) {

				Integer pos = -1;
				Integer offset = 0;
				// offset is the length of the matched marker (9 for DnsZones, and 13 for
				// MicrosoftDNS,), so pos + offset points at the DC part after it.
				if (StringUtils.lastIndexOfIgnoreCase(ldapString, "DnsZones,") != -1) {
					pos = StringUtils.lastIndexOfIgnoreCase(ldapString, "DnsZones,");
					offset = 9;
				} else if (StringUtils.lastIndexOfIgnoreCase(ldapString, "MicrosoftDNS,") != -1) {
					pos = StringUtils.lastIndexOfIgnoreCase(ldapString, "MicrosoftDNS,");
					offset = 13;
				}

				if (pos != -1) {
					// Example:
					// DC=host,DC=example.com,CN=MicrosoftDNS,DC=DomainDnsZones,DC=example,DC=com
					// has MicrosoftDNS third from the left and becomes
					// CN=host,OU=example.com,OU=MicrosoftDNS,OU=DomainDnsZones,DC=example,DC=com.
					if (ldapSize >= 3 && (rdnvalue.get(ldapSize - 3).toLowerCase().startsWith("microsoftdns") || rdnvalue.get(ldapSize - 3).equalsIgnoreCase("LostAndFound"))) {
						distinguishedName = "CN=" + rdnvalue.get(ldapSize - 1) + ",OU=" + rdnvalue.get(ldapSize - 2) + ",OU=" + rdnvalue.get(ldapSize - 3) + ",OU=" + rdnvalue.get(ldapSize - 4) + "," + getDomainDN(distinguishedName.substring(pos + offset));
					} else if (ldapSize >= 2 && (rdnvalue.get(ldapSize - 2).toLowerCase().startsWith("microsoftdns") || rdnvalue.get(ldapSize - 2).equalsIgnoreCase("LostAndFound"))) {
						distinguishedName = "CN=" + rdnvalue.get(ldapSize - 1) + ",OU=" + rdnvalue.get(ldapSize - 2) + ",OU=" + rdnvalue.get(ldapSize - 3) + "," + getDomainDN(distinguishedName.substring(pos + offset));
					} else if (ldapSize >= 2 && rdnvalue.get(ldapSize - 2).equalsIgnoreCase("Deleted Objects")) {
						distinguishedName = "CN=" + rdnvalue.get(ldapSize - 1) + ",OU=" + rdnvalue.get(ldapSize - 2) + "," + getDomainDN(distinguishedName.substring(pos + offset));
					} else if (ldapSize >= 1 && (rdnvalue.get(ldapSize - 1).equalsIgnoreCase("DomainDnsZones") || rdnvalue.get(ldapSize - 1).equalsIgnoreCase("ForestDnsZones"))) {
						// 17 is the length of DC=DomainDnsZones and of DC=ForestDnsZones, so
						// DC=DomainDnsZones,DC=example,DC=com becomes
						// OU=DomainDnsZones,DC=example,DC=com.
						distinguishedName = "OU=" + rdnvalue.get(ldapSize - 1) + distinguishedName.substring(17);
					} else if (ldapSize >= 1 && (rdnvalue.get(ldapSize - 1).toLowerCase().startsWith("microsoftdns") || rdnvalue.get(ldapSize - 1).equalsIgnoreCase("LostAndFound"))) {
						distinguishedName = "CN=" + rdnvalue.get(ldapSize - 1) + ",OU=" + rdnvalue.get(ldapSize - 2) + "," + getDomainDN(distinguishedName.substring(pos + offset));
					}
				}
			}
			return distinguishedName;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return "";
		}
	}

	public static boolean isObjectDeleted(String distinguishedName) {
		// Both markers must appear, ignoring case: the escaped \0ADEL: text and the Deleted
		// Objects container.
		return distinguishedName != null && StringUtils.containsIgnoreCase(distinguishedName, "\\0ADEL:") && StringUtils.containsIgnoreCase(distinguishedName, "CN=Deleted Objects");
	}

	public static Boolean isRecycleBinEnabled(Properties domainDetails) {
		try {
			ArrayList attribValList = ADSNativeHandler.executeADQuery(domainDetails, new String[] { "msDS-EnabledFeature" }, "(&(objectCategory=*)(objectClass=crossRefContainer))", "CN=Configuration," + domainDetails.get("DEFAULT_NAMING_CONTEXT"));
			// Only the first result of the msDS-EnabledFeature query is checked, by comparing its
			// whole string form, ignoring case, with the Recycle Bin Feature entry under this
			// naming context's configuration partition.
			if (!attribValList.isEmpty() && String.valueOf(attribValList.get(0)).equalsIgnoreCase("{msDS-EnabledFeature=[CN=Recycle Bin Feature,CN=Optional Features,CN=Directory Service,CN=Windows NT,CN=Services,CN=Configuration," + domainDetails.get("DEFAULT_NAMING_CONTEXT") + "]}")) {
				return true;
			}
		} catch (Exception e) {
			LogWriter.GENERAL.severe(String.format("LdapUtil.isRecycleBinEnabled %s, %s", domainDetails.getProperty("DOMAIN_NAME"), e));
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Compiles the pattern on every call; replace follows Matcher rules, where $ and backslash are
	 * special.
	 */
	public static String replaceWithRegex(String content, String regex, String replace) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(content);
		content = matcher.replaceAll(replace);
		return content;
	}
}
