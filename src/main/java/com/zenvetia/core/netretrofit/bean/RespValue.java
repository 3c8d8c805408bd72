/*
 * One accessor shared by response beans, typed by the value they carry.
 */
package com.zenvetia.core.netretrofit.bean;

/**
 * The value a response carries, or null when it has none.
 */
public interface RespValue<T> {
    T getValue();
}
