/*
 * Wraps a tag value so request callbacks know which call answered.
 */
package com.dallavan.chengdu.management.mszyymanagement.http;

public class RequestEvents<T> {
    /**
     * 匹配onSuccess的判断的case
     */
    public T type;
    public RequestEvents(T type){
        this.type = type;
    }
}
