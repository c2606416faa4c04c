/*
 * Plain data record of a delivery message: a numeric id, the message text and its creation time
 * string. The constructor fills all three public fields.
 */
package net.talnoria.daona.model;

public class Delivery {
	
	public Delivery(int id, String message, String createtime) {
		super();
		this.id = id;
		this.message = message;
		this.createtime = createtime;
	}
	public int id;
	public String message;
	public String createtime;

}
