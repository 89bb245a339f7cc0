/*
 * Defines a one-method callback that performs an action on a value of type T.
 */
package ru.elraria.toptriptip.russia.utils;

public interface Actor<T> {
    
    void act(T t);
}
