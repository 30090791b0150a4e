/*
 * Exposes a single process-wide ILogger through static methods, so callers can log without holding
 * a reference. Each static method fetches the shared instance via _logger() and passes its
 * arguments unchanged to the ILogger method of the same name. Settings changed through the static
 * setters therefore apply to every later static call and to the object getLogger returns.
 */
package dev.gardetia.lib.util.Logging;

public class Logger {

    /**
     * Created at class load by the no-argument constructor; it builds the logger that every static
     * method uses.
     */
    private final static Logger _instance = new Logger();

    private static ILogger _logger(){return _instance.logger;}

    private ILogger logger;

    public Logger(){
        // The anonymous subclass has an empty body, so all behavior comes from ILogger itself.
        logger = new ILogger() {};
        // The expression evaluates to 0.
        logger.STACKTRACE_INNER_OFFSET = -2 + 2;
    }

    /**
     * Returns the same object the static methods write through, not a copy, so direct calls on it
     * share its settings.
     */
    public static ILogger getLogger(){return _instance.logger;}

    public Logger(ILoggerOutputFactory outputFactory, ILoggerConsoleFactory consoleFactory)
    {}

    /**
     * The setters change the shared logger, so a call from any part of the program affects all
     * output after it.
     */
    public static void setOutputFactory(ILoggerOutputFactory factory)
    {_logger().setOutputFactory(factory);}
    public static void setConsoleFactory(ILoggerConsoleFactory factory)
    {_logger().setConsoleFactory(factory);}
    public static void setOnOffColor(boolean value)
    {_logger().setOnOffColor(value);}
    public static void setDefaultOutput(int value)
    {_logger().setDefaultOutput(value);}
    public static void i(String value)
    {_logger().i(value);}
    public static void d(String value)
    {_logger().d(value);}
    public static void w(String value)
    {_logger().w(value);}
    public static void e(String value)
    {_logger().e(value);}
    public static void e(Throwable value)
    {_logger().e(value);}
    public static void e(Throwable value, boolean printTrace)
    {_logger().e(value, printTrace);}
    public static void iof(String value)
    {_logger().iof(value);}
    public static void dof(String value)
    {_logger().dof(value);}
    public static void wof(String value)
    {_logger().wof(value);}
    public static void eof(String value)
    {_logger().eof(value);}
    public static void eof(Throwable value)
    {_logger().eof(value);}
    public static void eof(Throwable value, boolean printTrace)
    {_logger().eof(value, printTrace);}
    public static void iocf(String value)
    {_logger().iocf(value);}
    public static void docf(String value)
    {_logger().docf(value);}
    public static void wocf(String value)
    {_logger().wocf(value);}
    public static void eocf(String value)
    {_logger().eocf(value);}
    public static void eocf(Throwable value)
    {_logger().eocf(value);}
    public static void eocf(Throwable value, boolean printTrace)
    {_logger().eocf(value, printTrace);}

    /**
     * These overloads pass colorMode, title and prefix straight through; their meaning is defined
     * by ILogger.
     */
    public static void i(int colorMode, String title, String prefix, String value)
    {_logger().i(colorMode, title, prefix, value);}
    public static void d(int colorMode, String title, String prefix, String value)
    {_logger().d(colorMode, title, prefix, value);}
    public static void w(int colorMode, String title, String prefix, String value)
    {_logger().w(colorMode, title, prefix, value);}
    public static void e(int colorMode, String title, String prefix, String value)
    {_logger().e(colorMode, title, prefix, value);}
    public static void e(int colorMode, String title, String prefix, Throwable value, boolean printTrace)
    {_logger().e(colorMode, title, prefix, value, printTrace);}
    /**
     * The printStackTrace and indent overloads only forward the call, and this static wrapper adds
     * one frame to the current thread's stack.
     */
    public static void printStackTrace()
    {_logger().printStackTrace();}
    public static void printStackTrace(StackTraceElement[] trace)
    {_logger().printStackTrace(trace);}
    public static void printStackTrace(int forSkip, StackTraceElement[] trace)
    {_logger().printStackTrace(forSkip, trace);}
    public static void printStackTrace(int forSkip)
    {_logger().printStackTrace(forSkip);}
    public static void indent()
    {_logger().indent();}
    public static void indent(int start)
    {_logger().indent(start);}
    public static void indent(int start, int end, int offset)
    {_logger().indent(start, end, offset);}
}
