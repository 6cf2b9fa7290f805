// Stand-in for Marimba's com.marimba.tools.util.Props, written from this project's callers
// (CarExp and CarExpand); it reads java.util.Properties syntax. The index format is this
// project's own.
package com.marimba.tools.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Props
{
    private final Properties properties = new Properties();

    /** False when the stream cannot be read. */
    public boolean load(InputStream in)
    {
        try
        {
            properties.load(in);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }
}
