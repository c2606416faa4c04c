/*
 * Public-field record of a delivery address. It holds an id, a city id, a name, a phone, the
 * address text and the city and province names. The constructor assigns each field directly from
 * the argument of the same meaning.
 */
package net.talnoria.daona.model;

public class DeliveryAddress {
	
	public DeliveryAddress(int id, int cityid, String name, String phone,
			String address, String cityname, String provincename) {
		super();
		this.id = id;
		this.cityid = cityid;
		this.provincename = provincename;
		this.name = name;
		this.phone = phone;
		this.address = address;
		this.cityname = cityname;
	}
	public int id;
	public int cityid;
	public String provincename;
	public String name;
	public String phone;
	public String address;
	public String cityname;
}
