/*
 * Turns the command line into a list of host calls and runs them inside a Robolectric JUnit test,
 * so that Android classes work. JUnitCore creates the test class itself, so the calls travel to
 * the nested Run test in a system property. Run feeds each call to one UniHost and lets it settle
 * before the next.
 */
package com.example.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the example host with the calls given as arguments, one a call, or read from a file with
 * -f FILE, one a line. Robolectric's runner provides Android.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-f")) {
                calls.addAll(Files.readAllLines(Paths.get(args[++i])));
            } else {
                calls.add(args[i]);
            }
        }
        // Blank lines and lines starting with # are dropped, so a call file can hold comments.
        calls.removeIf(call -> call.isBlank() || call.startsWith("#"));
        System.setProperty("host.calls", String.join("\n", calls));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 1 when any failure was reported, after its stack trace has been
        // printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            UniHost host = new UniHost();
            for (String call : Arrays.asList(System.getProperty("host.calls").split("\n"))) {
                System.out.println("> " + call);
                host.call(call);
                host.settle(null);
            }
            host.close();
        }
    }
}
