/*
 * Stand-in for the uni-app SDK (io.dcloud.feature.uniapp), which no registry serves: only the
 * members that this plug-in uses. The example host in example/ plays the uni-app runtime.
 */
package io.dcloud.feature.uniapp.ui.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the setter of a component property, named as the page writes it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniComponentProp {
    String name();
}
