/*
 * How StatesLogic marks each scanned item against the previous scan.
 */
package com.obnodor.online.obnodor24.core.calls.CallListenerManager.StateItem;

public enum EState { NONE, ADDED, MODIFIED, REMOVED }
