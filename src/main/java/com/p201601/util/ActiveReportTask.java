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
        final DownloadBlock d = DownloadDao.getInstance(context).queryFinishDownload(pkgName);
        if (d != null && d.appId > 0 && d.priority == 0
                && AndroidUtil.isAppRunningForeground(context, d.appPackage)) {
            DownloadDao.getInstance(context).markActivated(d.downloadUrl);

            if (d.openTimes > 0) {
                DownloadDao.getInstance(context).updateActCount(pkgName,
                        d.state + 1);
            }

            AndroidUtil.startReportService(context, 6, d.appId,
                    d.adSid);
            AdConfig.setActiveAppId(String.valueOf(d.appId));
        }
    }
}
