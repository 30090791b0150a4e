package com.obnodor.online.obnodor24.core.calls.CallListenerManager.LogicItem;

import java.io.File;

/**
 * Keeps the size and date the file had when scanned, so a later scan can tell it changed.
 */
public class LogicFile implements ILogicItem {
    private final File file;
    public final long size;
    public final long lastModified;

    public LogicFile(File file) {
        this.file = file;
        this.size = file.length();
        this.lastModified = file.lastModified();
    }

    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }
}
