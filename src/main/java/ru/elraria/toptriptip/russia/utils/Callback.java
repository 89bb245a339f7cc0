/*
 * Reports an asynchronous outcome: an untyped result on success or an error message.
 */
package ru.elraria.toptriptip.russia.utils;

public interface Callback {
    void onSuccess(Object result);
    void onError(String message);
}
