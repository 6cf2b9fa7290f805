// Stand-in for Marimba's com.marimba.castanet.index.Index, written from this project's callers
// (CarExp and CarExpand). It reads this project's own index format, big-endian as
// java.io.DataOutputStream writes it (README.md):
//
//    index := int n, then n nodes         the children of the root directory
//    node  := boolean directory, UTF name
//             a directory: int n, then n nodes
//             a file:      UTF identifier
package com.marimba.castanet.index;

import com.marimba.intf.castanet.IIndex;
import com.marimba.intf.castanet.INode;
import com.marimba.str.Str;

import java.io.IOException;

import marimba.io.FastInputStream;

public class Index implements IIndex
{
    private final INode root;

    private Index(INode root)
    {
        this.root = root;
    }

    public static IIndex readBinary(FastInputStream in)
        throws IOException
    {
        return new Index(new Node(null, readChildren(in), null));
    }

    private static INode[] readChildren(FastInputStream in)
        throws IOException
    {
        INode[] children = new INode[in.readInt()];
        for (int i = 0; i < children.length; i++)
        {
            boolean directory = in.readBoolean();
            Str name = Str.create(in.readUTF());
            children[i] = directory ? new Node(name, readChildren(in), null)
                : new Node(name, null, Str.create(in.readUTF()));
        }
        return children;
    }

    public INode getRoot()
    {
        return root;
    }

    public INode lookup(Str path)
    {
        INode node = root;
        for (String part : path.toString().split("/"))
        {
            INode found = null;
            for (int i = 0; i < node.countChildren() && found == null; i++)
            {
                if (part.equals(node.getChildren()[i].getName().toString()))
                {
                    found = node.getChildren()[i];
                }
            }
            if (found == null)
            {
                return null;
            }
            node = found;
        }
        return node;
    }

    /**
     * A directory has children and no identifier; a file has an identifier and no children.
     */
    static class Node implements INode
    {
        private final Str name;
        private final INode[] children;
        private final Str identifier;

        Node(Str name, INode[] children, Str identifier)
        {
            this.name = name;
            this.children = children;
            this.identifier = identifier;
        }

        public Str getName()
        {
            return name;
        }

        public boolean isDirectory()
        {
            return children != null;
        }

        public INode[] getChildren()
        {
            return children;
        }

        public int countChildren()
        {
            return children == null ? 0 : children.length;
        }

        public Str getIdentifier()
        {
            return identifier;
        }

        public String toString()
        {
            return String.valueOf(name);
        }
    }
}
