/*
 * Holds fixed base URLs for the mobile site, its loader page and the API, plus two static debug
 * logging switches that start off and can be changed.
 */
package com.lorriza.apicommunicator;

public class Config {
    public final static String PROD_BASE_URL = "https://mobile.carshare.example/";
    public final static String TEST_BASE_URL =  "https://mobile.carshare.example/";

    public final static String LOADER_URL = "https://mobile.carshare.example/loader.html";

    public final static String API_URL = "https://api.carshare.example/api/";
    public static boolean IS_WEGO_DEBUG_ON=false;
    public static boolean IS_WEGO_DEBUG_FILE_LOG_ON=false;
}
