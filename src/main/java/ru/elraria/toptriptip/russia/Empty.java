/*
 * Enum with one constant, so its only value is INSTANCE.
 */
package ru.elraria.toptriptip.russia;

public enum Empty {
    INSTANCE;
}
