/*
 * Empty class in the reciver package that declares no fields or methods.
 */
package net.talnoria.daona.reciver;

public class MyPushReciver {
	
}
