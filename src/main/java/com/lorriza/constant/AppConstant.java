/*
 * Holds the local broadcast action for push notifications, a production server switch that starts
 * on, and key names for device id, push token, device type, device language and date id and value.
 */
package com.lorriza.constant;

public class AppConstant {
    public static final String WEGO_NOTIFICATION = "WEGO_NOTIFICATION";
    public static boolean IS_PRODUCTION_ENABLE = true;        //production server

    public static String DEVICE_ID = "device_id";
    public static String PUSH_TOKEN = "token";
    public static String DEVICE_TYPE = "device_type";
    public static String DEVICE_LANGUAGE = "device_language";
    public static String DATE_ID = "id";
    public static String DATE_VALUE = "value";
 }
