/*
 * Builds server URLs and issues tagged GET requests via HttpRequest.
 */
package com.dallavan.chengdu.management.mszyymanagement.http;

import com.dallavan.chengdu.management.mszyymanagement.Config;

public class RequestService {
    /**
     * 检测apk更新
     */
    public static void CheckUpdate(OnRequestListener onRequestListener) {
        // Query fixes platform=1 plus the configured tenant code.
        String url = Config.getServer() + "/ManagementPlatform/getVersion"+"?tenantpCode="+ Config.TENANTPCODE+"&platform=1";
        HttpRequest.getInstance().get(onRequestListener,new RequestEvents<RequestMethod>(RequestMethod.check_update),url);
    }

}
