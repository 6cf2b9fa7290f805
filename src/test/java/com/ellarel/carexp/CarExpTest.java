package com.ellarel.carexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellarel.TestCar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CarExpTest
{
    private static final String MAIN = "com.ellarel.carexp.CarExp";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractWritesEveryFileAndTheReadOnlyList()
        throws Exception
    {
        File car = TestCar.twoFiles(tmp.newFile("test.car"));
        File dest = new File(tmp.getRoot(), "out");
        File list = new File("/tmp/readonlyfiles.mnf");
        list.delete();

        TestCar.Run run = TestCar.run(MAIN, car.getPath(), dest.getPath());

        assertEquals(run.output, 0, run.exit);
        assertTrue(run.output, run.output.startsWith("Initialization"));
        assertEquals("top", Files.readString(new File(dest, "top.txt").toPath()));
        assertEquals("inner", Files.readString(new File(dest, "sub/inner.txt").toPath()));
        assertEquals("", Files.readString(list.toPath()));
    }

    @Test
    public void replaceRewritesOnlyExistingFiles()
        throws Exception
    {
        File car = TestCar.twoFiles(tmp.newFile("test.car"));
        File dest = tmp.newFolder("out");
        Files.writeString(new File(dest, "top.txt").toPath(), "old");

        TestCar.Run run = TestCar.run(MAIN, car.getPath(), dest.getPath(), "-replace");

        assertEquals(run.output, 0, run.exit);
        assertEquals("top", Files.readString(new File(dest, "top.txt").toPath()));
        assertFalse(new File(dest, "sub/inner.txt").exists());
    }

    @Test
    public void errorPaths()
        throws Exception
    {
        File car = new TestCar(4).dir("..", 1).file("escaped.txt", "x").file("a/b", "x")
            .file("gone.txt", null).file("ok.txt", "ok").write(tmp.newFile("bad.car"));
        File dest = new File(tmp.getRoot(), "out");

        TestCar.Run run = TestCar.run(MAIN, car.getPath(), dest.getPath());

        assertTrue(run.output, run.output.contains("error: invalid file name .. in car"));
        assertTrue(run.output, run.output.contains("error: invalid file name a/b in car"));
        assertTrue(run.output, run.output.contains("error: file gone.txt not found in car"));
        assertEquals("ok", Files.readString(new File(dest, "ok.txt").toPath()));
        assertEquals(Arrays.asList("ok.txt"), Arrays.asList(dest.list()));
        String[] top = tmp.getRoot().list();
        Arrays.sort(top);
        assertEquals(Arrays.asList("bad.car", "out"), Arrays.asList(top));

        run = TestCar.run(MAIN, car.getPath());
        assertEquals(1, run.exit);
        assertTrue(run.output, run.output.contains("Usage:"));

        run = TestCar.run(MAIN, new File(tmp.getRoot(), "missing.car").getPath(), dest.getPath());
        assertEquals(1, run.exit);
    }
}
