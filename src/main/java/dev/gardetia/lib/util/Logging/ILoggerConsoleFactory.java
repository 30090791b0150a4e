package dev.gardetia.lib.util.Logging;

/** The console output: gets each finished line with its level, 'I', 'D', 'W' or 'E'. */
public interface ILoggerConsoleFactory {
    void print(char level, String line);
}
