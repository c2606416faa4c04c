/*
 * Wraps a single private int taken from the constructor and declares nothing else.
 */
package net.talnoria.daona.model;

public class PayComplete {
	
	private int i;
	
	public PayComplete(int i){
		this.i = i;
	}

}
