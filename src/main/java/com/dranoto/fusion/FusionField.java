/*
 * Holds one table column's id, name and type exactly as given, with package-only access.
 */
package com.dranoto.fusion;

public class FusionField {
	String columnId;
	String columnName;
	String columnType;

	public FusionField(String id, String name, String type) {
		columnId = id;
		columnName = name;
		columnType = type;
	}
}
