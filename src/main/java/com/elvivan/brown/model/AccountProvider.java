/*
 * Enum of the two account providers, in declaration order.
 */
package com.elvivan.brown.model;

public enum AccountProvider {
	Line, Facebook;
}
