/*
 * Same shape as delete: a single public integer id assigned by the constructor.
 */
package net.talnoria.daona.model;

public class delete2 {
	
	public delete2(int id) {
		super();
		this.id = id;
	}

	public int id;

}
