/*
 * Logs events through the AppMeasurement class, reached only by reflection so that no compile-time
 * dependency on it exists. getEventLogger loads the class with the context's class loader, gets an
 * instance through its static getInstance(Context), and looks up logEventInternal(String, String,
 * Bundle). It returns a logger only if all three steps succeed. Each logged event is then one
 * reflective call on that cached instance and method.
 */
package com.crashlytics.android.answers;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Method;

public class AppMeasurementEventLogger implements EventLogger {

    private final Object instance;
    private final Method logEventMethod;

    /**
     * Returns null when the class, its instance or the method is unavailable, so callers must
     * check for null before logging.
     */
    public static EventLogger getEventLogger(Context context) {
        EventLogger eventLogger = null;
        Class clazz = findAppMeasurementClass(context);
        if (clazz != null) {
            Object instance = createAppMeasurement(context, clazz);
            if (instance != null) {
                Method logEventMethod = findLogEventMethod(context, clazz);
                if (logEventMethod != null) {
                    eventLogger = new AppMeasurementEventLogger(instance, logEventMethod);
                }
            }
        }

        return eventLogger;
    }

    private static Class findAppMeasurementClass(Context context) {
        Class clazz = null;
        try {
            ClassLoader classLoader = context.getClassLoader();
            clazz = classLoader.loadClass("com.google.android.gms.measurement.AppMeasurement");
        } catch (Exception e) {
        }

        return clazz;
    }

    private static Object createAppMeasurement(Context context, Class clazz) {
        Object obj = null;
        try {
            Method instanceMethod = clazz.getDeclaredMethod("getInstance", Context.class);
            // The Class object is passed as the receiver; for a static method, reflection ignores
            // the receiver.
            obj = instanceMethod.invoke(clazz, context);
        } catch (Exception e) {
        }
        return obj;
    }

    private static Method findLogEventMethod(Context context, Class clazz) {
        Method method = null;
        try {
            // getDeclaredMethod finds only methods declared on this exact class, including
            // non-public ones, and not inherited ones.
            method = clazz.getDeclaredMethod("logEventInternal",
                    String.class, String.class, Bundle.class);
        } catch (Exception e) {
        }
        return method;
    }

    public AppMeasurementEventLogger(Object obj, Method method) {
        instance = obj;
        logEventMethod = method;
    }

    @Override
    public void logEvent(String name, Bundle params) {
        // Events logged without an explicit origin are tagged with the origin "fab".
        logEvent("fab", name, params);
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        try {
            // Any exception from the reflective call is swallowed, so a logging failure never
            // reaches the caller.
            logEventMethod.invoke(instance, origin, name, params);
        } catch (Exception e) {
        }
    }
}
