package com.obnodor.online.obnodor24.core.calls.service;

import java.util.Date;

/**
 * The call in progress, as the phone-state receiver sees it.
 */
public class SimpleCall {
    public String number;
    public String filePath;
    public Date timeStart;
    public Date timeEnd;

    @Override
    public String toString() {
        return "SimpleCall{number=" + number + ", filePath=" + filePath
                + ", timeStart=" + timeStart + ", timeEnd=" + timeEnd + "}";
    }
}
