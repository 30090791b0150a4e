package dev.gardetia.lib.util.Logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Levels i, d, w, e. A method's suffix names its outputs: none = the default output,
 * "of" = the file output only, "ocf" = the console and the file. Output numbers are bits,
 * CONSOLE = 1 and FILE = 2 (3 = both); setDefaultOutput takes one and starts at CONSOLE.
 * The console is ILoggerConsoleFactory (System.out until one is set), the file
 * ILoggerOutputFactory (nothing until one is set). Colours go to the console only, and only
 * after setOnOffColor(true). In the colorMode forms colorMode is an EColors ordinal for the title.
 */
public abstract class ILogger {
    public static final int CONSOLE = 1, FILE = 2;

    /** Frames skipped, beyond the logger's own, when the current stack is printed. */
    public int STACKTRACE_INNER_OFFSET;

    public enum EColors { NONE, RESET, BLACK, RED, GREEN, YELLOW, BLUE, PURPLE, CYAN, WHITE }

    private ILoggerOutputFactory output;
    private ILoggerConsoleFactory console = (level, line) -> System.out.println(level + "/ " + line);
    private boolean color;
    private int defaultOutput = CONSOLE;

    public void setOutputFactory(ILoggerOutputFactory factory) {output = factory;}
    public void setConsoleFactory(ILoggerConsoleFactory factory) {console = factory;}
    public void setOnOffColor(boolean value) {color = value;}
    public void setDefaultOutput(int value) {defaultOutput = value;}

    public void i(String value) {log(defaultOutput, 'I', 0, null, null, value);}
    public void d(String value) {log(defaultOutput, 'D', 0, null, null, value);}
    public void w(String value) {log(defaultOutput, 'W', 0, null, null, value);}
    public void e(String value) {log(defaultOutput, 'E', 0, null, null, value);}
    public void e(Throwable value) {log(defaultOutput, 0, null, null, value, false);}
    public void e(Throwable value, boolean printTrace) {log(defaultOutput, 0, null, null, value, printTrace);}

    public void iof(String value) {log(FILE, 'I', 0, null, null, value);}
    public void dof(String value) {log(FILE, 'D', 0, null, null, value);}
    public void wof(String value) {log(FILE, 'W', 0, null, null, value);}
    public void eof(String value) {log(FILE, 'E', 0, null, null, value);}
    public void eof(Throwable value) {log(FILE, 0, null, null, value, false);}
    public void eof(Throwable value, boolean printTrace) {log(FILE, 0, null, null, value, printTrace);}

    public void iocf(String value) {log(CONSOLE | FILE, 'I', 0, null, null, value);}
    public void docf(String value) {log(CONSOLE | FILE, 'D', 0, null, null, value);}
    public void wocf(String value) {log(CONSOLE | FILE, 'W', 0, null, null, value);}
    public void eocf(String value) {log(CONSOLE | FILE, 'E', 0, null, null, value);}
    public void eocf(Throwable value) {log(CONSOLE | FILE, 0, null, null, value, false);}
    public void eocf(Throwable value, boolean printTrace) {log(CONSOLE | FILE, 0, null, null, value, printTrace);}

    public void i(int colorMode, String title, String prefix, String value) {log(defaultOutput, 'I', colorMode, title, prefix, value);}
    public void d(int colorMode, String title, String prefix, String value) {log(defaultOutput, 'D', colorMode, title, prefix, value);}
    public void w(int colorMode, String title, String prefix, String value) {log(defaultOutput, 'W', colorMode, title, prefix, value);}
    public void e(int colorMode, String title, String prefix, String value) {log(defaultOutput, 'E', colorMode, title, prefix, value);}
    public void e(int colorMode, String title, String prefix, Throwable value, boolean printTrace)
    {log(defaultOutput, colorMode, title, prefix, value, printTrace);}

    /** The current stack from the logger's caller on, each frame at E. */
    public void printStackTrace() {printStackTrace(0);}
    public void printStackTrace(StackTraceElement[] trace) {printStackTrace(0, trace);}
    public void printStackTrace(int forSkip, StackTraceElement[] trace) {frames('E', trace, forSkip, trace.length, "\tat ");}
    public void printStackTrace(int forSkip) {printStackTrace(forSkip, stack());}

    /** Frames start..end-1 of the current stack (0 = the caller), each indented by offset spaces, at D. */
    public void indent() {indent(0);}
    public void indent(int start) {indent(start, Integer.MAX_VALUE, 2);}
    public void indent(int start, int end, int offset)
    {frames('D', stack(), start, end, new String(new char[offset]).replace('\0', ' ') + "at ");}

    private StackTraceElement[] stack() {
        StackTraceElement[] s = new Throwable().getStackTrace();
        int i = 0;
        while (i < s.length && s[i].getClassName().startsWith(ILogger.class.getPackage().getName() + ".")) i++;
        return Arrays.copyOfRange(s, Math.min(i + STACKTRACE_INNER_OFFSET, s.length), s.length);
    }

    private void frames(char level, StackTraceElement[] trace, int from, int to, String prefix) {
        for (int i = Math.max(from, 0); i < Math.min(to, trace.length); i++)
            log(defaultOutput, level, 0, null, prefix, trace[i].toString());
    }

    private void log(int out, int colorMode, String title, String prefix, Throwable value, boolean printTrace) {
        if (!printTrace) {
            log(out, 'E', colorMode, title, prefix, String.valueOf(value));
            return;
        }
        StringWriter trace = new StringWriter();
        value.printStackTrace(new PrintWriter(trace));
        for (String line : trace.toString().split("\r?\n")) log(out, 'E', colorMode, title, prefix, line);
    }

    private void log(int out, char level, int colorMode, String title, String prefix, String value) {
        Message message = new Message();
        if (title != null) message.setColor(EColors.values()[colorMode]).append(title + ": ");
        message.setColor(level == 'E' ? EColors.RED : level == 'W' ? EColors.YELLOW : level == 'D' ? EColors.BLUE : EColors.GREEN)
                .append(prefix == null ? value : prefix + value).setColor(EColors.RESET).append("");
        if ((out & CONSOLE) != 0) console.print(level, color ? message.toColoredString() : message.toString());
        if ((out & FILE) != 0 && output != null) output.write(level, message.toString());
    }
}
