package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Stand-in for the maker's i18n library: every message method of the created instance formats its
 * {@link DefaultString} with the method's arguments.
 */
public final class LocalizableFactory {

    public static <T> T create(Class<T> messages) {
        return messages.cast(Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] { messages },
                (proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(), args)));
    }

    private LocalizableFactory() {
    }
}
