/*
 * Pairs a Fusion Table's id with its name for one list row.
 */
package com.dranoto.fusion;

public class FusionTable {
	public String id;
	public String name;
	
	public FusionTable(String id, String name) {
		this.id = id; 
		this.name = name;
	}
}
