package net.talnoria.daona.model;

/**
 * Holds a courier company's id, name, code and image file name, all set by the one constructor.
 */
public class Company {

	public Company(int id, String name, String code, String image) {
		super();
		this.id = id;
		this.name = name;
		this.code = code;
		this.image = image;
	}
	public int id;
	public String name;
	public String code;
	public String image;

}
