/*
 * Enum of the two client platforms, Android and iOS.
 */
package com.elvivan.brown.model;

public enum Platform {
	Android, iOS;
}
