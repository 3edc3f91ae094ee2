/*
 * Runs queued downloads one at a time in a started service that does not support binding.
 * toGoDownload takes the earliest pending row, onTask decides from the network type whether to
 * start it, ask first, or do nothing, and download_Run hands it to DownloadUtil. DownloadUtil's
 * listener writes each state change back to the DownloadEntity table and broadcasts progress,
 * success or failed intents keyed by courseId. Success and failure chain straight to the next
 * pending row, and the service stops itself once none remain. The static isDownload flag keeps a
 * second default start from launching another download while one is running.
 */
package com.download.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.application.AppApplication;
import com.database.AppDBManager;
import com.download.Util.DownloadUtil;
import com.download.entity.DownloadEntity;
import com.lasa.education.R;
import com.util.NetStatusUtil;
import com.util.SharedPreferenceUtil;

import org.xutils.x;

public class DownloadServer extends Service {
    /**
     * True means no download is in progress, so a default start may begin one; it is set false
     * when a download is handed off and true again after success, failure, stop, or an empty
     * queue.
     */
    private static boolean isDownload = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("DownloadServer", "onCreate");
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("DownloadServer", "onStartCommand");
        String action = null;
        // A null intent, such as on a sticky restart, is handled like a plain start.
        if (intent != null) {
            action = intent.getAction();
        }
        if (action == null) {
            action = "default";
        }
        switch (action) {
            // This action is accepted but does nothing.
            case "task_id":
                break;
            case "pause":
                DownloadUtil.getInstance().OnPause();
                break;
            default:
                // Skipped while a download runs, so repeated starts do not begin parallel
                // downloads.
                if (isDownload) {
                    toGoDownload();
                }
                break;
        }
        // A start-mode constant is passed in the flags position, which is what the WrongConstant
        // suppression covers; the base class decides the returned restart mode.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        Log.e("DownloadServer", "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds the current mobile-data prompt so a new prompt can dismiss the earlier one before
     * replacing it.
     */
    AlertDialog myDialog = null;

