package com.ellarel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a CAR in the stand-in index format, node by node in the order of the index, and runs a
 * program's main in a child JVM, since main ends with System.exit.
 */
public class TestCar
{
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(index);
    private final Map<String, String> data = new LinkedHashMap<>();
    private int files = 0;

    public TestCar(int rootChildren)
        throws IOException
    {
        out.writeInt(rootChildren);
    }

    /**
     * Writes a CAR holding top.txt ("top") and sub/inner.txt ("inner").
     */
    public static File twoFiles(File car)
        throws IOException
    {
        return new TestCar(2).file("top.txt", "top").dir("sub", 1).file("inner.txt", "inner").write(car);
    }

    public TestCar dir(String name, int children)
        throws IOException
    {
        out.writeBoolean(true);
        out.writeUTF(name);
        out.writeInt(children);
        return this;
    }

    /**
     * Stores content under data/ as the identifier "1:n/name" maps it; null stores no entry.
     */
    public TestCar file(String name, String content)
        throws IOException
    {
        String identifier = "1:" + files++ + "/" + name;
        out.writeBoolean(false);
        out.writeUTF(name);
        out.writeUTF(identifier);
        if (content != null)
        {
            data.put("data/" + identifier.replace(':', '$').replace('/', '_'), content);
        }
        return this;
    }

    public File write(File car)
        throws IOException
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(car)))
        {
            zip.putNextEntry(new ZipEntry("index.mrb"));
            zip.write(index.toByteArray());
            for (Map.Entry<String, String> entry : data.entrySet())
            {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return car;
    }

    public static class Run
    {
        public int exit;
        public String output;
    }

    /**
     * Runs mainClass with args in a child JVM on this test's class path; output holds stdout and
     * stderr.
     */
    public static Run run(String mainClass, String... args)
        throws IOException, InterruptedException
    {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = mainClass;
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Run run = new Run();
        run.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        run.exit = process.waitFor();
        return run;
    }
}
