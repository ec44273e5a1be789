package com.ralvanix.virtualprinter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvanix.virtualprinter";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.3";
  public static final String MQTT_BROKER_URI = "tcp://broker.emqx.io:1883";
  public static final String MQTT_USERNAME = "";
  public static final String MQTT_PASSWORD = "";
  public static final String MQTT_TOPIC = "aase/p6/k7m4q9x2/inbox";
  public static final String WEBDAV_USERNAME = "webdav-user@mail.example";
  public static final String WEBDAV_PASSWORD = "YOUR_WEBDAV_PASSWORD";
  public static final String READISLAND_BASE_URL = "https://www.reading-service.example/readisland";
  public static final String INBOX_DIR = "/sdcard/VirtualPrinter_Inbox";
}
