/*
 * Holds a copy of a User, made through the copy constructor, together with a time the caller
 * records as the database update time.
 */
package com.elvivan.brown.model;

public class UserCache extends User {

	private static final long serialVersionUID = 7242993613546175252L;

	private long fDbUpdateTime;
	
	public UserCache(User user) {
		super(user);
	}
	
	public long getDbUpdateTime() {
		return fDbUpdateTime;
	}
	
	public void setDbUpdateTime(long updateTime) {
		this.fDbUpdateTime = updateTime;
	}
}
