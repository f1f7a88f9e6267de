/*
 * Tests AdbAdapter against one attached device with serial stub-0001. It checks size-based
 * timeouts, command output, routing by serial, keeping pull progress out of the log, and killing
 * overrunning commands. Before each test, System.out is redirected into a buffer, and it is
 * restored afterwards, so assertions can read what was logged.
 */
package com.mediatek.logng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdbAdapterTest {

    private static final String SERIAL = "stub-0001";
    private static final long MB = 1024 * 1024;

    /**
     * Held so restoreLog can put the real stream back; otherwise later tests would keep writing
     * into this buffer.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream logged = new ByteArrayOutputStream();

    @BeforeEach
    void captureLog() {
        // Autoflush makes each printed line reach the buffer at once.
        System.setOut(new PrintStream(logged, true));
    }

    @AfterEach
    void restoreLog() {
        System.setOut(stdout);
    }

    private static ArrayList<String> args(String... a) {
        return new ArrayList<String>(Arrays.asList(a));
    }

    @Test
    void timeoutGrowsWithFileSize() {
        // Timeouts step up by size band: under 1 MB gives 10, under 10 MB 20, under 100 MB 60,
        // under 500 MB 300, and under 1024 MB 600. From 1024 MB on, the expected values are two
        // thirds of the MB count, truncated: 1024 gives 682 and 3000 gives 2000.
        assertEquals(10, AdbAdapter.calculateTimeout(0));
        assertEquals(10, AdbAdapter.calculateTimeout(MB - 1));
        assertEquals(20, AdbAdapter.calculateTimeout(MB));
        assertEquals(20, AdbAdapter.calculateTimeout(10 * MB - 1));
        assertEquals(60, AdbAdapter.calculateTimeout(10 * MB));
        assertEquals(60, AdbAdapter.calculateTimeout(100 * MB - 1));
        assertEquals(300, AdbAdapter.calculateTimeout(100 * MB));
        assertEquals(300, AdbAdapter.calculateTimeout(500 * MB - 1));
        assertEquals(600, AdbAdapter.calculateTimeout(500 * MB));
        assertEquals(600, AdbAdapter.calculateTimeout(1024 * MB - 1));
        assertEquals(682, AdbAdapter.calculateTimeout(1024 * MB));
        assertEquals(2000, AdbAdapter.calculateTimeout(3000 * MB));
    }

    @Test
    void executeListsDevices() {
        List<String> out = AdbAdapter.execute(args("devices"));
        assertTrue(out.contains(SERIAL + "\tdevice"), out.toString());
        // The command is logged with a ">>adb " prefix before it runs.
        assertTrue(logged.toString().contains(">>adb devices"));
    }

    @Test
    void executeSNRunsOnTheNamedDevice() {
        assertEquals(Arrays.asList("one", "two"),
                AdbAdapter.executeSN(SERIAL, args("shell", "echo one; echo two")));
        // An unknown serial returns adb's error line as output rather than throwing, and a null
        // argument list also yields output containing "error".
        assertEquals(Arrays.asList("error: device 'other' not found"),
                AdbAdapter.executeSN("other", args("shell", "echo one")));
        assertTrue(AdbAdapter.executeSN(SERIAL, null).toString().contains("error"));
    }

    @Test
    void pullKeepsProgressOutOfTheLog(@TempDir Path dir) throws Exception {
        Path src = Files.write(dir.resolve("src.bin"), new byte[4096]);
        Path dst = dir.resolve("dst.bin");
        List<String> out = AdbAdapter.executeSN(SERIAL, args("pull", src.toString(), dst.toString()),
                AdbAdapter.calculateTimeout(Files.size(src)));
        assertEquals(4096, Files.size(dst));
        // Progress lines containing "%]" must appear in the returned output but not in the log.
        // The log gets only the final summary, prefixed with "<<".
        assertTrue(out.stream().anyMatch(line -> line.contains("%]")), out.toString());
        assertTrue(!logged.toString().contains("%]"), logged.toString());
        assertTrue(logged.toString().contains("<<" + src + ": 1 file pulled."), logged.toString());
    }

    @Test
    void runPastItsTimeoutIsKilled() {
        long start = System.nanoTime();
        // A timeout of 1 against a 30-second sleep must return within 10 seconds and log the
        // timeout message with that value.
        AdbAdapter.executeSN(SERIAL, args("shell", "sleep 30"), 1);
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
        assertTrue(logged.toString().contains("ADB execution timeout! --> 1"));
    }
}
