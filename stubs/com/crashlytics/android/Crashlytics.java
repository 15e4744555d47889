// Stand-in for Crashlytics (Fabric's crash reporting kit): a kit to hand to Fabric.with; it
// reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
