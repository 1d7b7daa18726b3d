package io.fabric.sdk.android;

/**
 * Plain stand-in for a Fabric kit (see Fabric).
 */
public abstract class Kit {
}
