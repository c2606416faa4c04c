/*
 * Public-field pair of a time string and a message text, both set by the constructor.
 */
package net.talnoria.daona.model;

public class ResultMessage {
	
	public ResultMessage(String time, String message) {
		super();
		this.time = time;
		this.message = message;

	}
	public String time;
	public String message;

}
