package com.obnodor.online.obnodor24.core.calls.CallListenerManager.LogicItem;

import java.io.File;

/**
 * One entry of a directory scan: a file or a directory, as it was when scanned.
 */
public interface ILogicItem {
    String getName();
    File getFile();
}
