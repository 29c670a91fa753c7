/*
 * Runs Download end to end against stubs/DownloadServer in a child JVM that serves 300 KiB of
 * seeded random bytes. The Listener records progress offsets and the callback thread, and can
 * pause once half way. The tests check the saved file, removal of the .dwn file, resuming past the
 * saved offset, thread exit, refusal of an unknown name and the MD5 format.
 */
package com.velnovo.download;

import static org.junit.Assert.*;

import com.velnovo.account.Account;

import java.io.*;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @ClassRule
    public static TemporaryFolder sDir = new TemporaryFolder();
    private static Process sServer;
    private static byte[] sBytes = new byte[300 * 1024];

    @BeforeClass
    public static void startServer() throws Exception {
        // Seed 7 makes the served bytes the same on every run.
        new Random(7).nextBytes(sBytes);
        File served = sDir.newFolder("served");
        Files.write(new File(served, "book 1.bin").toPath(), sBytes);
        // The relative source path needs the project root as the working directory; port 0 lets
        // the server pick a free port.
        sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DownloadServer.java",
                served.getPath(), "0", "tok", "key").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(sServer.getInputStream())).readLine();
        System.setProperty("velnovo.server", line.split(" ")[2]);
    }

    @AfterClass
    public static void stopServer() {
        // The server's accept loop never ends, so the child JVM must be killed.
        sServer.destroy();
    }

    /** Pauses once half way, if asked. */
    private static class Listener implements Download.OnDownloadListener {
        Download mDownload;
        boolean mPauseHalfWay;
        /**
         * Volatile because the callback thread writes these and the test thread reads them; -1
         * means no report yet.
         */
        volatile long mFirst = -1;
        volatile long mLast = -1;
        volatile boolean mFinished;
        volatile Thread mThread;
        CountDownLatch mEnd = new CountDownLatch(1);

        public void progress(long dwnLen, long fullLen) {
            if (mFirst < 0) {
                mFirst = dwnLen;
            }
            mLast = dwnLen;
            mThread = Thread.currentThread();
            // For 307200 bytes this pauses at the first report of 153600 or more, clearing the
            // flag so it happens at most once.
            if (mPauseHalfWay && dwnLen >= fullLen / 2) {
                mPauseHalfWay = false;
                mDownload.pause();
            }
        }

        public void onException() {
            mEnd.countDown();
        }

        public void onFinish() {
            mFinished = true;
            mEnd.countDown();
        }
    }

    private Download download(String name, File file, Listener listener) throws IOException {
        listener.mDownload = new Download(new Account("tok", "key"), file, name, listener);
        return listener.mDownload;
    }

    private void assertWhole(File file, Listener listener) throws Exception {
        // A hung download fails here after 30 s instead of passing.
        assertTrue(listener.mEnd.await(30, TimeUnit.SECONDS));
        assertTrue(listener.mFinished);
        assertEquals(sBytes.length, listener.mLast);
        assertArrayEquals(sBytes, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".dwn").exists());
        listener.mThread.join(5000);
        assertFalse(listener.mThread.isAlive());
    }

    @Test
    public void downloadsTheWholeFile() throws Exception {
        File file = new File(sDir.getRoot(), "whole.bin");
        Listener listener = new Listener();
        download("book 1.bin", file, listener).start();
        assertWhole(file, listener);
    }

    @Test
    public void resumesFromTheOffsetAfterAPause() throws Exception {
        File file = new File(sDir.getRoot(), "paused.bin");
        Listener listener = new Listener();
        listener.mPauseHalfWay = true;
        Download download = download("book 1.bin", file, listener);
        download.start();
        Thread.sleep(2000);
        assertFalse(listener.mFinished);
        long offset;
        // The first eight bytes of the .dwn file, read as a big-endian long, must hold a resume
        // offset between half and the whole length.
        try (RandomAccessFile dwn = new RandomAccessFile(file.getPath() + ".dwn", "r")) {
            offset = dwn.readLong();
        }
        assertTrue(offset >= sBytes.length / 2 && offset < sBytes.length);

        // Reset so the first report after resume must exceed the saved offset, showing it did not
        // restart from zero.
        listener.mFirst = -1;
        download.resume();
        assertWhole(file, listener);
        assertTrue(listener.mFirst > offset);
    }

    @Test
    public void stopEndsItsThread() throws Exception {
        Listener listener = new Listener();
        listener.mPauseHalfWay = true;
        Download download = download("book 1.bin", new File(sDir.getRoot(), "stopped.bin"), listener);
        download.start();
        Thread.sleep(2000);
        download.stop();
        listener.mThread.join(5000);
        assertFalse(listener.mThread.isAlive());
    }

    @Test
    public void reportsANameTheServerLacks() throws Exception {
        Listener listener = new Listener();
        // The server answers 404 for this name; the latch must be released without onFinish.
        download("missing.bin", new File(sDir.getRoot(), "missing.bin"), listener).start();
        assertTrue(listener.mEnd.await(30, TimeUnit.SECONDS));
        assertFalse(listener.mFinished);
    }

    @Test
    public void md5IsTheLowercaseHexDigest() throws Exception {
        File file = sDir.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5(file));
    }
}
