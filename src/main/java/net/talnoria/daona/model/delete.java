/*
 * Holds a single public integer id, which the constructor assigns.
 */
package net.talnoria.daona.model;

public class delete {
	
	public delete(int id) {
		super();
		this.id = id;
	}

	public int id;

}
