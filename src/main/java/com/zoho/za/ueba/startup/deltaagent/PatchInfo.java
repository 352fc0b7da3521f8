/*
 * Describes the product to the versioning library as a component, with its name and build number
 * taken from build properties.
 */
package com.zoho.za.ueba.startup.deltaagent;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;
import com.zoho.za.ueba.common.util.GeneralUtil;

public class PatchInfo implements Component{

    public int compare(String v1, String v2) {

        // Versions compare as whole numbers, so "10" ranks above "9"; a value that is not an
        // integer makes this throw NumberFormatException.
        return new Integer(v1).compareTo(new Integer(v2));
    }

    public PatchType getPatchType(String version) {
        // The version argument is ignored, so every version gets the same patch type.
        return PatchType.SAME;
    }

    public String name() {
        return GeneralUtil.getBuildProperty("product.name");
    }

    public String version() {

        return GeneralUtil.getBuildProperty("product.build_number");

    }

    public String description() {
        return "User and entity behaviour analytics tool";
    }

    public String[] componentType() {
        return new String[0];
    }

    public String[][] dependencies() {
        return new String[][]{{"Versioning","4.0.0"}};
    }
}
