/* Stand-in for the host API (SAL/UPM), which no registry serves: only what the project calls. */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T>
{
    private final T value;

    private Option(T value)
    {
        this.value = value;
    }

    public static <T> Option<T> some(T value)
    {
        return new Option<>(value);
    }

    public static <T> Option<T> none()
    {
        return new Option<>(null);
    }

    public boolean isDefined()
    {
        return value != null;
    }

    public T get()
    {
        if (value == null)
        {
            throw new NoSuchElementException("none");
        }
        return value;
    }
}
