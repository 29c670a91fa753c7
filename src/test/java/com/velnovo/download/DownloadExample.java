/*
 * Downloads one named file by hand, taking the token, key, remote name and local path from system
 * properties and printing each progress report. onFinish and onException both count down the one
 * latch, so the test thread waits for whichever fires first.
 */
package com.velnovo.download;

import com.velnovo.account.Account;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads one file: mvn -q test -Dtest=DownloadExample -Dvelnovo.server=http://127.0.0.1:8080
 * -Dvelnovo.token=T -Dvelnovo.key=K -Dvelnovo.name=NAME -Dvelnovo.file=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void download() throws Exception {
        Account account = new Account(System.getProperty("velnovo.token"), System.getProperty("velnovo.key"));
        // velnovo.file must be set, since new File(null) throws NullPointerException.
        File file = new File(System.getProperty("velnovo.file"));
        CountDownLatch end = new CountDownLatch(1);
        Download download = new Download(account, file, System.getProperty("velnovo.name"),
                new Download.OnDownloadListener() {
                    public void progress(long dwnLen, long fullLen) {
                        System.out.println("progress " + dwnLen + " / " + fullLen);
                    }

                    public void onException() {
                        System.out.println("download failed");
                        end.countDown();
                    }

                    public void onFinish() {
                        System.out.println("downloaded " + file.getAbsolutePath() + ", " + file.length() + " bytes");
                        end.countDown();
                    }
                });
        download.start();
        // The boolean from await is ignored, so after ten minutes without a callback the method
        // returns without failing.
        end.await(10, TimeUnit.MINUTES);
    }
}
