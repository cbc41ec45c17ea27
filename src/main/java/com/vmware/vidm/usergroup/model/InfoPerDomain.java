package com.vmware.vidm.usergroup.model;

/**
 * The number of users and groups in one domain. Built by a query whose counts come back as Long.
 */
public class InfoPerDomain {

    private final String name;
    private final int users;
    private final int groups;

    public InfoPerDomain(String name, Long users, Long groups) {
        this.name = name;
        this.users = users == null ? 0 : Math.toIntExact(users);
        this.groups = groups == null ? 0 : Math.toIntExact(groups);
    }

    public String getName() {
        return name;
    }

    public int getUsers() {
        return users;
    }

    public int getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return "InfoPerDomain{name='" + name + "', users=" + users + ", groups=" + groups + "}";
    }
}
