package com.ellarel.install.utils;

import com.marimba.castanet.index.Index;
import com.marimba.intf.castanet.IIndex;
import com.marimba.intf.castanet.INode;
import com.marimba.str.Str;
import com.marimba.tools.util.Props;

import java.io.File;
import java.io.FileOutputStream;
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

/**
 * Command line tool that expands a CAR file into a directory.
 */
public class CarExpand {
	private static boolean _debugMode = false;

	/**
	 * Read the entire input stream into the output stream.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];

		int i = 0;

		// Ends on a read of 0 or -1; an EOFException from a truncated entry reaches the caller.
		while ((i = in.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, i);
		}
	}

	/**
	 * Unpack a CAR file into the given directory. The contents of the default
	 * segment is extracted.
	 */
	static void extract(File carFile, File dest) throws IOException {
		ZipFile car = new ZipFile(carFile);
		try {
			Hashtable segments = new Hashtable();

			int nSegments = 1;
			String defSegment = "index.mrb";

			if (nSegments == 1) {
				System.out.println("Extracting default segment...");
				extract(car, dest, defSegment);
			}
		} // end try
		finally {
			try {
				car.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Unpack a segment into a directory, given the root node of the segment.
	 * The directory structure is recreated.
	 */
	static void extract(ZipFile car, File dest, INode root, String prefix) throws IOException {
		final String ps = System.getProperty("file.separator");
		String name = "";
		if (root.getName() != null)
			name = root.getName().toString();
		if (root.isDirectory())
			name += ps;

		if (_debugMode)
			System.out.println(prefix + name);

		if (root.isDirectory()) {
			// The parent already exists: main creates the destination and this recursion creates
			// directories before their contents; the result of mkdir is not checked.
			dest.mkdir();
			INode[] children = root.getChildren();
			// Assumes children holds at least countChildren() entries.
			for (int i = root.countChildren(); i-- > 0;) {
				File child = new File(dest, children[i].getName().toString());
				// Child names come from the CAR index, so a name such as "../x" or an absolute
				// path could resolve outside dest; such entries are reported and skipped, and
				// their siblings are still extracted.
				if (!isInside(dest, child)) {
					printError(new StringBuffer("Entry ").append(children[i].getName()).append(" lies outside ")
							.append(dest).toString());
					continue;
				}
				// The prefix only indents debug output, growing by "..." per level.
				extract(car, child, children[i], prefix + "...");
			}
			return;
		} // end if

		ZipEntry ze = getZipEntry(car, root);
		if (ze == null) {
			printError(new StringBuffer("File ").append(root).append(" not found in CAR.").toString());
			return;
		} // end if

		InputStream in = getZipInput(car, ze);
		try {
			// An existing file at dest is overwritten.
			OutputStream out = new FileOutputStream(dest);
			try {
				copy(in, out);
			} // end try
			finally {
				// Close errors are ignored so that an exception from copy is the one that
				// propagates; out is closed before in.
				try {
					out.close();
				} catch (IOException e) {
				} // end catch
			} // end finally
		} // end try
		finally {
			try {
				in.close();
			} catch (IOException e) {
			} // end catch
		} // end finally
	}

	/**
	 * Check that a file lies below the given directory.
	 */
	private static boolean isInside(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling with a shared prefix from passing, e.g. base
		// "/out/" rejects "/outside/a" while plain "/out" would accept it.
		if (!base.endsWith(File.separator))
			base += File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Expand the segment into a directory.
	 */
	static void extract(ZipFile car, File dest, String segment) throws IOException {
		IIndex idx = getIndex(car, segment);
		if (idx == null)
			throw new IOException(new StringBuffer(segment).append(" not found in CAR.").toString());
		extract(car, dest, idx.getRoot(), "  ");
	}

	/**
	 * Retrieve an index file from the CAR.
	 */
	static IIndex getIndex(ZipFile car, String index) throws IOException {
		// Returns null when the CAR has no entry with this name.
		ZipEntry ze = car.getEntry(index);
		if (ze == null)
			return null;

		FastInputStream in = new FastInputStream(getZipInput(car, ze));
		try {
			return Index.readBinary(in);
		} // end try
		finally {
			in.close();
		} // end finally
	}

	/**
	 * Retrieve the segment name for this segment file.
	 */
	static String getSegment(ZipFile car, String segment) throws IOException {
		IIndex idx = getIndex(car, segment);
		if (idx == null)
			return null;

		// Returns null after printing an error if the segment has no readable properties.txt;
		// otherwise returns its "segment" property.
		INode props = idx.lookup(Str.create("properties.txt"));
		if (props == null) {
			printError(new StringBuffer("No 'properties.txt' found in ").append(segment).toString());
			return null;
		} // end prop

		ZipEntry ze = getZipEntry(car, props);
		if (ze == null) {
			printError(new StringBuffer("'properties.txt' in ").append(segment).append(" missing from CAR.").toString());
			return null;
		} // end ze

		Props segProps = new Props();
		FastInputStream in = new FastInputStream(getZipInput(car, ze));
		try {
			if (!segProps.load(in)) {
				printError(new StringBuffer("Could not read 'properties.txt' from ").append(segment).toString());
				return null;
			} // end if
		} // end try
		finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		} // end finally

		return segProps.getProperty("segment");
	}

	/**
	 * Lookup the compressed data for a node. The node knows it's path relative
	 * to the origin of this CAR file, but not where the data for that file is
	 * stored in the underlying zip file.
	 */
	static ZipEntry getZipEntry(ZipFile car, INode n) {
		// Data for a node is stored under a flattened name, e.g. identifier "a:b/c" maps to entry
		// "data/a$b_c".
		String name = n.getIdentifier().toString().replace(':', '$').replace('/', '_');
		return car.getEntry(new StringBuffer("data/").append(name).toString());
	}

	/**
	 * Retrieve a stream for the data as it is stored in the underlying zip file.
	 */
	static InputStream getZipInput(ZipFile car, ZipEntry ze) throws IOException {
		return new LimitInputStream(car, ze);
	}

	/**
	 * Unpack a CAR file.
	 */
	public static void main(String args[]) {
		// validate input
		if (args.length < 2) {
			printHelp();
			System.exit(1);
		} // end if

		// Any third argument turns on debug mode; its value is ignored.
		if (args.length >= 3) {
			_debugMode = true;
		}

		File car = new File(args[0]);
		if (!car.exists()) {
			printError(new StringBuffer(car.toString()).append(" does not exist.").toString());
			System.exit(1);
		} // end exists

		if (!car.canRead()) {
			printError(new StringBuffer("Cannot read from ").append(car.toString()).toString());
			System.exit(1);
		}

		File dest = new File(args[1]);
		if (!dest.exists())
			dest.mkdirs();

		try {
			extract(car, dest);
		} // end try
		catch (IOException e) {
			printError(new StringBuffer("Problem expanding CAR file:  ").append(car).toString());
			if (_debugMode)
				e.printStackTrace();
			System.exit(1);
		}

		System.exit(0);
	}

	/**
	 * Pick a segment for the current platform and locale, falling back to the
	 * first segment if none matches.
	 */
	static String pickSegment(Hashtable segments) {
		String[] s = new String[segments.size()];
		int i = 0;
		for (Enumeration e = segments.keys(); e.hasMoreElements();)
			s[i++] = (String) e.nextElement();
		String defSegment = SegmentSelector.chooseSegment(s);
		// Hashtable key order is unspecified, so "first" means whichever key the enumeration
		// yields first.
		if (defSegment == null && s.length > 0) {
			System.out.println("No segment matches. Picking the first segment.");
			defSegment = s[0];
		}
		return defSegment;
	}

	public static void printError(String s) {
		System.out.println(new StringBuffer("ERROR:  ").append(s).toString());
	}

	public static void printHelp() {
		System.out.println("Usage:");
		System.out.println("  CarExpand {CAR file} {Dest dir}");
	}

	/**
	 * Helper input stream class to limit the number of bytes read to the size
	 * of the zip entry.
	 */
	static class LimitInputStream extends FilterInputStream {
		int limit;

		public LimitInputStream(ZipFile car, ZipEntry ze) throws IOException {
			super(car.getInputStream(ze));

			// The limit is the entry's uncompressed size from ZipEntry.getSize(), truncated to
			// int.
			limit = (int) ze.getSize();
		}

		@Override
		public int read() throws IOException {
			// Unlike the bulk read, a single-byte read past the limit throws instead of returning
			// -1.
			if (limit <= 0)
				throw new IOException(new StringBuffer("Limit ").append(limit).append(" exceeded: ").append(in)
						.toString());
			limit--;
			return in.read();
		}

		@Override
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// -1 means end of stream was already returned, so any further bulk read throws.
			if (limit == -1)
				throw new IOException(new StringBuffer("Limit exceeded: ").append(in).toString());

			// Clamp each read to the bytes left, e.g. limit 10 with a 4096-byte buffer reads at
			// most 10; once nothing is left, report end of stream once and mark the stream with
			// -1.
			if (len > limit) {
				len = limit;
				if (len == 0) {
					limit = -1;
					return -1;
				}
			}
			int n = in.read(b, off, len);
			if (n > 0)
				limit -= n;
			return n;
		}
	}

	static class SegmentSelector {
		public static String chooseSegment(String[] segments) {
			if (segments == null)
				return null;

			Vector all = new Vector(segments.length);
			for (int i = 0; i < segments.length; i++) {
				all.addElement(segments[i]);
			}

			// Get the current locale and permutations for the OS.
			String platform = System.getProperty("os.name") + "," + System.getProperty("os.arch");
			String lang = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();

			// 1) Filter out those without a "/" in their names.
			for (int i = all.size(); --i >= 0;) {
				String f = (String) all.elementAt(i);
				if (f.indexOf('/') == -1)
					all.removeElementAt(i);
			}

			// 2) Filter out by OS.
			for (int i = all.size(); --i >= 0;) {
				String f = (String) all.elementAt(i);
				String os = f.substring(0, f.indexOf('/'));

				if ("any".equals(os) || platform.equals(os))
					continue;

				// Windows segments also match Windows 95 and Windows NT platforms
				if (matchesWin32(os, platform))
					continue;

				all.removeElementAt(i);
			}

			// 3) Filter out by Locale.
			for (int i = all.size(); --i >= 0;) {
				String f = (String) all.elementAt(i);
				String locale = f.substring(f.indexOf('/') + 1);

				if ("any".equals(locale))
					continue;

				if (locale.startsWith(lang + '_')) {
					if (!"".equals(country) && !locale.equals(lang + '_' + country))
						all.removeElementAt(i);
					continue;
				}
				all.removeElementAt(i);
			}

			// 4) Prioritize by platform, then by locale.
			all = prioritizeLocale(prioritizePlatform(all));

			// Null when no segment survives the filters.
			if (all != null && all.size() > 0)
				return (String) all.firstElement();
			else
				return null;
		}

		static String getArch(String os) {
			int idx = os.indexOf(',');
			if (idx != -1)
				return os.substring(idx + 1);
			return null;
		}

		static String getOS(String os) {
			int idx = os.indexOf(',');
			if (idx != -1)
				return os.substring(0, idx);
			else
				return os;
		}

		/**
		 * A segment "Windows,x86" matches platform "Windows NT,x86" or "Windows 95,x86"; the arch
		 * must be equal, so a segment with no arch never matches here.
		 */
		static boolean matchesWin32(String os, String platform) {
			String name = getOS(os);
			String arch = getArch(os);
			String pname = getOS(platform);
			String parch = getArch(platform);

			if (arch != null && arch.equals(parch) && "Windows".equals(name)
					&& ("Windows 95".equals(pname) || "Windows NT".equals(pname)))
				return true;

			return false;
		}

		/**
		 * A segment naming a specific locale wins over one marked "any".
		 */
		static Vector prioritizeLocale(Vector segments) {
			Vector anylocale = new Vector(segments.size());
			Vector normal = new Vector(segments.size());

			for (int i = segments.size(); --i >= 0;) {
				String f = (String) segments.elementAt(i);
				String locale = f.substring(f.indexOf('/') + 1);
				if ("any".equals(locale))
					anylocale.addElement(f);
				else
					normal.addElement(f);
			}
			if (normal.size() > 0)
				return normal;
			else
				return anylocale;
		}

		static Vector prioritizePlatform(Vector segs) {
			Vector anyOS = new Vector(segs.size());
			Vector w32 = new Vector(segs.size());
			Vector normal = new Vector(segs.size());

			for (int i = segs.size(); --i >= 0;) {
				String f = (String) segs.elementAt(i);
				String os = f.substring(0, f.indexOf('/'));

				if ("any".equals(os)) {
					anyOS.addElement(f);
				} else if ("Windows".equals(getOS(os))) {
					w32.addElement(f);
				} else {
					normal.addElement(f);
				}
			}

			if (normal.size() > 0)
				return normal;
			else if (w32.size() > 0)
				return w32;
			else
				return anyOS;
		}
	}
}
