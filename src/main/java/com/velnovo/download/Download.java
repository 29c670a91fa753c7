/*
 * Downloads one named file from a server into a local file, resumably, and checks it against a
 * server-supplied MD5. The constructor starts a worker thread with its own Looper, and every
 * transfer runs inside that thread's Handler. start and resume set the shared status flag and post
 * a message; each message reads the saved offset from a sidecar ".dwn" file, fetches the length
 * and MD5, requests the remaining byte range and writes it in place. pause only clears the flag,
 * which the worker polls between reads. stop also quits the looper. Listener callbacks run on the
 * worker thread.
 */
package com.velnovo.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnovo.account.Account;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Download {
    private Account mAccount;
    private String mFileName;
    private OnDownloadListener mListener;

    private File file = null;
    private File dwnFile = null;
    private long fileLength = 0;
    private String md5 = null;
    /**
     * Null until LooperThread creates it, and written on that thread while callers read it on
     * theirs; volatile makes the new handler visible to start and resume.
     */
    private volatile Handler mHandler = null;

    /**
     * Either DOWNLOAD or STOP; the worker polls it after every read and at the end of every
     * attempt, so changes take effect without interrupting the thread.
     */
    private volatile int status;
    private static final int DOWNLOAD = 0;
    private static final int STOP = 1;
    private static final String SERVER = System.getProperty("velnovo.server", "http://203.0.113.10:8080");
    private static final String URL_GETFILELENGTH = SERVER + "/download/getFileInfo";
    private static final String URL_DOWNLOAD = SERVER + "/download/download";

    /**
     * The name is URL-encoded once here and reused by both request URLs. The sidecar path only
     * appends a suffix, e.g. /sdcard/a.pdf gives /sdcard/a.pdf.dwn. Creating the file or encoding
     * the name can throw IOException.
     */
    public Download(Account account, File file, String fileName, OnDownloadListener listener) throws IOException {
        status = STOP;

        mFileName = fileName;
        mAccount = account;
        mListener = listener;

        this.file = file;
        mFileName = URLEncoder.encode(mFileName, "utf-8");

        if (!file.exists()) {
            file.createNewFile();
        }

        dwnFile = new File(file.getAbsolutePath() + ".dwn");

        // Started last so the worker sees every field already assigned.
        new LooperThread().start();
    }


    /**
     * If the handler does not exist yet, only the flag is set; LooperThread checks the flag right
     * after creating the handler and posts the first message itself, so an early call is not lost.
     */
    public void start() {
        status = DOWNLOAD;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Leaves the looper running, so resume can post a new message to the same handler later.
     */
    public void pause() {
        status = STOP;
    }

    public void resume() {
        status = DOWNLOAD;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * quitSafely lets messages that are already due finish; a transfer in progress ends at its
     * next read because the flag is already STOP.
     */
    public void stop() {
        status = STOP;
        if (mHandler != null) {
            mHandler.getLooper().quitSafely();
        }
    }

    public interface OnDownloadListener {
        void progress(long dwnLen, long fullLen);
        void onException();
        void onFinish();
    }

    private class LooperThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler() {
                // 子类须要实现的方法
                public void handleMessage(Message msg) {
                    // Both counters are local, so every posted message gets a fresh budget of five
                    // failed attempts.
                    int dwnCnt = 0;
                    boolean downSucc = false;
                    while (true) {
                        long begin = 0;
                        try {
                            // An empty sidecar makes readLong throw EOFException, which is caught,
                            // so the offset stays 0; a missing sidecar also means starting at 0.
                            if (dwnFile.exists()) {
                                RandomAccessFile dwnAccessFile = new RandomAccessFile(dwnFile, "r");
                                try {
                                    begin = dwnAccessFile.readLong();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dwnAccessFile.close();
                            }

                            // If this throws, download is skipped for this attempt and the attempt
                            // counts as a failure below.
                            getFileLength();
                            // download returns only the bytes received in this attempt, added to
                            // the saved offset: 40960 saved plus 20480 received gives 61440.
                            begin += download(begin, fileLength);

                            // Removing the sidecar once the offset reaches the length makes a
                            // later run start from zero.
                            if (begin >= fileLength) {
                                try {
                                    dwnFile.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Success needs a nonzero length, an offset exactly equal to it and a
                        // matching MD5 of the whole file; anything else waits one second and
                        // counts as a failed attempt.
                        if (fileLength != 0 && fileLength == begin
                                && MD5.getMD5(file).equals(md5)) {
                            if (mListener != null) {
                                mListener.onFinish();
                            }
                            downSucc = true;//下载成功
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            dwnCnt++;
                            // Fires once, on the fifth failure, and only while still downloading,
                            // so a pause is not reported as an error.
                            if (dwnCnt == 5) {
                                if (status == DOWNLOAD) {
                                    if (mListener != null) {
                                        mListener.onException();
                                    }
                                }
                            }
                        }

                        // Only success quits the looper; five failures or STOP just end this
                        // message, leaving the handler able to take a later resume.
                        if (downSucc) {
                            getLooper().quitSafely();
                            break;
                        }
                        if (dwnCnt >= 5) {
                            break;
                        }
                        if (status == STOP) {
                            break;
                        }
                    }
                }
            }
            ;

            // Covers start having been called before the handler existed.
            if (status == DOWNLOAD) {
                mHandler.sendEmptyMessage(0);
            }

            Looper.loop();
        }
    }

    /**
     * 从服务器获取文件长度和MD5
     */
    private void getFileLength() throws Exception {
        // Each request gets a new nonce that the account signs. A reply whose errorCode is not 200
        // becomes a RuntimeException carrying errorMsg; missing JSON keys make the org.json
        // getters throw.
        String nonc = UUIDGenerator.generator();
        String urlNameString = URL_GETFILELENGTH
                + "?token=" + mAccount.getToken()
                + "&nonc=" + nonc
                + "&signature=" + mAccount.getSignature(nonc)
                + "&param=" + "{filename:\"" + mFileName + "\"}";
        String result = sendPost(urlNameString);
        JSONObject obj = new JSONObject(result);
        int errorCode = obj.getInt("errorCode");
        if (errorCode != 200) {
            throw new RuntimeException(obj.getString("errorMsg"));
        }
        obj = obj.getJSONObject("ret");
        fileLength = obj.getLong("length");
        md5 = obj.getString("md5");
    }

    /**
     * 向指定URL发送GET方法的请求
     *
     * @return 本次下载的字节数
     */
    private long download(long begin, long end) {
        // Counts bytes written in this call only; the caller adds it to begin.
        long dwnCount = 0;
        InputStream in = null;
        RandomAccessFile dwnAccessFile = null;
        RandomAccessFile fileAccessFile = null;
        try {
            String nonc = UUIDGenerator.generator();
            String urlNameString = URL_DOWNLOAD
                    + "?token=" + mAccount.getToken()
                    + "&nonc=" + nonc
                    + "&signature=" + mAccount.getSignature(nonc)
                    + "&param=" + "{filename:\"" + mFileName + "\"}";
            // 根据URL创建连接
            URL realUrl = new URL(urlNameString);
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "VelnovoPad");
            // Asks the server for the bytes from the saved offset up to end.
            conn.setRequestProperty("Range", "bytes=" + begin + "-" + end);
            conn.connect();
            // 定义BufferedInputStream输入流来读取URL的响应
            in = new BufferedInputStream(conn.getInputStream());

            //打开本地下载文件
            fileAccessFile = new RandomAccessFile(file, "rws");
            dwnAccessFile = new RandomAccessFile(dwnFile, "rws");

            // Sizing the file to the full length first lets seek(begin) land inside it. Mode "rws"
            // writes content and metadata synchronously, so the offset saved below never runs
            // ahead of data on disk.
            fileAccessFile.setLength(end);
            fileAccessFile.seek(begin);

            byte[] buff = new byte[20 * 1024];

            while (true) {
                int num = in.read(buff);
                if (num == -1) {
                    break;
                }

                fileAccessFile.write(buff, 0, num);
                dwnCount += num;

                // The absolute offset is rewritten at position 0 after each read, so an
                // interrupted run resumes after the last chunk written: reads of 20480 and 8000
                // bytes from begin 0 leave 28480.
                dwnAccessFile.seek(0);
                dwnAccessFile.writeLong(begin + dwnCount);

                if (mListener != null) {
                    mListener.progress(begin + dwnCount, fileLength);
                }

                // A pause ends the transfer after at most one more buffer.
                if (status == STOP) {
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are swallowed, so the caller still gets the bytes counted before the failure.
            System.out.println("发送GET请求出现异常！" + e);
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fileAccessFile != null) {
                    fileAccessFile.close();
                }
                if (dwnAccessFile != null) {
                    dwnAccessFile.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return dwnCount;
    }


    /**
     * 向指定 URL 发送POST方法的请求
     *
     * @return 所代表远程资源的响应结果
     */
    private String sendPost(String url) throws Exception {
        // Reads the whole response into memory and decodes it with the platform default charset
        // through ByteArrayOutputStream.toString().
        String result = "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            // 根据URL创建连接
            URL realUrl = new URL(url);
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "KuoxuePad");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 定义BufferedInputStream输入流来读取URL的响应
            in = new BufferedInputStream(conn.getInputStream());
            byte[] buff = new byte[2048];
            while (true) {
                int readLen = in.read(buff);
                if (readLen == -1) {
                    break;
                }
                out.write(buff, 0, readLen);
            }
            result = out.toString();
        } catch (Exception e) {
            System.out.println("发送POST请求出现异常！" + e);
            e.printStackTrace();
            // Rethrown so getFileLength fails and the handler counts the attempt as failed.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
