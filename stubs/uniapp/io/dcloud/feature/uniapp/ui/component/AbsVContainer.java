/*
 * Stand-in for the uni-app SDK (io.dcloud.feature.uniapp), which no registry serves: only the
 * members that this plug-in uses. The example host in example/ plays the uni-app runtime.
 */
package io.dcloud.feature.uniapp.ui.component;

/** A component that holds other components. */
public abstract class AbsVContainer {
}
