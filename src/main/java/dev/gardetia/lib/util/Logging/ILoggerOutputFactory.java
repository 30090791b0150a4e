package dev.gardetia.lib.util.Logging;

/** The file output: gets each finished line, never coloured, with its level, 'I', 'D', 'W' or 'E'. */
public interface ILoggerOutputFactory {
    void write(char level, String line);
}
