/*
 * Reads the binary index entry of a car (zip) archive, walks its tree of nodes and writes each
 * file node's data entry into a destination directory. main parses the arguments and sets
 * replaceExisting before anything runs. It then calls extract(File, File), which opens the zip and
 * hands the root of "index.mrb" to the recursive node walker. The walker creates directories and
 * copies file contents through a stream capped at each entry's size. Read-only destination files
 * are deleted before they are rewritten, and their paths are collected in a static vector that
 * main writes out only after extraction succeeds. A nested SegmentSelector, with getSegment and
 * pickSegment, reads a "segment" property and picks among "platform/locale" segment names.
 */
package com.ellarel.carexp;

import com.marimba.castanet.index.Index;
import com.marimba.intf.castanet.IIndex;
import com.marimba.intf.castanet.INode;
import com.marimba.str.Str;
import com.marimba.tools.util.Props;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import marimba.io.FastInputStream;

// Extracts the files listed in the index.mrb of a car file
// into a destination directory.
//
//    CarExp <car file> <destination> [-replace]
//
//    -replace only extracts files that already exist
//        in the destination
//    default behavior: extract every file
//
public class CarExp
{
    /**
     * When true, the tree walk prints each node name, indented with one "..." per depth level
     * below the root.
     */
    static boolean debugMode = false;

    /**
     * Decodes the named index and starts the recursive walk at its root, with dest as the root's
     * path and a two-space debug prefix.
     */
    static void extract(ZipFile zip, File dest, String indexname)
        throws IOException
    {
        // A car without the named index entry gives an IOException.
        IIndex index = getIndex(zip, indexname);
        if (index == null)
        {
            throw new IOException(indexname + " not found in car");
        }
        extract(zip, dest, index.getRoot(), "  ");
    }

    /**
     * Set by main from "-replace". When true, file nodes are written only if their destination
     * already exists; directory nodes are created in both modes.
     */
    static boolean replaceExisting = false;
    /**
     * Destination paths that existed but were not writable; filled during extraction and flushed
     * by writeReadOnlyFilenames.
     */
    private static Vector vReadOnlyFiles = new Vector();

    static void extract(ZipFile zip, File path, INode node, String prefix)
        throws IOException
    {
        // The root node may have a null name, so it is treated as "". The trailing "/" is only
        // used for the debug print.
        String name = node.getName() == null ? "" : node.getName().toString() ;
        if (node.isDirectory()) name += "/";
        if (debugMode) System.out.println(prefix + name);
        if (node.isDirectory())
        {
            // mkdir makes a single level, so dest's parent must already exist. Deeper levels exist
            // because each directory node is handled before its children. An already existing
            // directory is left as is.
            path.mkdir();
            INode[] kids = node.getChildren();
            // Children are visited from last to first. The loop takes its count from
            // countChildren, so that count must not exceed kids.length.
            for(int i = node.countChildren(); i-- > 0; )
            {
                String kidName = kids[i].getName().toString();
                // Empty names, ".", "..", names containing a separator and absolute names are
                // reported and skipped, so every child path is created directly under path.
                if (!isPlainName(kidName))
                {
                    error("invalid file name " + kidName + " in car");
                    continue;
                }
                extract(zip, new File(path, kidName),
                        kids[i], prefix + "...");
            }
            return;
        }

        // This reduces to !replaceExisting || path.exists(). Default mode writes every file, while
        // "-replace" only overwrites files that are already present.
        if( (path.exists() && replaceExisting) || (!replaceExisting) )
        {
            System.out.println(path.getPath());

            // Data is found by the node's identifier, not its name (see getZipEntry).
            ZipEntry zipEntry = getZipEntry(zip, node);
            if (zipEntry == null)
            {
                error("file " + node + " not found in car");
                return;
            }
            InputStream src = getZipInput(zip, zipEntry);
            try
            {

                System.out.println("in extract, file is " + path.toString());
                // There are three cases. An absent file is logged and then created. An existing
                // writable file is truncated by FileOutputStream. An existing read-only file is
                // recorded and then deleted.
                if(path.exists() == false)
                {
                    System.out.println("dest does not exist previously: " + path.toString());

                }
                else if(path.canWrite() == false)
                {
                    System.out.println("\ndest is read-only: " + path.toString());
                    vReadOnlyFiles.addElement(path.toString());
                    System.out.println("just added elem. to vector:" + path.toString());

                    // remove the read-only file so it can be rewritten
                    boolean deleted = path.delete();
                    if(deleted != true)
                    {
                        // If the delete fails, opening the FileOutputStream below on the read-only
                        // file normally throws FileNotFoundException, and that IOException aborts
                        // the whole run in main.
                        System.out.println("couldn't delete file: " + path.toString());
                    }

                }
                OutputStream dst = new FileOutputStream(path);
                try
                {
                    copy(src, dst);
                }
                finally
                {
                    try
                    {
                        // Close failures are swallowed so that an exception thrown by copy is the
                        // one that propagates.
                        dst.close();
                    }
                    catch(IOException e) {}
                }
            }
            finally
            {
                try
                {
                    src.close();
                }
                catch(IOException e) {}
            }
        }
    }

