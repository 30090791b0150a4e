package com.obnodor.online.obnodor24.core;

import java.io.File;

public class MyFileManager {
    /** The folder for error reports in the app's own storage, ending in "/". */
    public String getErrorsPath() { return MySettings.getContext().getFilesDir() + "/errors/"; }

    /** Creates the folder when missing; returns whether it exists. */
    public boolean findFolderOrCreateIfNull(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
