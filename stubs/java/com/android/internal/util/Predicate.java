package com.android.internal.util;

/**
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which ACRA 4.9.2 uses
 * (IOUtils.streamToString, from ACRA.init). Phones still have it for apps targeting SDK 28;
 * Robolectric's android-all for SDK 35 no longer holds it.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
