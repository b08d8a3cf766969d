/*
 * Keys whose string form equals the constant's own name, so getName and toString return the same
 * text.
 */
package it.prinodor.syncmail.types;

public enum BundleParameters {
    ACCOUNT_NAME("ACCOUNT_NAME"),
    ACCOUNT_TYPE("ACCOUNT_TYPE"),
    DAY_OF_WEEK("DAY_OF_WEEK"),
    HOUR("HOUR"),
    MINUTE("MINUTE"),
    AUTHORITY("AUTHORITY"),
    ACTION("ACTION"),
    STATUS("STATUS");
	
	private String name;
	
	private BundleParameters(String aName) {
		name = aName;
	}
	
	public String getName() {
		return name;
	}
	public String toString() {
		return name;
	}
	
}
