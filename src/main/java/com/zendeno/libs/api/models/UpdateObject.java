package com.zendeno.libs.api.models;

/**
 * The vendor's answer about the latest version of the application
 */
public class UpdateObject {

    /** The latest version */
    public int version;

    /** Whether the latest version is above the running one */
    public boolean haveUpdate;

}
