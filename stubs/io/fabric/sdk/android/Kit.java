/* Stand-in for the Fabric SDK: a service started through Fabric.with. */
package io.fabric.sdk.android;

public abstract class Kit {
}
