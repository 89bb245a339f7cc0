// Stand-in for com.crashlytics.android.Crashlytics (Fabric kit, not served): a kit that Fabric.with logs.
package com.crashlytics.android;

public class Crashlytics {
}
