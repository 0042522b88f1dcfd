/*
 * Invokes one reflected method, static or on a weakly held target, passing event arguments only
 * when the method declares parameters.
 */
package com.minolia.overseas.callback;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Dispatcher implements IDispatcher {

    private WeakReference<Object> targetRef;
    private Method method;
    private boolean isStatic;
    private boolean noParam;

    public Dispatcher(Object object, Method method) {
        // Weak, so registration does not keep the target alive; dispatch returns false once it is
        // collected.
        this.targetRef = new WeakReference<>(object);
        this.method = method;

        // Lets private callback methods be invoked.
        this.method.setAccessible(true);
        this.isStatic = Modifier.isStatic(this.method.getModifiers());

        Class<?>[] types = this.method.getParameterTypes();
        // A zero-parameter method is called with no arguments, whatever the event carried.
        this.noParam = null == types || types.length == 0;
    }

    @Override
    public boolean dispatch(Object... args) {
        try {
            //反射调用静态方法
            if (this.isStatic) {
                if (this.noParam) {
                    this.method.invoke(null);
                } else {
                    this.method.invoke(null, args);
                }
            } else {
                //反射调用对象方法
                Object target = this.targetRef.get();
                if (target == null) return false;
                if (this.noParam) {
                    this.method.invoke(target);
                } else {
                    // Arguments must match in count and type: a (int, String) method works for
                    // publish(5, 3, "x"), but publish(5) raises IllegalArgumentException and
                    // returns false.
                    this.method.invoke(target, args);
                }
            }

            return true;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Returns false when the target has been collected or the call fails. Exceptions thrown
        // inside the callback arrive wrapped and stop here, their trace printed.
        return false;
    }
}
