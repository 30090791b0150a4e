package com.obnodor.online.obnodor24.core.calls.CallListenerManager.StateItem;

import java.io.File;
import java.util.List;

/**
 * An item of a scan marked against the previous scan. A directory holds its marked children.
 */
public interface IStateItem {
    EState getState();
    boolean isFile();
    List<IStateItem> getFiles();
    File getFile();
    String getName();
}
