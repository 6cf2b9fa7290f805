package com.ellarel.install.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ellarel.TestCar;

public class CarExpandTest {
	private static final String MAIN = "com.ellarel.install.utils.CarExpand";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void expandCreatesDestWithEveryFile() throws Exception {
		File car = TestCar.twoFiles(tmp.newFile("test.car"));
		File dest = new File(tmp.getRoot(), "new/out");

		TestCar.Run run = TestCar.run(MAIN, car.getPath(), dest.getPath());

		assertEquals(run.output, 0, run.exit);
		assertEquals("top", Files.readString(new File(dest, "top.txt").toPath()));
		assertEquals("inner", Files.readString(new File(dest, "sub/inner.txt").toPath()));
		assertFalse(run.output, run.output.contains("...sub/"));
	}

	@Test
	public void debugPrintsTheTree() throws Exception {
		File car = TestCar.twoFiles(tmp.newFile("test.car"));

		TestCar.Run run = TestCar.run(MAIN, car.getPath(), new File(tmp.getRoot(), "out").getPath(), "debug");

		assertEquals(run.output, 0, run.exit);
		assertTrue(run.output, run.output.contains("  ...top.txt"));
		assertTrue(run.output, run.output.contains("  ...sub/"));
		assertTrue(run.output, run.output.contains("  ......inner.txt"));
	}

	@Test
	public void errorPaths() throws Exception {
		File car = new TestCar(3).dir("..", 1).file("escaped.txt", "x").file("../x", "x").file("ok.txt", "ok")
				.write(tmp.newFile("bad.car"));
		File dest = new File(tmp.getRoot(), "out");

		TestCar.Run run = TestCar.run(MAIN, car.getPath(), dest.getPath());

		assertTrue(run.output, run.output.contains("ERROR:  Entry .. lies outside"));
		assertTrue(run.output, run.output.contains("ERROR:  Entry ../x lies outside"));
		assertEquals("ok", Files.readString(new File(dest, "ok.txt").toPath()));
		String[] top = tmp.getRoot().list();
		Arrays.sort(top);
		assertEquals(Arrays.asList("bad.car", "out"), Arrays.asList(top));

		run = TestCar.run(MAIN, car.getPath());
		assertEquals(1, run.exit);
		assertTrue(run.output, run.output.contains("Usage:"));

		run = TestCar.run(MAIN, new File(tmp.getRoot(), "missing.car").getPath(), dest.getPath());
		assertEquals(1, run.exit);
		assertTrue(run.output, run.output.contains("does not exist."));

		run = TestCar.run(MAIN, tmp.newFile("empty.car").getPath(), dest.getPath());
		assertEquals(1, run.exit);
		assertTrue(run.output, run.output.contains("Problem expanding CAR file"));
	}

	@Test
	public void segmentFollowsTheDefaultLocale() {
		Locale saved = Locale.getDefault();
		String[] segments = { "any/en_US", "any/en_GB", "any/fr_FR" };
		try {
			Locale.setDefault(Locale.UK);
			assertEquals("any/en_GB", CarExpand.SegmentSelector.chooseSegment(segments));
			Locale.setDefault(Locale.ENGLISH);
			assertTrue(CarExpand.SegmentSelector.chooseSegment(segments).startsWith("any/en_"));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
