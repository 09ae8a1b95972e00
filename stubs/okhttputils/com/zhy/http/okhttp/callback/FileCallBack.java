// Stand-in for okhttputils (com.zhy), which no registry serves: saves the body, reporting progress.
package com.zhy.http.okhttp.callback;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public abstract class FileCallBack extends Callback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, final int id) throws Exception {
        final long total = response.body().contentLength();
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[2048];
            long sum = 0;
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
                sum += len;
                final float progress = sum * 1.0f / total;
                OkHttpUtils.post(() -> inProgress(progress, total, id));
            }
        }
        return file;
    }
}
