/*
 * Saves or drops the PIN under the password key of config.properties in the working directory,
 * keeping the file's other keys such as atrs. The file is loaded when present, changed in memory
 * and rewritten whole. IO errors are logged and never thrown.
 */
package com.valromex.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainForm {

    private static final Logger logger = LoggerFactory.getLogger(MainForm.class);

    public static void saveOrRemovePasswordProp(boolean save, String pin) {
        File file = new File("config.properties");
        Properties props = new Properties();
        try {
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            if (save) {
                props.setProperty("password", pin);
            } else {
                props.remove("password");
            }
            try (OutputStream out = new FileOutputStream(file)) {
                // A null comment writes no comment line, though Properties still writes a date
                // line first.
                props.store(out, null);
            }
        } catch (IOException e) {
            logger.error("Ayarlar kaydedilemedi: ", e);
        }
    }
}
