/*
 * Plain holder pairing a video id and address with the millisecond position that PlayerView saves.
 */
package com.dornero.playerlibrary.db;

/**
 * 视频播放记录：视频 id、地址、播放位置（毫秒）
 */
public class PlayHistory {
    public String id;
    public String url;
    public int position;

    public PlayHistory(String id, String url, int position) {
        this.id = id;
        this.url = url;
        this.position = position;
    }
}
