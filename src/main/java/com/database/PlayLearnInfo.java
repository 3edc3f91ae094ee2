/*
 * Maps one row of the xUtils PlayLearnInfo table, holding a student's viewing record for a course:
 * entry and exit times as strings, two long counters, and a toString that prints every field.
 */
package com.database;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 视频学习记录信息
 * 
 */
@Table(name = "PlayLearnInfo")
public class PlayLearnInfo {
	/**
	 * autoGen lets the database assign this key, so callers do not set id before saving.
	 */
	@Column(name = "id", isId = true, autoGen = true)
	public int id;
	@Column(name = "studentId")
	public String studentId;
	@Column(name = "courseId")
	public String courseId;
	@Column(name = "exitTimeStr ")
	public String exitTimeStr;
	@Column(name = "accessTimeStr  ")
	public String accessTimeStr;
	@Column(name = "playTime")
	public long playTime;
	@Column(name = "playlength ")
	public long playlength;

	@Override
	public String toString() {
		return "PlayLearnInfo{" +
				"id=" + id +
				", studentId='" + studentId + '\'' +
				", courseId='" + courseId + '\'' +
				", exitTimeStr='" + exitTimeStr + '\'' +
				", accessTimeStr='" + accessTimeStr + '\'' +
				", playTime=" + playTime +
				", playlength=" + playlength +
				'}';
	}
}
