// Stand-in for xUtils' HttpUtils: a file download over HttpURLConnection with callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each download runs on a new thread and the method returns nothing, whereas xUtils' download
 * returns an HttpHandler through which the request can be cancelled. A non-2xx status fails before
 * the target file is created or touched, and onLoading is posted after every chunk read.
 */
public class HttpUtils {
    private final Handler main = new Handler(Looper.getMainLooper());

    /** autoResume and autoRename are taken but not acted on: the file is always fetched whole to target. */
    public void download(final String url, final String target, boolean autoResume, boolean autoRename,
            final RequestCallBack<File> callback) {
        main.post(new Runnable() {
            public void run() {
                callback.onStart();
            }
        });
        new Thread(new Runnable() {
            public void run() {
                final File file = new File(target);
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    int code = conn.getResponseCode();
                    if (code / 100 != 2) {
                        fail(new HttpException("HTTP " + code, null), code + " " + conn.getResponseMessage());
                        return;
                    }
                    final long total = conn.getContentLengthLong();
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        long current = 0;
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                            current += n;
                            final long done = current;
                            main.post(new Runnable() {
                                public void run() {
                                    callback.onLoading(total, done, false);
                                }
                            });
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    main.post(new Runnable() {
                        public void run() {
                            callback.onSuccess(new ResponseInfo<File>(file));
                        }
                    });
                } catch (IOException e) {
                    fail(new HttpException(e.toString(), e), e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            private void fail(final HttpException error, final String msg) {
                main.post(new Runnable() {
                    public void run() {
                        callback.onFailure(error, msg);
                    }
                });
            }
        }).start();
    }
}
