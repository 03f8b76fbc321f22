package com.p201601.util;

public interface DownloadCallback {
    void onFinished();
}
