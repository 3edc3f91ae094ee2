/*
 * Binds a list of DownloadEntity rows to list-view items that show a course's cover, name, study
 * hours, lecturer and download progress. getView inflates each row once, caches its child views in
 * an Entity holder stored as the row's tag, and then rebinds every field from data on each call.
 * The rebinding is needed because a recycled row still shows what the previous item set. Each
 * entity's file_state picks the progress display: 3 hides it, 4 shows a zeroed failed row, and any
 * other value shows file_progress. Taps on a row's delete view go to the DeleteCourseListener,
 * which the constructor sets and the setter can replace.
 */
package com.download.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.download.entity.DownloadEntity;
import com.lasa.education.R;
import com.util.Util;

import java.util.List;

public class DownloadAdapter extends BaseAdapter {
    private Context context;
    private List<DownloadEntity> data;
    /**
     * Usable width for the cover image, computed once from the display width minus
     * Util.dip2px(context, 20) and applied to every newly inflated row.
     */
    private int screenWidth;

    /**
     * deleteListener may be null; clicks are then ignored until setDeleteCourseListener supplies
     * one.
     */
    public DownloadAdapter(Context context, List<DownloadEntity> data, DeleteCourseListener deleteListener) {
        this.deleteCourseListener = deleteListener;
        this.context = context;
        this.data = data;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth() - Util.dip2px(context, 20);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * View holder: one instance is created per inflated row and reused through the row's tag, so
     * findViewById runs only on inflation.
     */
    public class Entity {
        RelativeLayout progressParent;//隐藏进度条
        TextView progressTv;//  百分比
        ImageView img;
        TextView name;
        TextView studyScore;
        TextView teacher;
        ProgressBar progress;
        TextView downsize;
        TextView allsize;
        TextView delete;
        TextView downstate;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Entity entity;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.klx_download_item, null);
            entity = new Entity();
            entity.progressParent= (RelativeLayout) convertView.findViewById(R.id.progressParent);
            entity.progressTv= (TextView) convertView.findViewById(R.id.progressTv);
            entity.img = (ImageView) convertView.findViewById(R.id.img);
            entity.name = (TextView) convertView.findViewById(R.id.coursename);
            entity.studyScore = (TextView) convertView.findViewById(R.id.studyScore);
            entity.teacher = (TextView) convertView.findViewById(R.id.teacher);
            entity.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            entity.downsize = (TextView) convertView.findViewById(R.id.downsize);
            entity.allsize = (TextView) convertView.findViewById(R.id.allsize);
            entity.delete = (TextView) convertView.findViewById(R.id.delete);
            entity.downstate = (TextView) convertView.findViewById(R.id.downstate);

            // The size is set only at inflation because a recycled row keeps these params; e.g. a
            // screenWidth of 1020 gives a height of 1020*369/680 = 553 after integer division.
            ViewGroup.LayoutParams lp = entity.img.getLayoutParams();
            lp.width = screenWidth;
            lp.height = screenWidth * 369 / 680;
            entity.img.setLayoutParams(lp);


            convertView.setTag(entity);
        } else {
            entity = (Entity) convertView.getTag();
        }
        DownloadEntity downBean = data.get(position);
        entity.name.setText(downBean.getCourseName());
        // String concatenation turns a null score into the text null followed by the suffix.
        entity.studyScore.setText(downBean.getStudyScore() + "学时");
        entity.teacher.setText("主讲人：" + downBean.getTeacher() + "   " + downBean.getTeacherIntro());
        entity.downsize.setText(downBean.getCurrentsize() + "/");
        entity.allsize.setText(downBean.getFile_size());

        // A null or empty URL skips Glide and sets the default cover directly, which also clears
        // an image left on a recycled row; a failed Glide load falls back to the same drawable.
        if (downBean.getImg() != null && downBean.getImg().length() > 0) {
            Glide.with(context).load(downBean.getImg()).error(R.drawable.img_course).into(entity.img);
        } else {
            entity.img.setImageResource(R.drawable.img_course);
        }

        // 复用的行先恢复为未完成、未失败的样子
        entity.progressParent.setVisibility(View.VISIBLE);
        entity.downsize.setVisibility(View.VISIBLE);
        entity.downstate.setText("");
        // Only 3 and 4 get special layouts; the reset above must run first, or a recycled row from
        // a finished item would keep its progress views hidden.
        if (downBean.getFile_state() == 3) {//完成
            entity.progressParent.setVisibility(View.GONE);
            entity.downsize.setVisibility(View.GONE);
        } else if (downBean.getFile_state() == 4) {//失败
            entity.progress.setProgress(0);
            entity.progressTv.setText("0%");
            entity.downstate.setText("下载失败");
        } else {//下载中 暂停 等待下载
            // file_progress is shown as-is with a percent sign, e.g. 42 gives the text 42%.
            entity.progress.setProgress(downBean.getFile_progress());
            entity.progressTv.setText(downBean.getFile_progress()+"%");
        }
        // A new listener is attached on every bind so the captured position matches the item now
        // shown in this recycled row; the entity is looked up in data at click time.
        entity.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteCourseListener != null) {
                    deleteCourseListener.onDeleteCourse(data.get(position), position);
                }
            }
        });

        return convertView;
    }

    /**
     * Callback for delete taps; shared by every row and read only when a click happens.
     */
    private DeleteCourseListener deleteCourseListener;

    public void setDeleteCourseListener(DeleteCourseListener deleteListener) {
        this.deleteCourseListener = deleteListener;
    }

    /**
     * Receives the entity at the clicked position and that position.
     */
    public interface DeleteCourseListener {
        void onDeleteCourse(DownloadEntity downloadEntity, int position);
    }
}
