/*
 * Maps download tasks to the xUtils table DownloadEntity, keyed by courseId, with course details
 * shown in the list and file fields tracking download progress. The static helpers are
 * synchronized static methods, so they all lock on the class and run one at a time across threads.
 * file_state drives the queries: values below 3 count as pending and 3 as finished, and selectAll
 * treats everything other than 3 as unfinished, which includes the failed value 4. Every helper
 * catches DbException, prints it, and returns null or false instead of throwing.
 */
package com.download.entity;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

@Table(name = "DownloadEntity")
public class DownloadEntity {

    /**
     * Primary key: saveOrUpdate in updateFile inserts a row when no row has this courseId and
     * updates it otherwise, so two tasks with the same courseId share one row.
     */
    @Column(name = "courseId", isId = true)
    private String courseId;
    @Column(name = "userId")
    private String userId;
    @Column(name = "courseName")
    private String courseName;
    @Column(name = "img")
    private String img;
    @Column(name = "teacher")
    private String teacher;
    @Column(name = "teacherIntro")
    private String teacherIntro;
    @Column(name = "studyScore")
    private String studyScore;

    @Column(name = "file_name")
    private String file_name;
    @Column(name = "file_type")
    private String file_type = "MP4";
    /**
     * Starts as 0MB so a new task reads as 0MB/ followed by the size in the list before any
     * progress arrives.
     */
    @Column(name = "currentsize")
    private String currentsize = "0MB";
    @Column(name = "file_size")
    private String file_size = "0MB";
    @Column(name = "file_timelong")
    private String file_timelong;//视频文件的时长
    @Column(name = "file_path")
    private String file_path;// 文件的下载地址
    /**
     * Whole-number percentage; success sets it to 100 and failure resets it to 0.
     */
    @Column(name = "file_progress")
    private int file_progress;// 文件的下载进度
    /**
     * Sort key for the queue: queryAll and queryfrist return rows in ascending order of this
     * value, so the smallest value is handled first.
     */
    @Column(name = "file_time")
    private long file_time;// 下载文件的初始时间
    /**
     * Values written in this code are 1 while downloading, 2 after a stop, 3 on success and 4 on
     * failure; a new row keeps the int default 0, which counts as pending.
     */
    @Column(name = "file_state")
    private int file_state;// 下载文件的状态

    public String getCurrentsize() {
        return currentsize;
    }

    public void setCurrentsize(String currentsize) {
        this.currentsize = currentsize;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getTeacherIntro() {
        return teacherIntro;
    }

    public void setTeacherIntro(String teacherIntro) {
        this.teacherIntro = teacherIntro;
    }

    public String getStudyScore() {
        return studyScore;
    }

    public void setStudyScore(String studyScore) {
        this.studyScore = studyScore;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_size() {
        return file_size;
    }

    public void setFile_size(String file_size) {
        this.file_size = file_size;
    }

    public String getFile_timelong() {
        return file_timelong;
    }

    public void setFile_timelong(String file_timelong) {
        this.file_timelong = file_timelong;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public int getFile_progress() {
        return file_progress;
    }

    public void setFile_progress(int file_progress) {
        this.file_progress = file_progress;
    }

    public long getFile_time() {
        return file_time;
    }

    public void setFile_time(long file_time) {
        this.file_time = file_time;
    }

    public int getFile_state() {
        return file_state;
    }

    public void setFile_state(int file_state) {
        this.file_state = file_state;
    }

    // 查询 数据库所有任务
    public synchronized static List<DownloadEntity> queryAll(DbManager db1) {
        // Returns every row, finished or not, oldest file_time first (orderBy with desc=false);
        // null if the query throws.
        List<DownloadEntity> downloadlist = null;
        try {
            downloadlist = db1.selector(DownloadEntity.class).orderBy("file_time", false).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return downloadlist;
    }

    // 查询 待下载的第一个
    public synchronized static DownloadEntity queryfrist(DbManager db1) {
        List<DownloadEntity> downloadlist = null;
        try {
            // Only states 0 to 2 qualify, so finished (3) and failed (4) tasks are skipped; e.g.
            // rows with file_time 100 (state 2), 50 (state 4) and 80 (state 0) yield the row with
            // 80.
            downloadlist = db1.selector(DownloadEntity.class).where("file_state", "<", 3).orderBy("file_time", false).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (downloadlist != null && downloadlist.size() > 0) {
            return downloadlist.get(0);
        }
        return null;
    }

    // 查询 数据库某一个文件
    public synchronized static DownloadEntity query_byfile_id(DbManager db1, String courseId) {
        DownloadEntity downloadOne = null;
        try {
            // Returns the first row with the given courseId, or null when none matches or the
            // query throws.
            downloadOne = db1.selector(DownloadEntity.class).where("courseId", "=", courseId).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return downloadOne;
    }

    // 修改 将更改的 DownloadEntity 更新到数据库中
    public synchronized static boolean updateFile(DbManager db1,
                                                  DownloadEntity file) {
        boolean isOk = false;
        // A null entity returns false without touching the database; true means saveOrUpdate
        // completed without a DbException.
        if (file != null) {
            try {
                db1.saveOrUpdate(file);
                isOk = true;
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    //修改下载状态
    public synchronized static boolean update_state(DbManager db1,
                                                    int state) {
        boolean isOk = false;
        // Works from selectAll, so failed rows (state 4) are overwritten too; each row is saved by
        // its own updateFile call, so an error partway leaves earlier rows already changed.
        List<DownloadEntity> dowlist = selectAll(db1);
        if (dowlist != null && dowlist.size() > 0) {
            for (int i = 0; i < dowlist.size(); i++) {
                DownloadEntity download_entity = dowlist.get(i);
                if (download_entity != null) {
                    download_entity.setFile_state(state);
                    updateFile(db1, download_entity);
                }
            }
        }
        return isOk;
    }


    // 查询 所有未完成的任务的集合
    public synchronized static List<DownloadEntity> selectAll(DbManager db1) {
        // No ordering is applied, unlike queryAll and queryfrist; returns null if the query
        // throws.
        List<DownloadEntity> download = null;
        try {
            download = db1.selector(DownloadEntity.class)
                    .where("file_state", "!=", 3)
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return download;
    }

}
