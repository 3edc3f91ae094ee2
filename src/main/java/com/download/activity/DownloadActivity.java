/*
 * Shows two lists of course downloads read from the DownloadEntity table: unfinished entries (any
 * state but 3) and finished ones (state 3). When opened with a "data" JSON extra for a course not
 * yet stored, it saves a new Mp4 entry in state 0 and starts DownloadServer. A registered receiver
 * then applies "progress", "failed" and "success" broadcasts to the lists. The lists, adapters and
 * DbManager are static so the static receiver and findDownloadingCourseById can reach them, which
 * ties them to the most recently created instance. Deleting asks for confirmation, removes the row
 * and the MP4 file, and pauses the service for unfinished items.
 */
package com.download.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.application.AppApplication;
import com.belronor.CourseDetailLandSpaceActivity;
import com.database.AppDBManager;
import com.download.Util.DownloadInit;
import com.download.activity.adapter.DownloadAdapter;
import com.download.activity.interfacedata.DataChange;
import com.download.entity.DownloadEntity;
import com.download.service.DownloadServer;
import com.lasa.education.R;
import com.util.StatusBarUtils;
import com.util.Util;
import com.widget.MyListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 下载列表页面
 */
public class DownloadActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, DataChange {
    public MyListView listDwnloading;
    /**
     * Entries whose file_state is not 3; rebuilt from the database in initData and on each
     * "success" broadcast.
     */
    public static List<DownloadEntity> dataDownloading;

    public MyListView listDwnloadingFinished;
    /**
     * Entries with file_state 3; tapping one opens playback only when the screen was started
     * without a data extra.
     */
    public static List<DownloadEntity> dataFinished;

    public static DownloadAdapter adapterDownloading;
    public static DownloadAdapter adapterFinished;
    /**
     * Set in initView and read by the static receiver, so it must exist before any broadcast
     * arrives.
     */
    static DbManager dbManager;

    private TextView useableMemory, allMemory;

    private DownloadReceiver receiver;

    private String courseId;
    private String downloadUrl;

    private String image;

