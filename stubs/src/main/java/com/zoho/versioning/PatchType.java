// Stand-in for the versioning library's patch type: how a version relates to the installed one.
package com.zoho.versioning;

public enum PatchType
{
	SAME
}
