/*
 * Enum listing twelve push event kinds in lower camel case.
 */
package com.elvivan.brown.model;

public enum PushEvent {
	sync,
	joinGroup,
	updateTimeBomb,
	timeBombExpired,
	timeBombLeft,
	enterPlace,
	leavePlace,
	addPlace,
	deletePlace,
	updatePlace,
	multiDeviceLogin,
	banUser,
	;
}
