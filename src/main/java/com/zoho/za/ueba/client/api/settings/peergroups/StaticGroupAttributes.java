/*
 * Fixed list of seven grouping attributes, each with an LDAP name, a display name and a linked
 * flag; only GROUP is linked. PeerGroupsHandler seeds one table row per constant, and later
 * enables a row by matching its display name.
 */
package com.zoho.za.ueba.client.api.settings.peergroups;

public enum StaticGroupAttributes {

        TITLE("title", "Title", false),
        DEPARTMENT("department", "Department", false),
        DIVISION("division", "Division", false),
        MANAGER("manager", "Manager", false),
        COUNTRY("c", "Country", false),
        LOCATION("l", "Location", false),
        GROUP("sAMAccountName", "Group", true);

        /**
         * Some LDAP names are short forms, for example "c" for Country and "l" for Location.
         */
        private final String ldapName;
        private final String displayName;
        private final boolean isLinkedAttribute;

        private StaticGroupAttributes(String ldapName, String displayName, boolean isLinkedAttribute) {
                this.ldapName = ldapName;
                this.displayName = displayName;
                this.isLinkedAttribute = isLinkedAttribute;
        }

        public String getLdapName() {
                return this.ldapName;
        }

        public String getDisplayName() {
                return this.displayName;
        }

        public boolean isLinkedAttribute(){
                return this.isLinkedAttribute;
        }


}
