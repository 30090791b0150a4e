package dev.gardetia.lib.util.Logging;

import java.util.ArrayList;

interface IMessage {
    ArrayList<LString> getBody();
    String toString();
    String toColoredString();
}
