package net.talnoria.daona.model;

/**
 * Holds one saved address: its own id, uid, and the contact's name, phone and street address.
 */
public class PostAddress {

	public PostAddress(int id, int uid, String name, String phone,
			String address) {
		super();
		this.id = id;
		this.uid = uid;
		this.name = name;
		this.phone = phone;
		this.address = address;
	}
	public int id;
	public int uid;
	public String name;
	public String phone;
	public String address;

}
