// Stand-in for Marimba's marimba.io.FastInputStream, written from this project's callers
// (CarExp and CarExpand); the index format read through it is this project's own (README.md).
package marimba.io;

import java.io.DataInputStream;
import java.io.InputStream;

public class FastInputStream extends DataInputStream
{
    public FastInputStream(InputStream in)
    {
        super(in);
    }
}
