/*
 * Singleton that publishes an event by visiting each live listener, scanning a listener's
 * annotated methods the first time it is visited.
 */
package com.minolia.overseas.callback;

public class Publisher implements IPublisher {

    private BaseListener.Visitor<BaseListener> mVisitor = new BaseListener.Visitor<BaseListener>() {
        @Override
        public void visit(BaseListener listener, int eventType, Object... arg) {
            // Scanned once per listener, with the listener itself as the invocation target.
            if (!listener.hasScanned()) {
                listener.scanMethods(listener);
            }
            listener.handle(eventType, arg);
        }
    };

    private static Publisher instance;
    public static Publisher instance() {
        if (instance == null) {
            instance = new Publisher();
        }
        return instance;
    }

    @Override
    public void publish(int eventType, Object... objs) {
        BaseListener.visit(mVisitor, eventType, objs);
    }
}