    private static boolean isPlainName(String name)
    {
        // For example, "a.txt" passes, while "", "..", "a/b" and "a\b" fail.
        return name.length() > 0 && !".".equals(name) && !"..".equals(name) &&
            name.indexOf('/') == -1 && name.indexOf('\\') == -1 &&
            name.indexOf(File.separatorChar) == -1 &&
            !new File(name).isAbsolute();
    }

    /**
     * Returns null when the entry is absent, so each caller decides whether that is an error. The
     * stream is closed even when readBinary throws.
     */
    static IIndex getIndex(ZipFile zip, String name)
        throws IOException
    {
        // decode car entry to index
        ZipEntry zipEntry = zip.getEntry(name);
        if (zipEntry == null)
        {
            return null;
        }
        FastInputStream in = new FastInputStream(getZipInput(zip, zipEntry));
        try
        {
            return Index.readBinary(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Caps reads at the entry's uncompressed size from getSize. An unknown size (-1) makes every
     * read throw at once.
     */
    static class LimitInputStream extends FilterInputStream
    {
        int limit;

        public LimitInputStream(ZipFile zip, ZipEntry zipEntry)
            throws IOException
        {
            super(zip.getInputStream(zipEntry));
            limit = (int) zipEntry.getSize();
        }

        public int read()
            throws IOException
        {
            // Single-byte reads never report end of stream with -1. With a size of 2, two reads
            // succeed and the third throws.
            if (limit <= 0)
            {
                throw new IOException("Limit " + limit + " exceeded: " + in);
            }
            limit--;
            return in.read();
        }

        public int read(byte[] buf)
            throws IOException
        {
            return read(buf, 0, buf.length);
        }

        /**
         * Trace with limit 10 and len 4096: len is cut to 10 and a full read leaves limit 0. The
         * next call sees len > 0 = limit, so it sets limit to -1 and returns -1. Any later call
         * throws.
         */
        public int read(byte buf[], int off, int len)
            throws IOException
        {
            if (limit == -1)
            {
                throw new IOException("Limit exceeded: " + in);
            }
            if (len > limit)
            {
                len = limit;
                if (len == 0)
                {
                    limit = -1;
                    return -1;
                }
            }
            // The underlying stream may return fewer than len bytes. Only positive counts reduce
            // limit, so a -1 from it is passed back unchanged.
            int read = in.read(buf, off, len);
            if (read > 0)
            {
                limit -= read;
            }
            return read;
        }
    }

    /**
     * Looks up properties.txt in the index and returns its "segment" property. It returns null if
     * the index, the node, the data entry or the load is missing or fails; the last three also
     * print an error.
     */
    static String getSegment(ZipFile zip, String indexname)
        throws IOException
    {
        IIndex index = getIndex(zip, indexname);
        if (index == null)
        {
            return null;
        }
        INode properties = index.lookup(Str.create("properties.txt"));
        if (properties == null)
        {
            error("no properties.txt found in " + indexname);
            return null;
        }
        ZipEntry zipEntry = getZipEntry(zip, properties);
        if (zipEntry == null)
        {
            error("properties.txt in " + indexname + " missing from car");
            return null;
        }
        // read the segment from properties.txt
        Props prop = new Props();
        // The stream is closed in the finally block on both the success path and the early return
        // after a failed load.
        FastInputStream in = new FastInputStream(getZipInput(zip, zipEntry));
        try
        {
            if (!prop.load(in))
            {
                error("could not read properties.txt from " + indexname);
                return null;
            }
        }
        finally
        {
            try
            {
                in.close();
            }
            catch(IOException e) {}
        }
        return prop.getProperty("segment");
    }

    /**
     * All keys must be Strings, or the cast throws ClassCastException. An empty table gives null.
     */
    static String pickSegment(Hashtable segments)
    {
        String[] keys = new String[segments.size()];
        int i = 0;
        for(Enumeration e = segments.keys(); e.hasMoreElements(); )
        {
            keys[i++] = (String) e.nextElement();
        }

        String segment = SegmentSelector.chooseSegment(keys);

        if (segment == null && keys.length > 0)
        {
            System.out.println("No segment matches. Picking the first segment.");
            // The fallback "first" key follows the Hashtable's enumeration order, which is not
            // insertion order.
            segment = keys[0];
        }
        return segment;
    }

    static ZipEntry getZipEntry(ZipFile zip, INode node)
    {
        String name = node.getIdentifier().toString();
        // Maps identifier to entry name. For example, "ab:12/x" becomes "data/ab$12_x".
        name = name.replace(':', '$').replace('/', '_');
        return zip.getEntry("data/" + name);
    }

    static InputStream getZipInput(ZipFile zip, ZipEntry zipEntry)
        throws IOException
    {
        return new LimitInputStream(zip, zipEntry);
    }

    //
    // This method initializes the program.
    //
    static void init()
    {
        // Debugging print.
        System.out.println("Initialization");
    }

    /**
     * One static buffer is shared by every copy call, 4096 bytes per read.
     */
    static byte copyBuffer[] = new byte[4096];

    /**
     * Stops at the first read returning 0 or less. An EOFException from a truncated entry reaches
     * the caller.
     */
    static void copy(InputStream in, OutputStream out)
        throws IOException
    {
        for (; ;)
        {
            // With a LimitInputStream source, the loop ends on the -1 returned once the entry's
            // size is used up.
            int n = in.read(copyBuffer, 0, copyBuffer.length);
            if (n <= 0) break;
            out.write(copyBuffer, 0, n);
        }
    }

    static void usage()
    {
        // main exits with status 1 after printing this.
        System.err.println("Usage: CARFileExtractor [car file] [destination]");
    }

    static void error(String s)
    {
        System.err.println("error: " + s);
    }

    static void fatal(String s)
    {
        System.err.println("fatal: " + s);
        // Exits immediately, so statements after a fatal call, such as the return in main, never
        // run.
        System.exit(1);
    }

    /**
     * Segment names have the form "platform/locale". The platform is "any" or "os,arch", and the
     * locale is "any" or "lang_COUNTRY".
     */
    static class SegmentSelector
    {
        /**
         * Example on "Linux,amd64" with locale en_US and choices {"any/any", "Linux,amd64/en_US",
         * "Windows,x86/any", "bad"}. Pass one drops "bad" and pass two drops "Windows,x86/any".
         * prioritizePlatform then prefers the exact platform, so the result is
         * "Linux,amd64/en_US". Each pass walks backward so removeElementAt never shifts an
         * unvisited element.
         */
        public static String chooseSegment(String[] choices)
        {
            if(choices == null) return null;
            Vector segList = new Vector(choices.length);
            for (int i = 0; i < choices.length; i++)
            {
                segList.addElement(choices[i]);
            }

            String platform = System.getProperty("os.name") + "," +
                System.getProperty("os.arch");
            String lang = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            int x = segList.size();

            // drop segments without a platform/locale separator
            while (--x >= 0)
            {
                String segment = (String)segList.elementAt(x);
                int slash = segment.indexOf('/');
                if (slash == -1)
                {
                    segList.removeElementAt(x);
                }
            }
            x = segList.size();
            // drop segments for other platforms
            while (--x >= 0)
            {
                String segment = (String)segList.elementAt(x);
                int slash = segment.indexOf('/');
                String segplatform = segment.substring(0, slash);
                if (!"any".equals(segplatform) &&
                    !platform.equals(segplatform) &&
                    !matchesWin32(segplatform, platform))
                {
                    segList.removeElementAt(x);
                }
            }
            x = segList.size();
            // drop segments for other locales
            while (--x >= 0)
            {
                String segment = (String)segList.elementAt(x);
                int slash = segment.indexOf('/') + 1;
                String seglang = segment.substring(slash);
                if (!"any".equals(seglang))
                {
                    // With no default country, lang "en" keeps "en_US" and "en_GB". Otherwise only
                    // an exact "en_US" survives. A bare "en" is dropped either way.
                    if ("".equals(country))
                    {
                        // not country specific
                        if (!seglang.startsWith(lang + '_'))
                        {
                            segList.removeElementAt(x);
                        }
                    }
                    else if (!seglang.equals(lang + '_' + country))
                    {
                        segList.removeElementAt(x);
                    }
                }
            }
            String seg = null;
            Vector segs = prioritizeLocale(prioritizePlatform(segList));
            // If every segment was filtered out, this returns null and pickSegment falls back to a
            // key.
            if (segs != null && segs.size() > 0)
            {
                seg = (String) segs.firstElement();
            }
            return seg;
        }

        static String getOS(String platform)
        {
            // "Windows,x86" gives "Windows", and "any" gives itself.
            int i = platform.indexOf(',');
            return i != -1 ? platform.substring(0, i) : platform;
        }

        static String getArch(String platform)
        {
            int i = platform.indexOf(',');
            // "Windows,x86" gives "x86", and a platform with no comma gives null.
            return i != -1 ? platform.substring(i + 1) : null;
        }

        /**
         * Ranks platforms in three tiers. Segments whose OS is neither "any" nor exactly "Windows"
         * come first, then generic "Windows" ones, then "any". Each tier lists segments in reverse
         * input order.
         */
        static Vector prioritizePlatform(Vector segs)
        {
            Vector allList = new Vector(segs.size());
            Vector winList = new Vector(segs.size());
            Vector olist = new Vector(segs.size());
            int x = segs.size();
            String segment, os;

            while (--x >= 0)
            {
                segment = (String)segs.elementAt(x);
                os = segment.substring(0, segment.indexOf('/'));
                if ("any".equals(os))
                {
                    allList.addElement(segment);
                    continue;
                }
                if ("Windows".equals(getOS(os)))
                {
                    winList.addElement(segment);
                    continue;
                }
                olist.addElement(segment);
            }
            if (olist.size() > 0)
            {
                return olist;
            }
            return winList.size() > 0 ? winList : allList;
        }

        /**
         * Specific locales win over "any", again in reverse input order.
         */
        static Vector prioritizeLocale(Vector segs)
        {
            Vector allList = new Vector(segs.size());
            Vector olist = new Vector(segs.size());
            String segment;
            String locale;
            int x = segs.size();
            while (--x >= 0)
            {
                segment = (String)segs.elementAt(x);
                locale = segment.substring(segment.indexOf('/') + 1);
                if ("any".equals(locale))
                {
                    allList.addElement(segment);
                    continue;
                }
                olist.addElement(segment);
            }
            return olist.size() > 0 ? olist : allList;
        }

        /**
         * For example, segment "Windows,x86" matches user platform "Windows NT,x86" or "Windows
         * 95,x86", but "Windows,amd64" does not.
         */
        static boolean matchesWin32(String segPlatform, String userPlatform)
        {
            String os1 = getOS(segPlatform);
            String arch1 = getArch(segPlatform);

            String os2 = getOS(userPlatform);
            String arch2 = getArch(userPlatform);

            // a platform without an architecture never matches
            return arch1 != null && arch1.equals(arch2) &&
                "Windows".equals(os1) &&
                ("Windows 95".equals(os2) || "Windows NT".equals(os2));
        }
    }

    public static void main(String[] args) {
        File car;
        File dest;

        init();
        // Fewer than two or more than three arguments print usage and exit with status 1.
        if (args.length < 2 || args.length > 3)
        {
            usage();
            System.exit(1);
        }

        car = new File(args[0]);
        dest = new File(args[1]);

        if(args.length == 3)
        {
            // Means an extra argument is there
            String extra = args[2];
            // The third argument is compared case-insensitively, so "-REPLACE" also enables
            // replace mode. Any other third argument is ignored.
            extra = extra.toLowerCase();

            if(extra.compareTo("-replace")==0)
            {
                replaceExisting = true;
            }
        }
        if(replaceExisting == true)
        {
            System.out.println("Replace true");
        }
        else
        {
            System.out.println("Replace false");
        }

        if (!car.exists())
        {
            fatal(car + " not found.");
            return ;
        }
        try
        {
            extract(car, dest);
            // Runs only if extraction finished without an IOException. An IOException instead
            // leads to fatal and exit status 1.
            writeReadOnlyFilenames();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            fatal("ex: " + ex);
        }
        System.exit(0);
        return;

    }

    //
    // This method extracts all the files in the specified car file
    // to the specified path.
    //
    static void extract(File car, File path)
        throws IOException
    {
        // The index name is fixed to "index.mrb". The zip is closed in finally, and a close
        // failure is ignored.
        ZipFile zip = new ZipFile(car);
        try
        {
            Hashtable segments = new Hashtable();

            extract(zip, path, "index.mrb");
        }
        finally
        {
            try
            {
                zip.close();
            }
            catch(IOException ioex)
            {
            }
        }
    }

    
    private static void writeReadOnlyFilenames()
    {
        // Writes one path per line to a fixed file, replacing any earlier contents; an empty
        // vector gives an empty file. Failures are printed but not rethrown, so main still exits
        // with 0.
        String filename = "/tmp/readonlyfiles.mnf";
        System.out.println("writing read only filenames to file: " + filename);
        BufferedWriter BWobj = null;
        try {
            BWobj = new BufferedWriter(new FileWriter(filename));
            String entry = null;
            for(int i = 0; i < vReadOnlyFiles.size(); i++)
            {
                entry = vReadOnlyFiles.elementAt(i).toString();
                BWobj.write(entry);
                BWobj.newLine();
            }
            BWobj.close();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            System.out.println("failed to open BufferedWriter for: " + filename);
        }
    }

}
