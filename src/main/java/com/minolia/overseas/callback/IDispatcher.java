/*
 * Runs one mapped callback with event arguments; true when it ran.
 */
package com.minolia.overseas.callback;

public interface IDispatcher {
    boolean dispatch(Object... objects);
}
