/*
 * One directory node of a scan tree: the directory's File plus its ordered children, each a nested
 * LogicDir or a LogicFile, which StatesLogic walks to compare two scans.
 */
package com.obnodor.online.obnodor24.core.calls.CallListenerManager.LogicItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogicDir implements ILogicItem {
    private final File file;
    private final List<ILogicItem> files = new ArrayList<>();

    public LogicDir(File file) {
        this.file = file;
    }

    /**
     * Two overloads rather than one ILogicItem parameter keep children to these two classes, which
     * StatesLogic relies on when casting.
     */
    public void add(LogicDir item) {
        files.add(item);
    }

    public void add(LogicFile item) {
        files.add(item);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ILogicItem> getFiles() {
        return files;
    }

    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }
}
