/*
 * Builds a log message from text fragments, each tagged with the color that was active when it was
 * appended. The message renders either as plain text or with ANSI color escapes.
 */
package dev.gardetia.lib.util.Logging;

import java.util.ArrayList;

class Message implements IMessage
{
    public static final String ANSI_RESET = "\u001B[0m";
    public static final String ANSI_BLACK = "\u001B[30m";
    public static final String ANSI_RED = "\u001B[31m";
    public static final String ANSI_GREEN = "\u001B[32m";
    public static final String ANSI_YELLOW = "\u001B[33m";
    public static final String ANSI_BLUE = "\u001B[34m";
    public static final String ANSI_PURPLE = "\u001B[35m";
    public static final String ANSI_CYAN = "\u001B[36m";
    public static final String ANSI_WHITE = "\u001B[37m";

    /**
     * Applies to every later append until it is changed; NONE renders as no escape code.
     */
    private ILogger.EColors currColor = ILogger.EColors.NONE;

    /**
     * getBody returns this list itself, so changes made by callers alter the message.
     */
    private final ArrayList<LString> arr = new ArrayList<>();

    public Message setColor(ILogger.EColors color)
    {
        currColor = color;
        return this;
    }

    /**
     * The color is captured now, so setColor affects only later fragments. For example,
     * setColor(RED).append("a").setColor(GREEN).append("b") renders colored as the red code, a,
     * the green code, b, while toString gives ab.
     */
    public Message append(String str)
    {
        arr.add(new LString(str, currColor));
        return this;
    }

    @Override
    public ArrayList<LString> getBody()
    {return arr;}

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for (LString obj: arr) builder.append(obj.string);
        return builder.toString();
    }

    @Override
    public String toColoredString()
    {
        StringBuilder builder = new StringBuilder();
        // Each fragment gets its own prefix, even when its color repeats the previous one.
        for (LString obj: arr) builder.append(convertColor(obj.color) + obj.string);
        return builder.toString();
    }

    private String convertColor(ILogger.EColors color)
    {
        switch (color)
        {
            case NONE: return "";
            case RESET: return  ANSI_RESET;
            case BLACK: return  ANSI_BLACK;
            case RED: return ANSI_RED;
            case GREEN: return  ANSI_GREEN;
            case YELLOW: return  ANSI_YELLOW;
            case BLUE: return  ANSI_BLUE;
            case PURPLE: return  ANSI_PURPLE;
            case CYAN: return  ANSI_CYAN;
            case WHITE: return  ANSI_WHITE;
            default: return  "";
        }
    }
}
