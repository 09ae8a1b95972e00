package com.dallavan.chengdu.management.mszyymanagement;

public class Config {
    public static final String TENANTPCODE = "mszyy";

    // The update server; the system property "server" points it elsewhere.
    public static String getServer() {
        return System.getProperty("server", "http://203.0.113.10:9092");
    }
}
