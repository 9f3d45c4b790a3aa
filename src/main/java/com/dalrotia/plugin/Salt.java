/*
 * Holds one row of the salt table: the numeric id and the salt text, which DatabaseHandler reads
 * and writes through the package-visible accessors.
 */
package com.dalrotia.plugin;

public class Salt {

    int id;
    String salt;

    // Empty constructor
    public Salt() {

    }

    // constructor
    public Salt(int id, String value) {
        this.id = id;
        this.salt = value;
    }

    protected int getID() {
        return this.id;
    }

    protected void setID(int id) {
        this.id = id;
    }

    protected String getValue() {
        return this.salt;
    }

    protected void setValue(String value) {
        this.salt = value;
    }
}
