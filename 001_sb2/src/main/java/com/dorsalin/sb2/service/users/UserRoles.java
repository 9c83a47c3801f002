/*
 * Role name constants used to grant and check user roles.
 */
package com.dorsalin.sb2.service.users;

public class UserRoles {

    public static final String OPERATOR = "operator";
    public static final String ADMIN = "admin";
    public static final String TECH = "tech";

}
