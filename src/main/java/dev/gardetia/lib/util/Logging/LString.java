/*
 * Pairs one text fragment with the color it is printed in.
 */
package dev.gardetia.lib.util.Logging;

class LString
{
    public String string;
    public ILogger.EColors color;

    LString(String string, ILogger.EColors color){
        this.string = string;
        this.color = color;
    }
}
