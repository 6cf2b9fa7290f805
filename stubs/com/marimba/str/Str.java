// Stand-in for Marimba's com.marimba.str.Str, written from this project's callers
// (CarExp and CarExpand); the index format that holds these strings is this project's own.
package com.marimba.str;

public class Str
{
    private final String value;

    private Str(String value)
    {
        this.value = value;
    }

    public static Str create(String value)
    {
        return new Str(value);
    }

    public String toString()
    {
        return value;
    }
}
