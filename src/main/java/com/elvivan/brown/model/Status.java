/*
 * Four user states; MemberListCell styles Offline users as disabled.
 */
package com.elvivan.brown.model;

public enum Status {
	Offline, Online, Walking, Driving;
}
