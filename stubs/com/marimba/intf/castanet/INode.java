// Stand-in for Marimba's com.marimba.intf.castanet.INode, written from this project's callers
// (CarExp and CarExpand); the index format these nodes come from is this project's own.
package com.marimba.intf.castanet;

import com.marimba.str.Str;

/**
 * A directory or file of an index. toString() gives the name.
 */
public interface INode
{
    /** Null for the root. */
    Str getName();

    boolean isDirectory();

    INode[] getChildren();

    int countChildren();

    /** A file's identifier, which names its data entry in the CAR. */
    Str getIdentifier();
}
