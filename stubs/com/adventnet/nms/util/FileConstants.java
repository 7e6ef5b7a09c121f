// Stand-in for the central server's framework class FileConstants.
package com.adventnet.nms.util;

public class FileConstants {
    //Folder for the uploaded upgrade failure logs, from system property support.dir
    public static final String SUPPORT_DIR = System.getProperty("support.dir", "support");
}
