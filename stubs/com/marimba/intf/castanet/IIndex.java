// Stand-in for Marimba's com.marimba.intf.castanet.IIndex, written from this project's callers
// (CarExp and CarExpand); the index format behind it is this project's own.
package com.marimba.intf.castanet;

import com.marimba.str.Str;

public interface IIndex
{
    INode getRoot();

    /** Walks a '/'-separated path from the root by child names; null when a part is absent. */
    INode lookup(Str path);
}
