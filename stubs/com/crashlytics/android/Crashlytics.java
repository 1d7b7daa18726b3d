package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Plain stand-in for the Crashlytics crash reporter, which no registry serves: it reports nothing.
 */
public class Crashlytics extends Kit {
}
