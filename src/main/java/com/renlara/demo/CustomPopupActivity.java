/*
 * Demo screen that asks the SDK facade for a popup ad view once in onCreate and shows it inside a
 * confirmation dialog when the open button is pressed. Confirming drops the view reference and
 * finishes the activity. Cancelling detaches the view from the dialog so it can be shown again. A
 * null view, returned when the server configuration disables popups, produces a toast instead.
 */
package com.renlara.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renlara.sdk.RenlaraPopupAd;

public class CustomPopupActivity extends Activity {

    private View mPopupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_popup);
        // Built once here and reused each time the dialog opens; it is null when the server-side
        // popup configuration is off.
        mPopupView = RenlaraPopupAd.getPopupView(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.custom_open:
                {
                    if (mPopupView != null) {
                        // A View can have only one parent, so a view left in an earlier dialog
                        // must be removed before setView, or adding it again throws
                        // IllegalStateException.
                        if (mPopupView.getParent() != null) {
                            ((ViewGroup)mPopupView.getParent()).removeView(mPopupView);
                        }

                        new AlertDialog.Builder(this)
                            .setTitle("确认关闭？")
                            .setView(mPopupView)
                            .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the reference means any later open takes the
                                        // toast branch instead of reusing the view.
                                        mPopupView = null;
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                            .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Detaching here keeps the view reusable by the next
                                        // dialog. The reference is still set because only the
                                        // positive button clears it, and that button also finishes
                                        // the activity.
                                        if (mPopupView.getParent() != null) {
                                            ((ViewGroup)mPopupView.getParent()).removeView(mPopupView);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                            .create()
                            .show();
                    }
                    else {
                        Toast.makeText(this, "在服务端应用配置里关闭广告了？", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
