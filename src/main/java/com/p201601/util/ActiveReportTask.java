package com.p201601.util;

import android.content.Context;

import com.p201601.download.DownloadBlock;
import kb.sj.config.AdConfig;
import com.p201601.prefs.DownloadDao;

import java.util.TimerTask;

class ActiveReportTask extends TimerTask {
    private final Context context;
    private final String pkgName;

    ActiveReportTask(final Context context, final String pkgName) {
        super();

        this.context = context;
        this.pkgName = pkgName;
    }

    @Override
    public void run() {
        final DownloadBlock finished = DownloadDao.getInstance(context).queryFinishDownload(pkgName);
        if (finished != null && finished.appId > 0 && finished.priority == 0
                && AndroidUtil.isAppRunningForeground(context, finished.appPackage)) {
            DownloadDao.getInstance(context).markActivated(finished.downloadUrl);

            if (finished.openTimes > 0) {
                DownloadDao.getInstance(context).updateActCount(pkgName,
                        finished.state + 1);
            }

            AndroidUtil.startReportService(context, 6, finished.appId,
                    finished.adSid);
            AdConfig.setActiveAppId(String.valueOf(finished.appId));
        }
    }
}
