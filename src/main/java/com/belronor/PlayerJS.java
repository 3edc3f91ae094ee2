/*
 * Native plugin that web pages call through the engine's feature bridge. execute dispatches on the
 * action name. It stores the calling web view, opens course-detail, video and download screens
 * from the application context, toggles a reminder preference, or clears stored learning history.
 * Arguments arrive as one string that is normalised into JSON text before parsing. The intent
 * built for course and video actions is not broadcast; adjust copies its extras into the activity
 * intent and derives the page base path from the stored web view, so "linkwebview" must have been
 * called first.
 */
package com.belronor;

import android.content.Intent;
import android.os.Bundle;

import com.application.AppApplication;
import com.database.AppDBManager;
import com.database.PlayLearnInfo;
import com.download.activity.DownloadActivity;
import com.util.SharedPreferenceUtil;

import io.dcloud.application.DCloudApplication;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class PlayerJS implements IFeature {
    /**
     * The action MainActivity's receiver listens for; here it only labels the intermediate intent.
     */
    public static String JSOperateAction = "com.jsoperation.action";
    /**
     * Static, so the web view registered by "linkwebview" is shared with every plugin instance and
     * with adjust.
     */
    public static IWebview webview;

    public static String path = "www/page/course/course-detail/course-detail.html";
    public static String path2 = "www/page/course/course-platform/course-platform.html";
    public static String DownloadUpdate = "com.jsoperation.downloadupdate";
    public static String path_comment = "www/html/comment/newComment.html";
    public static String path_downloadcenter = "www/html/downloadconfirm/downloadconfirm.html";

    @Override
    public void dispose(String appid) {

    }

    @Override
    public String execute(IWebview webview, String action, String[] args) {
        try {
            if ("linkwebview".equals(action)){
                PlayerJS.webview = webview;
            }else if ("playLocalVideo".equals(action)) {
                // Normalising trace: strip all square brackets, turn single quotes into double
                // quotes, drop backslashes, then cut the first and last character. For
                // ["{\"unitId\":\"7\"}"] this gives "{"unitId":"7"}" and then {"unitId":"7"}.
                // Values therefore cannot keep brackets, backslashes or single quotes.
                String str=args[0].replace("[", "").replace("]", "").replace("'","\"").replace("\\", "");
                // getString throws JSONException for a missing key, which ends the call without
                // opening a screen.
                JSONObject obj=new JSONObject(str.substring(1, str.length()-1));

                Intent in = new Intent();
                in.setAction(JSOperateAction);
                in.putExtra("type", action);
                Bundle data = new Bundle();
                data.putString("videoTitle", obj.getString("videoname"));
                data.putString("videoId", obj.getString("unitId"));
                // The video URL arrives percent-encoded and is decoded here with the platform
                // default charset.
                data.putString("videoUrl",URLDecoder.decode(obj.getString("videourl")));
                data.putString("courseId", obj.getString("courseId"));
                data.putString("resourceId", obj.getString("resourceId"));
                data.putString("userId", obj.getString("userId"));
                data.putString("Timertime", obj.getString("Timertime"));
                in.putExtras(data);
                adjust(action, in);

                JSUtil.wrapJsVar("goldgov", true);
            }else if("intentdetails".equals(action)) {
                String str=args[0].replace("[", "").replace("]", "").replace("'","\"").replace("\\", "");
                JSONObject obj=new JSONObject(str.substring(1, str.length()-1));

                Intent in = new Intent();
                in.setAction(JSOperateAction);
                in.putExtra("type", action);
                Bundle data=new Bundle();
                data.putString("userId", obj.getString("userId"));
                data.putString("courseId", obj.getString("courseId"));
                // The course name is passed on percent-encoded (default charset), so receiving
                // screens must decode it.
                data.putString("courseName", URLEncoder.encode(obj.getString("courseName")));
                data.putString("courseType", obj.getString("courseType"));

                data.putString("start_time", obj.getString("start_time"));
                data.putString("url", obj.getString("url"));
                data.putString("image",obj.getString("image"));
                // A missing theme defaults to "1", which routes to CourseDetailActivity in adjust.
                if (obj.has("theme")){
                    data.putString("theme",obj.getString("theme"));
                }else {
                    data.putString("theme","1");
                }

                in.putExtras(data);

                adjust(action, in);
                JSUtil.wrapJsVar("goldgov", true);
            }else if ("remind".equals(action)) {
                String str=args[0].replace("[", "").replace("]", "").replace("'","\"").replace("\\", "");
                JSONObject obj=new JSONObject(str.substring(1, str.length()-1));
                SharedPreferenceUtil sp=SharedPreferenceUtil.getInstance(DCloudApplication.self());
                // A remind value of "1" turns the stored "remind" flag off; any other value turns
                // it on.
                if (obj.getString("remind").equals("1")) {
                    sp.setBoolean("remind", false);
                }else {
                    sp.setBoolean("remind", true);
                }

            }else if("intentDow".equals(action)){
                Intent intent =new Intent(AppApplication.getInstance().getApplicationContext(),DownloadActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//用Context启动时，
                String str=args[0].replace("[", "").replace("]", "").replace("'","\"").replace("\\", "");
                // The cleaned argument, minus its first and last character, is forwarded only when
                // it is longer than ten characters; shorter ones send no data extra.
                if (str.length()>10){
                    intent.putExtra("data",str.substring(1, str.length()-1));
                }

                intent.putExtra("type",2);
                AppApplication.getInstance().getApplicationContext().startActivity(intent);

                JSUtil.wrapJsVar("goldgov", true);
            }
            else if("downloadCenter".equals(action)){
                Intent intent =new Intent(AppApplication.getInstance().getApplicationContext(),DownloadActivity.class);
                // Type 1 marks the download-centre launch, as opposed to type 2 from "intentDow".
                intent.putExtra("type",1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//用Context启动时，
                AppApplication.getInstance().getApplicationContext().startActivity(intent);
				JSUtil.wrapJsVar("goldgov", true);
            }else if (action.equals("deleateHistory")) {
                DbManager dbManager=x.getDb(AppDBManager.getInstance().getDaoConfig());
                try {
                    dbManager.delete(PlayLearnInfo.class);
                } catch (DbException e) {
                }
                JSUtil.wrapJsVar("goldgov", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "ok";
    }

    /**
     * Starts the screen for a course or video action from the application context; other actions
     * are ignored.
     */
    private void adjust(String action, Intent in) {

        if (action.equals( "intentdetails") ) {
            // Theme "2" opens CourseDetail2Activity, otherwise CourseDetailActivity; the share
            // flag is always false here, while MainActivity passes its own field.
            if (in.getExtras().getString("theme").equals("2")) {
                Intent intent =new Intent(AppApplication.getInstance().getApplicationContext(),CourseDetail2Activity.class);
                intent.putExtras(in);
                intent.putExtra("shareBut", false);
                // Here webview is the static field, not execute's parameter, so it is null unless
                // "linkwebview" ran earlier; the path is the URL up to the first "www".
                intent.putExtra("path",
                        webview.obtainFullUrl().substring(
                                0,
                                webview.obtainFullUrl().indexOf(
                                        "www")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppApplication.getInstance().getApplicationContext().startActivity(intent);
            } else {
                Intent intent =new Intent(AppApplication.getInstance().getApplicationContext(),CourseDetailActivity.class);
                intent.putExtras(in);
                intent.putExtra("shareBut", false);
                intent.putExtra("path",
                        webview.obtainFullUrl().substring(
                                0,
                                webview.obtainFullUrl().indexOf(
                                        "www")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppApplication.getInstance().getApplicationContext().startActivity(intent);
            }

        }else if(action.equals( "playLocalVideo") ){
                Intent intent =new Intent(AppApplication.getInstance().getApplicationContext(),CourseDetailLandSpaceActivity.class);
                intent.putExtras(in);
                intent.putExtra("path", webview.obtainFullUrl().substring(0,
                        webview.obtainFullUrl().indexOf("www")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppApplication.getInstance().getApplicationContext().startActivity(intent);
            }
    }

    @Override
    public void init(AbsMgr mgr, String name) {

    }
}
