/*
 * Receives HTTP outcomes, tagged with the event passed when requesting.
 */
package com.dallavan.chengdu.management.mszyymanagement.http;

public interface OnRequestListener {
    void success(RequestEvents<Enum<?>> action, Object result);

    void fail(RequestEvents<Enum<?>> action, Object ex);
}
