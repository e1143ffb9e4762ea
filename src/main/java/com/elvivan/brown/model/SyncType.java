/*
 * Enum of the two sync kinds, doReport and doSync.
 */
package com.elvivan.brown.model;

public enum SyncType {
	doReport,
	doSync;
}
