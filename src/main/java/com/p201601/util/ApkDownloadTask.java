package com.p201601.util;

import kb.sj.ads.ApkFileUtil;
import kb.sj.ads.Logger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/*
依然是一个很简单的类，它实现了 Runnable 接口。
 */
class ApkDownloadTask implements Runnable {
    private final String url;
    private final String localPath;
    private final DownloadCallback callback;

    ApkDownloadTask(String url, String localPath, DownloadCallback callback) {
        this.url = url;
        this.localPath = localPath;
        this.callback = callback;
    }

    @Override
    public void run() {
        InputStream in = null;
        FileOutputStream out = null;
        boolean done = false;

        //log 信息--------------------------------------------------------------
        Logger.logInfo("ApkDownloadUtil", "filelUrl: "
                + url);
        Logger.logInfo("ApkDownloadUtil", "loclPath: "
                + localPath);
        //-----------------------------------------------------------------------
        //go http get --------------------------------------------------------------
        final HttpGet get = new HttpGet(url);
        try {
           //execut http request
            final HttpClient client = new DefaultHttpClient();
            final HttpResponse response = client.execute(get);
            //check http response
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Logger.logInfo("ApkDownloadUtil", "下载出错, code: "
                        + response.getStatusLine().getStatusCode());

                return;
            }
           // http entity 接收响应数据
            final HttpEntity entity = response.getEntity();
            int totalSize = (int) entity.getContentLength();

            Logger.logInfo("ApkDownloadUtil", String.format("Content-Length: %d",
                    totalSize));

            if (totalSize == 0) {
                return;
            }

            in = entity.getContent();
//---------------------------------------------------------------------------------------

            // 创建文件，已存在时直接覆盖写入
            final File file = new File(localPath);
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            } else {
                Logger.logWarning(
                        "ApkDownloadUtil", "the temp apk file is exists, so return...");
            }

            out = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int count;

            while ((count = in.read(buffer)) > -1) {
                out.write(buffer, 0, count);
            }

            out.flush();
            Logger.logInfo("ApkDownloadUtil", "apk download success...");
            done = true;

        //-----------------------------------------------------------------------------
        } catch (Exception e) {
            Logger.logException("ApkDownloadUtil", e.toString(), e);
        } finally {

            ApkFileUtil.closeQuietly(out);
            ApkFileUtil.closeQuietly(in);
            if (!done && out != null) {
                new File(localPath).delete();   // no partial apk is left
            }
            if (callback != null) {
                callback.onFinished();
            }
        }
    }
}
