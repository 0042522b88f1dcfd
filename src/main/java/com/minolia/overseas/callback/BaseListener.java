/*
 * Keeps a shared, weakly held list of listeners and routes integer event codes to annotated
 * methods by reflection. scanMethods must run before handle finds anything: it maps each code in a
 * Callback annotation to a Dispatcher for that method. visit walks the list newest first, dropping
 * collected listeners and passing live ones to a Visitor.
 */
package com.minolia.overseas.callback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseListener {

    /**
     * Shared by every subclass; copy-on-write iteration works on a snapshot, so visit can remove
     * dead entries while it loops.
     */
    public static CopyOnWriteArrayList<WeakReference<BaseListener>> mContainer = new CopyOnWriteArrayList<>();
    /**
     * Kept so detach removes exactly this entry, since WeakReference equality is by identity.
     */
    private WeakReference<BaseListener> mThisWeakRef = new WeakReference<>(this);

    public Map<Integer, IDispatcher> mEvents;
    private boolean scanned;

    public BaseListener() {
        // Index 0 puts the newest listener first in visit order.
        mContainer.add(0, mThisWeakRef);
        mEvents = new ConcurrentHashMap<>();
    }

    public void detach() {
        mContainer.remove(mThisWeakRef);
    }

    /**
     * Returns false only when no method is mapped to the event; the dispatcher's own result is
     * ignored.
     */
    public boolean handle(int eventType, Object... objects) {
        IDispatcher dispatcher = mEvents.get(eventType);
        if (dispatcher == null) {
            return false;
        }
        dispatcher.dispatch(objects);
        return true;
    }

    public boolean hasScanned() {
        return scanned;
    }

    /**
     * Methods come from this object's runtime class, but obj is the instance they are invoked on.
     * Child classes are searched first, and an event already mapped, even by an earlier scan,
     * keeps its first method.
     */
    public void scanMethods(Object obj) {
        List<Method> methods = searchDeclaredMethods(getClass(), BaseListener.class);
        if (methods == null || methods.isEmpty()) {
            scanned = true;
            return;
        }
        for (Method method : methods) {
            Callback annotation = method.getAnnotation(Callback.class);
            if (annotation == null) {
                continue;
            }
            int[] events = annotation.event();
            IDispatcher invocationHandler = new Dispatcher(obj, method);
            for (int event : events) {
                // 同一事件类型,只有第一个方法有效
                if (!mEvents.containsKey(event)) {
                    mEvents.put(event, invocationHandler);
                }
            }
        }
        scanned = true;
    }

    /**
     * Walks from childClass up to but not including parentClass; returns null when no class on the
     * way declared any method.
     */
    private List<Method> searchDeclaredMethods(Class<?> childClass, Class<?> parentClass) {
        List<Method> methods = null;
        Class<?> clazz = childClass;
        while (clazz != parentClass) {
            Method[] tmp = clazz.getDeclaredMethods();
            if (tmp == null || tmp.length <= 0) {
                clazz = clazz.getSuperclass();
                continue;
            }
            if (methods == null) {
                methods = new ArrayList<>(tmp.length);
            }
            methods.addAll(Arrays.asList(tmp));
            clazz = clazz.getSuperclass();
        }
        return methods;
    }

    /**
     * 回调接口，子类需要自己实现。
     *
     * @param <T>
     */
    public interface Visitor<T> {
        void visit(T listener, int eventType, Object... arg);
    }

    /**
     * 遍历所有的listener并回调
     *
     * @param visitor
     * @param eventType
     * @param args
     * @param <T>
     */
    public static <T> void visit(Visitor<T> visitor, int eventType, Object... args) {
        for (WeakReference<BaseListener> wkListener : mContainer) {
            BaseListener baseListener = wkListener.get();
            if (baseListener == null) {
                //清除无效的引用
                mContainer.remove(wkListener);
            } else {
                // The cast is unchecked; a wrong T shows up as a ClassCastException inside the
                // visitor.
                visitor.visit((T) baseListener, eventType, args);
            }
        }
    }
}
