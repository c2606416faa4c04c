/*
 * Holds a city's id and name as returned by the server.
 */
package net.talnoria.daona.model;

public class City {

	public City(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}
	public int id;
	public String name;

}
