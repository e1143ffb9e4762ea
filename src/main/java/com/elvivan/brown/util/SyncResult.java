/*
 * Pairs a group list with a user list, keeping the given references without copying; only the
 * getters expose them.
 */
package com.elvivan.brown.util;

import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.User;

import java.util.List;

public class SyncResult {

    private List<Group> fGroups;
    private final List<User> fUsers;

    public SyncResult(List<Group> groups, List<User> users) {
        fGroups = groups;
        fUsers = users;
    }

    public List<User> getUsers() {
        return fUsers;
    }

    public List<Group> getGroups() {
        return fGroups;
    }

}
