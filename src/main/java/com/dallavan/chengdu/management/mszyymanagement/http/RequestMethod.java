/*
 * Enumerates request kinds; its constants tag requests for callback dispatch.
 */
package com.dallavan.chengdu.management.mszyymanagement.http;

public enum RequestMethod {
    /**
     * 检测更新
     */
    check_update,

}