    private int type = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.klx_download_activity);
        StatusBarUtils.setWinStatusBar(this);
        type = getIntent().getIntExtra("type", 1);

        initView();
        initData();
    }

    private void initView() {
        // This must come before the receiver is registered below, because the receiver queries
        // dbManager on "success".
        dbManager = x.getDb(AppDBManager.getInstance().getDaoConfig());

        findViewById(R.id.logo).setVisibility(View.INVISIBLE);
        findViewById(R.id.back1).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("课程下载管理");
        listDwnloading = (MyListView) findViewById(R.id.listDoloading);
        listDwnloadingFinished = (MyListView) findViewById(R.id.listDoloadingFinished);
        useableMemory = (TextView) findViewById(R.id.useable);
        allMemory = (TextView) findViewById(R.id.allMemory);

        useableMemory.setText(Util.getAvailabelMemory());
        allMemory.setText(Util.getTotalMemory());

        // The filter admits only the three actions handled in DownloadReceiver.onReceive.
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("success");
        filter.addAction("progress");
        filter.addAction("failed");

        Util.registerAppReceiver(this, receiver, filter);
    }

    public void initData() {
        try {
            // With a data extra the screen was opened to download one course, and finished items
            // stay unclickable. Without it, tapping a finished item plays it.
            if (getIntent().hasExtra("data")) {
                JSONObject object = new JSONObject(getIntent().getStringExtra("data"));
                // A missing key throws JSONException, which skips the rest of initData, so neither
                // list gets an adapter.
                courseId = object.getString("courseId");
                downloadUrl = object.getString("downloadUrl");
                image = object.getString("image");
            } else {
                listDwnloadingFinished.setOnItemClickListener(this);
            }
            dataDownloading = new ArrayList<>();
            dataFinished = new ArrayList<>();
            // findAll can give null, hence the check. Each row goes into exactly one list, chosen
            // by whether its state is 3.
            List<DownloadEntity> allData = dbManager.findAll(DownloadEntity.class);
            boolean hasDownload = false;//数据库中是否已存在当前课程
            if (allData != null) {
                for (int i = 0; i < allData.size(); i++) {
                    if (allData.get(i).getFile_state() == 3) {
                        dataFinished.add(allData.get(i));
                    } else {
                        dataDownloading.add(allData.get(i));
                    }

                    // A matching courseId counts as already stored whatever its state, so the
                    // course never gets a second row.
                    if ((courseId != null) && (allData.get(i).getCourseId().equals(courseId))) {
                        hasDownload = true;
                    }
                }
            }

            /**
             * 当当前是跳转进来的，并且不存在数据库中，才会进行下载
             */
            if (!hasDownload && Util.isNotNull(courseId) && Util.isNotNull(downloadUrl)) {
                // The extra is parsed again to read fields not kept in members. The new entry
                // starts in state 0 with progress 0, and file_time holds the current time in
                // milliseconds.
                JSONObject object = new JSONObject(getIntent().getStringExtra("data"));
                DownloadEntity entity = new DownloadEntity();
                entity.setCourseId(courseId);
                entity.setFile_path(object.getString("downloadUrl"));
                entity.setUserId(object.getString("userId"));
                entity.setCourseName(object.getString("courseName"));
                entity.setFile_name(object.getString("courseName"));
                entity.setImg(object.getString("image"));
                entity.setTeacher(object.getString("contributorName"));
                entity.setTeacherIntro(object.getString("contributorIntro"));
                entity.setStudyScore(object.getString("studyScore"));

                entity.setFile_type("Mp4");
                entity.setImg(image);
                entity.setFile_progress(0);
                entity.setFile_state(0);
                entity.setFile_time(System.currentTimeMillis());

                // If saving throws DbException, the service is not started and the entry is not
                // added to the list.
                dbManager.save(entity);

                Intent intent = new Intent(this, DownloadServer.class);
                startService(intent);

                dataDownloading.add(entity);
            }

            // Both adapters wrap the static lists themselves, so list edits appear after
            // notifyDataSetChanged. The delete callback tells deleteConform which list the item
            // came from.
            adapterDownloading = new DownloadAdapter(getApplicationContext(), dataDownloading,
                    new DownloadAdapter.DeleteCourseListener() {
                        @Override
                        public void onDeleteCourse(DownloadEntity entity, int i) {
                            deleteConform(entity, false, i);
                        }
                    });
            listDwnloading.setAdapter(adapterDownloading);

            adapterFinished = new DownloadAdapter(getApplicationContext(), dataFinished,
                    new DownloadAdapter.DeleteCourseListener() {
                        @Override
                        public void onDeleteCourse(DownloadEntity entity, int i) {
                            deleteConform(entity, true, i);
                        }
                    });

            listDwnloadingFinished.setAdapter(adapterFinished);

            listDwnloading.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (dataDownloading.size() >= i && dataDownloading.size() != 0) {

                        DownloadEntity entity = dataDownloading.get(i);
                        // Only entries in state 4, which the "failed" broadcast sets, restart on
                        // tap. They return to state 0 with progress 0, are saved, and
                        // DownloadServer is started again.
                        if (entity.getFile_state() == 4) {
                            try {
                                entity.setFile_state(0);
                                entity.setFile_progress(0);
                                dbManager.saveOrUpdate(entity);

                                Intent intent = new Intent(DownloadActivity.this, DownloadServer.class);
                                startService(intent);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } catch (DbException e) {
            // Database and JSON errors are only logged, and every step after the failing one is
            // skipped.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back1:
                finish();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes dataFinished directly. The video path, MP4_PATH/courseId, follows the
        // same folder and naming pattern DownloadUtil uses for Mp4 downloads.
        DownloadEntity entity = dataFinished.get(i);
        Intent in = new Intent(this, CourseDetailLandSpaceActivity.class);
        Bundle bun = new Bundle();
        bun.putString("courseId", entity.getCourseId());
        bun.putString("userId", entity.getUserId());
        bun.putString("courseName", entity.getCourseName());
        bun.putString("videoUrl", DownloadInit.getInstance().MP4_PATH + "/" + entity.getCourseId());
        in.putExtras(bun);
        startActivity(in);
    }

    @Override
    public void Onchange_Data(int size) {

    }

    /**
     * Holds the open confirmation so its buttons can dismiss it; each deleteConform call replaces
     * it.
     */
    AlertDialog dialog;

    /**
     * Asks before deleting entry i from the list chosen by finished. On confirm it removes the
     * list item and the database row, then deletes the MP4_PATH/courseId file if it exists.
     */
    private void deleteConform(final DownloadEntity entity, final boolean finished, final int i) {
        dialog = new AlertDialog.Builder(DownloadActivity.this).create();
        // The dialog is shown first, so the custom layout and 260dp width set afterwards are not
        // replaced when the AlertDialog installs its own content on show.
        dialog.show();
        dialog.getWindow().setLayout(Util.dip2px(DownloadActivity.this, 260), ViewGroup.LayoutParams.WRAP_CONTENT);
        View v = getLayoutInflater().inflate(R.layout.klx_dialog_conform, null);
        dialog.setContentView(v);
        TextView cancel = (TextView) v.findViewById(R.id.cancel);
        TextView goon = (TextView) v.findViewById(R.id.goon);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        goon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (finished) {
                        dataFinished.remove(i);
                        dbManager.delete(entity);
                        adapterFinished.notifyDataSetChanged();
                    } else {
                        // For an unfinished item, the service gets the "pause" action through the
                        // application context before the row and list item are removed.
                        Intent intent = new Intent(AppApplication.getInstance()
                                .getApplicationContext(), DownloadServer.class);
                        intent.setAction("pause");
                        AppApplication.getInstance().getApplicationContext().startService(intent);
                        // i is the adapter position captured when the delete was requested, so it
                        // must still point at entity in dataDownloading.
                        dataDownloading.remove(i);
                        dbManager.delete(entity);

                        adapterDownloading.notifyDataSetChanged();
                    }

                    // The file is removed for items from either list, using the path pattern of
                    // Mp4 downloads named by courseId.
                    File file = new File(DownloadInit.getInstance().MP4_PATH + "/" + entity.getCourseId());
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Linear search of dataDownloading by courseId. It returns the first matching index or -1, and
     * entries with a null courseId never match. dataDownloading must already have been created by
     * initData.
     */
    public static int findDownloadingCourseById(String id) {
        for (int i = 0; i < dataDownloading.size(); i++) {
            DownloadEntity entity = dataDownloading.get(i);
            if (entity.getCourseId() != null && entity.getCourseId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDestroy() {
        // Stops the broadcasts registered in initView from reaching this screen once it closes.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 下载进程服务广播接收
     */
    public static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the three actions below, so action is one of them here.
            String action = intent.getAction();
            switch (action) {
                case "success":
                    try {
                        // On success both lists are cleared and refilled from the database with
                        // the same state-3 split as initData, so the finished course moves lists.
                        // The adapters are refreshed only when findAll returned rows.
                        DownloadActivity.dataFinished.clear();
                        DownloadActivity.dataDownloading.clear();
                        List<DownloadEntity> allData = dbManager
                                .findAll(DownloadEntity.class);
                        if (allData != null) {
                            for (int i = 0; i < allData.size(); i++) {
                                if (allData.get(i).getFile_state() == 3) {
                                    DownloadActivity.dataFinished.add(allData.get(i));
                                } else {
                                    DownloadActivity.dataDownloading.add(allData.get(i));
                                }
                            }
                            DownloadActivity.adapterDownloading.notifyDataSetChanged();
                            DownloadActivity.adapterFinished.notifyDataSetChanged();
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    // The toast appears even when reloading from the database failed.
                    Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                    break;
                case "progress":
                    // The bundle uses the action name as its key and holds courseId, total and
                    // current as formatted strings, plus an int progress.
                    Bundle progressData = intent.getBundleExtra("progress");
                    int index = findDownloadingCourseById(progressData
                            .getString("courseId"));
                    if (index == -1) {//课程已删除或不在下载列表
                        break;
                    }
                    DownloadEntity entity = DownloadActivity.dataDownloading
                            .get(index);
                    // Only the in-memory entry changes; progress is not written to the database
                    // here.
                    entity.setFile_size(progressData.getString("total"));
                    entity.setCurrentsize(progressData.getString("current"));
                    entity.setFile_progress(progressData.getInt("progress"));
                    DownloadActivity.adapterDownloading.notifyDataSetChanged();
                    break;
                case "failed":
                    // A failure sets the entry to progress 0 and state 4 in memory only, which
                    // makes a tap on it restart the download.
                    Bundle failedData = intent.getBundleExtra("failed");
                    int position = findDownloadingCourseById(failedData
                            .getString("courseId"));
                    if (position == -1) {
                        break;
                    }
                    DownloadActivity.dataDownloading.get(position)
                            .setFile_progress(0);
                    DownloadActivity.dataDownloading.get(position).setFile_state(4);
                    DownloadActivity.adapterDownloading.notifyDataSetChanged();
                    break;
            }
        }
    }
}
