package net.calnolor.mixin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls a mixin handler the way the host's merged method would: by name, with the target's arguments. */
final class Handlers {
    private Handlers() {}

    static void call(Object mixin, String handler, Object... args) throws Throwable {
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(handler)) {
                m.setAccessible(true);
                try {
                    m.invoke(mixin, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException(handler);
    }
}
