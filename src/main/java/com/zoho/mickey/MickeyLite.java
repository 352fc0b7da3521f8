package com.zoho.mickey;

/**
 * Provides the name, version and description of the Mickey Lite module.
 */
public class MickeyLite 
{    
    /**
     * Returns the descriptive name of the module.
     * @return module descriptive name
     */
    public String name()
    {
        return "AdventNetMickeyLite";
    }
    
	/**
     * Returns the version of the module.
     * @return module version
     */
	public String version()
    {
        return "M9_30";
    }    
    
	/**
     * Returns the description of the module.
     * @return module description
     */
	public String description()
    {
        return "Micro Kernel Framework";
    }    
    
	/**
	 * Compares two versions given as integer strings.
	 * This returns -1 if the first version is less than the
	 * second version, 0 if the first version is equal to
	 * the second version and 1 if the first version is greater than
	 * the second version.
	 * @return -1 if the first version is less, 0 if equal and 1 if greater
	 */
	public int compare(String version1, String version2)
	{
		// Both strings must parse as decimal int values, so "9" is below "10" here even though it
		// sorts after it as text. A null, blank or non-numeric value such as "M9_30" throws
		// NumberFormatException instead of returning a result.
		return (new Integer(version1).compareTo(new Integer (version2)));
	}
}
