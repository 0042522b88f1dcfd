/*
 * Contract for sending an event code with arguments to listeners.
 */
package com.minolia.overseas.callback;

public interface IPublisher {
    void publish(int eventType, Object... objs);
}
