/*
 * Holds read and write permission flags, one pair per area of the app.
 */
package quarirel.commons.bean;

public class Right {
    /**
     * Every flag starts false, so an instance that is never filled in grants nothing.
     */
    public boolean panel_read = false;
    public boolean panel_accept = false;
    public boolean my_preferences_write = false;
    public boolean my_preferences_read = false;
    public boolean freights_read = false;
    public boolean my_drivers_write = false;
    public boolean my_drivers_read = false;
    public boolean my_trucks_write = false;
    public boolean my_trucks_read = false;
    public boolean my_profile_write = false;
    public boolean my_profile_read = false;
    public boolean my_write = false;
    public boolean my_read = false;
    public boolean cc_write = false;
    public boolean cc_read = false;
}
