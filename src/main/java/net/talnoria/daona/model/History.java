/*
 * Public-field record of a history entry: an id, a time string and company name, number, image and
 * code. The constructor sets all of these. message is not a constructor argument, so it stays null
 * until something assigns it.
 */
package net.talnoria.daona.model;

public class History {
	
	public History(int id, String time, String companyname, String companyno,
			String companyimage,String companycode) {
		super();
		this.id = id;
		this.time = time;
		this.companyname = companyname;
		this.companyno = companyno;
		this.companyimage = companyimage;
		this.companycode = companycode;
	}
	public int id;
	public String time;
	public String companyname;
	public String companyno;
	public String companyimage;
	public String companycode;
	public String message;

}
