/*
 * Starts a separate java process with this JVM's class path and the given main class, and feeds it
 * optional stdin. It collects the combined output and the exit code, so tests can check code that
 * ends the JVM.
 */
package org.brarilio;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a main class in a child JVM, for the paths that end the JVM.
 */
public class ChildJvm {

    public int exitCode;
    public String output;

    public static ChildJvm run(String stdin, Class<?> mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass.getName());
        cmd.addAll(List.of(args));
        // Merging stderr into stdout leaves one stream to drain. Reading it fully before waitFor
        // keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (stdin != null) {
            process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // stdin is closed even when null, so a child reading input sees end of stream instead of
        // waiting forever.
        process.getOutputStream().close();
        ChildJvm result = new ChildJvm();
        result.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        result.exitCode = process.waitFor();
        return result;
    }
}
