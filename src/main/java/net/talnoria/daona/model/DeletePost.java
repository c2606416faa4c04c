/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package net.talnoria.daona.model;

public class DeletePost {

}
