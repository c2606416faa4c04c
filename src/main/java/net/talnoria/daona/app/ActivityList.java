/*
 * Holds a process-wide, mutable list of Activity instances, shared through a static field.
 */
package net.talnoria.daona.app;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityList {
	public static ArrayList<Activity> list=new ArrayList<Activity>();
}
