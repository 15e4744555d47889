/*
 * Lists three tracker kinds as constants: app, global and ecommerce.
 */
package quarirel.trucker.ui.custom;

public enum TrackerName {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER,
}
