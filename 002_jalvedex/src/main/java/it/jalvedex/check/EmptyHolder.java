/*
 * Declares an empty public class with no fields or methods.
 */
package it.jalvedex.check;

public class EmptyHolder {}
