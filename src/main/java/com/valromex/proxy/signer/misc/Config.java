/*
 * Reads the comma-separated atrs key of config.properties in the working directory into an array,
 * without trimming. Gives null when the file can't be read or the key is missing.
 */
package com.valromex.proxy.signer.misc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

    public static String[] getATRs() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("config.properties")) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        String atrs = props.getProperty("atrs");
        return atrs == null ? null : atrs.split(",");
    }
}
