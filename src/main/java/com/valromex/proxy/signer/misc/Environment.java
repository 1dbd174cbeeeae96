/*
 * True when the os.name system property contains linux, in any letter case.
 */
package com.valromex.proxy.signer.misc;

public class Environment {

    public static boolean isLinux() {
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }
}
