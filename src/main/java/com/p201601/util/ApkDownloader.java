package com.p201601.util;

public class ApkDownloader {
    /*
    ApkDownloader 类中有个startDownload() 静态方法，在这个方法中创建了一个ApkDownloadTask
    的实例，并将它传入到 Thread 的构造函数当中，然后调用 Thread 的 start() 方法，这样线程就得到
    了运行。
     */
    public static void startDownload(String fileUrl, String localPath, DownloadCallback downloadCallback) {
        new Thread(new ApkDownloadTask(fileUrl, localPath, downloadCallback)).start();
    }
}
