/*
 * Public-field record of a post. It holds the integer ids id, university_id, daid and paid, an
 * integer status, and strings for the company name, image, no, creation time, paname and daname.
 * The constructor's company argument is stored in companyname. Every other argument goes to the
 * field with the same name.
 */
package net.talnoria.daona.model;

public class Post {
	
	public Post(int id, int university_id, String company, String image,
			String no, int status, String createtime, int daid, int paid,
			String paname, String daname) {
		super();
		this.id = id;
		this.university_id = university_id;
		this.companyname = company;
		this.image = image;
		this.no = no;
		this.status = status;
		this.createtime = createtime;
		this.daid = daid;
		this.paid = paid;
		this.paname = paname;
		this.daname = daname;
	}
	public int id;
	public int daid;
	public int paid;
	public int university_id;
	public String companyname;
	public String image;
	public String no;
	public int status;
	public String createtime;
	public String paname;
	public String daname;

}
