/*
 * Marks a method, kept at runtime for reflection, with the event codes it handles.
 */
package com.minolia.overseas.callback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Callback {
    int[] event();
}
