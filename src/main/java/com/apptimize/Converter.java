/*
 * A two-way mapping between a source type and a target type that also exposes both classes at run
 * time.
 */
package com.apptimize;

public interface Converter<S, T> {

    T convert(S object);

    S convertBack(T object);

    Class<S> getSourceClass();

    Class<T> getTargetClass();
}
