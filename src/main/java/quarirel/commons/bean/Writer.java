/*
 * Plain holder for a writer's login details and status flags plus the linked User, built either
 * empty or with every field at once.
 */
package quarirel.commons.bean;

import java.util.Date;

public class Writer{
    public boolean validated;
    public Date    last_login;
    public String  login_hash;
    public String  profile_fields;
    public boolean active;
    public boolean is_driver;
    public User    user;
    public Writer(){
    }
    public Writer(boolean validated, Date last_login, String login_hash, String profile_fields, boolean active, boolean is_driver, User user){
        this.validated      = validated;
        this.last_login     = last_login;
        this.login_hash     = login_hash;
        this.profile_fields = profile_fields;
        this.active         = active;
        this.is_driver      = is_driver;
        this.user           = user;
    }
    /**
     * Shows the linked user's name, and an empty string when no user is set, so printing a Writer
     * without a user does not throw.
     */
    @Override public String toString(){
        return this.user != null ? this.user.name : "";
    }
}
