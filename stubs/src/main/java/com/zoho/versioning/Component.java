// Stand-in for the versioning library's component: a product part with a name, version and
// dependencies that patches are matched against.
package com.zoho.versioning;

public interface Component
{
	int compare(String version1, String version2);

	PatchType getPatchType(String version);

	String name();

	String version();

	String description();

	String[] componentType();

	String[][] dependencies();
}
