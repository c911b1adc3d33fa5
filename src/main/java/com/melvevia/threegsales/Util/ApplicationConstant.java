package com.melvevia.threegsales.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public enum ApplicationConstant {
    INSTANCE;

    /** The app's backend, the setting backend.url. */
    public final String baseUrl = hostSetting("backend.url");
    public final String baseAppIconUrl = baseUrl + "AppIcon/";

    /** A host setting: the system property of that name, else src/main/resources/hosts.properties. */
    public static String hostSetting(String key) {
        String value = System.getProperty(key);
        if (value != null) return value;
        Properties hosts = new Properties();
        try (InputStream in = ApplicationConstant.class.getResourceAsStream("/hosts.properties")) {
            hosts.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("hosts.properties unreadable", e);
        }
        return hosts.getProperty(key);
    }
}