    public void onTask(final DownloadEntity download_frist) {
        // On Wi-Fi the task starts at once; a network type that is neither Wi-Fi nor mobile does
        // nothing, leaving isDownload true and the service running.
        if (NetStatusUtil.getNetWorkType(AppApplication.getInstance().getApplicationContext()) == ConnectivityManager.TYPE_WIFI) {
            download_Run(download_frist);
            isDownload = false;
        } else if (NetStatusUtil.getNetWorkType(AppApplication.getInstance().getApplicationContext()) == ConnectivityManager.TYPE_MOBILE) {
            // The stored switchWifi_dow preference, false by default, allows mobile downloads
            // without asking.
            if (SharedPreferenceUtil.getInstance(AppApplication.getInstance().getApplicationContext()).getBoolean("switchWifi_dow", false)) {
                download_Run(download_frist);
                Toast.makeText(AppApplication.getInstance().getApplicationContext(), "当前为移动网络，请注意流量", Toast.LENGTH_LONG).show();
                isDownload = false;
            } else {
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                myDialog = new AlertDialog.Builder(DownloadServer.this).create();
                // A Service has no activity window, so the dialog gets a system-alert window type
                // in order to be shown.
                myDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);//设置成系统window
                myDialog.show();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Attributes and content are set after show(); 0.87 of the screen width gives 939
                // px on a 1080 px wide display.
                WindowManager.LayoutParams p = myDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                p.width = (int) (dm.widthPixels * 0.87); // 宽度设置为屏幕的0.87
                myDialog.getWindow().setAttributes(p); // 设置生效
                myDialog.getWindow().setContentView(R.layout.klx_download_network);
                myDialog.getWindow().findViewById(R.id.bt_istrue).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming starts the same task that was offered and marks a download as
                        // running.
                        download_Run(download_frist);
                        isDownload = false;
                        myDialog.dismiss();
                    }
                });
                myDialog.getWindow().findViewById(R.id.bt_isfalse).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining only closes the prompt; isDownload stays true, so the next
                        // default start asks again.
                        myDialog.dismiss();
                    }
                });
            }
        }

    }

    public void toGoDownload() {
        // Picks the earliest row with file_state below 3 from the shared database config.
        DownloadEntity download_frist = DownloadEntity.queryfrist(x.getDb(AppDBManager.getInstance().getDaoConfig()));
        if (download_frist != null) {
            onTask(download_frist);
        } else {
            // An empty queue resets the flag and ends the service.
            isDownload = true;
            stopSelf();
        }
    }

    /**
     * 下载一条数据
     */
    public void download_Run(final DownloadEntity download_entity) {
        if (download_entity != null) {
            DownloadUtil.getInstance().download(download_entity.getCourseId(), download_entity.getFile_path(), download_entity.getCourseId(), download_entity.getFile_type(), new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess() {
                    // The row is re-read by courseId rather than reusing the captured entity, so
                    // other fields saved to the database in the meantime are kept.
                    DownloadEntity download_entity_ = DownloadEntity.query_byfile_id(x.getDb(AppDBManager.getInstance().getDaoConfig()),
                            download_entity.getCourseId());
                    if (download_entity_ != null) {
                        download_entity_.setFile_state(3);
                        download_entity_.setFile_progress(100);
                        DownloadEntity.updateFile(x.getDb(AppDBManager.getInstance().getDaoConfig()), download_entity_);
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("courseId", download_entity.getCourseId());
                    intent.setAction("success");
                    intent.putExtra("success", bundle);
                    // The broadcast action is success, with a bundle under the extra named success
                    // that carries the courseId.
                    sendBroadcast(intent);
                    // The flag must be reset before chaining, because onTask clears it again if a
                    // next task starts; in the other order the flag would end true while a
                    // download runs.
                    isDownload = true;
                    toGoDownload();
                }

                @Override
                public void onDownloading(String total, String current, int progress) {
                    Log.e("DownloadServer", "onDownloading" + progress);
                    // Each callback saves state 1, the percentage and the total size; current is
                    // broadcast but not stored in currentsize.
                    DownloadEntity download_entity_ = DownloadEntity.query_byfile_id(x.getDb(AppDBManager.getInstance().getDaoConfig()),
                            download_entity.getCourseId());
                    if (download_entity_ != null) {
                        download_entity_.setFile_state(1);
                        download_entity_.setFile_progress(progress);
                        download_entity_.setFile_size(total);
                        DownloadEntity.updateFile(x.getDb(AppDBManager.getInstance().getDaoConfig()), download_entity_);
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("courseId", download_entity.getCourseId());
                    bundle.putInt("progress", progress);
                    bundle.putString("total", total);
                    bundle.putString("current", current);

                    intent.putExtra("progress", bundle);
                    intent.setAction("progress");
                    sendBroadcast(intent);
                }

                @Override
                public void onDownloadFailed(Throwable e) {
                    Log.e("DownloadServer", "onDownloadFailed");
                    DownloadEntity download_entity_ = DownloadEntity.query_byfile_id(x.getDb(AppDBManager.getInstance().getDaoConfig()),
                            download_entity.getCourseId());
                    if (download_entity_ != null) {
                        // State 4 falls outside queryfrist's below-3 filter, so the toGoDownload
                        // call that follows moves on to the next task instead of retrying this
                        // one.
                        download_entity_.setFile_state(4);
                        download_entity_.setFile_progress(0);
                        DownloadEntity.updateFile(x.getDb(AppDBManager.getInstance().getDaoConfig()), download_entity_);
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("courseId", download_entity.getCourseId());
                    intent.setAction("failed");
                    intent.putExtra("failed", bundle);
                    sendBroadcast(intent);
                    isDownload = true;
                    toGoDownload();
                }

                @Override
                public void onStop() {
                    // Every unfinished row, failed ones included, becomes state 2 (pending again),
                    // and no next task is chained; the next default start picks up from the
                    // earliest of them.
                    DownloadEntity.update_state(x.getDb(AppDBManager.getInstance().getDaoConfig()), 2);
                    isDownload = true;
                }
            });
        }
    }
}
