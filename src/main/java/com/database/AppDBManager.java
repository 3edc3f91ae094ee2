/*
 * Lazily created singleton holding one xUtils DaoConfig, with its database name and version 1,
 * which callers pass to x.getDb to open the shared database.
 */
package com.database;

import org.xutils.DbManager;

/**
 * 应用唯一的 xUtils 数据库（学习记录、下载课程）
 */
public class AppDBManager {
    private static AppDBManager instance;
    private final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("lasa_education.db")
            .setDbVersion(1);

    public static AppDBManager getInstance() {
        if (instance == null) {
            instance = new AppDBManager();
        }
        return instance;
    }

    public DbManager.DaoConfig getDaoConfig() {
        return daoConfig;
    }
}
