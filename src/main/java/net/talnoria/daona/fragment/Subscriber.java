/*
 * Declares an empty annotation type with no elements and default class-file retention.
 */
package net.talnoria.daona.fragment;

public @interface Subscriber {
}
