/*
 * Defines the SQLite schema for a local database. It holds user profiles, ride and heart-rate
 * history, medical lookup tables, user devices and synced sport records. getInstance hands out one
 * shared helper. The framework calls onCreate when no database file exists yet, and onUpgrade or
 * onDowngrade when the stored schema version differs from DATABASE_VERSION. Fresh installs get
 * every table at once, while the version-change path only adds sportData for databases still at
 * version 1.
 */
package user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RideDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "yejRide.db";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version. A version-2
     * file then falls into case 2 unchanged unless that branch gains statements.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Set lazily by getInstance and kept for the process lifetime, along with the Context passed
     * on the first call.
     */
    private static RideDatabaseHelper instance;

    /**
     * Opening is deferred: SQLiteOpenHelper creates or opens the file, and runs onCreate or
     * onUpgrade, only on the first getWritableDatabase or getReadableDatabase call.
     */
    public RideDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two helpers. Later calls
     * ignore their context argument and return the first helper.
     */
    public static synchronized RideDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RideDatabaseHelper(context);
        }
        return instance;
    }


    /**
     * Runs only when the database file does not exist yet. IF NOT EXISTS keeps each statement
     * harmless if a table is already present. Every _id INTEGER PRIMARY KEY aliases the rowid, so
     * an insert without _id gets the next id.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建 用户 表
        db.execSQL("CREATE TABLE IF NOT EXISTS user " +
                " (_id INTEGER PRIMARY KEY," +
                "accountId TEXT," +
                "numerSign TEXT," +
                "nickName TEXT," +
                "imageUrl TEXT," +
                "phone TEXT," +
                "email TEXT," +
                "idCard TEXT," +
                "sex TEXT," +
                "height TEXT," +
                "qq TEXT," +
                "weixin TEXT," +
                "weibo TEXT," +
                "province TEXT," +
                "city TEXT," +
                "addressDetail TEXT," +
                "birthday TEXT," +
                "weight TEXT," +
                "instruction TEXT)");

        //骑行历史信息
        db.execSQL("CREATE TABLE IF NOT EXISTS bicycle_history " +
                " (_id INTEGER PRIMARY KEY," +
                "startTime TEXT," +
                "sumMileage TEXT," +
                "sumDuration TEXT," +
                "sumCalorie TEXT," +
                "endTime TEXT," +
                "accountId TEXT)");
        // 心率 历史信息
        db.execSQL("CREATE TABLE IF NOT EXISTS heart_history  " +
                "(_id INTEGER PRIMARY KEY," +
                "startTime TEXT," +
                "heart TEXT," +
                "other TEXT," +
                "accountId TEXT)");

        // 创建 宝库 表
        db.execSQL("CREATE TABLE IF NOT EXISTS medical (" +
                "_id INTEGER PRIMARY KEY," +
                "ad_url TEXT_TYPE ," +
                "chemicals TEXT_TYPE ," +
                "chinese_name TEXT_TYPE ," +
                "contrindiction TEXT_TYPE ," +
                "effects TEXT_TYPE ," +
                "image TEXT_TYPE ," +
                "interaction TEXT_TYPE ," +
                "pharmacology TEXT_TYPE ," +
                "precautions TEXT_TYPE ," +
                "price TEXT_TYPE ," +
                "mid TEXT_TYPE ," +
                "side_effect TEXT_TYPE ," +
                "storage TEXT " +
                ")");


        // 创建 病症查询 表
        db.execSQL("CREATE TABLE IF NOT EXISTS ills " +
                "(_id INTEGER PRIMARY KEY," +
                "alias TEXT_TYPE ," +
                "attention TEXT_TYPE ," +
                "cause TEXT_TYPE ," +
                "checkups TEXT_TYPE ," +
                "con_symptoms TEXT_TYPE ," +
                "cure TEXT_TYPE ," +
                "department TEXT_TYPE ," +
                "description TEXT_TYPE ," +
                "diagnosis TEXT_TYPE ," +
                "disid TEXT_TYPE ," +
                "name TEXT_TYPE ," +
                "prevention TEXT_TYPE ," +
                "symptoms TEXT " +
                ")");

        // all drugs table
        db.execSQL("CREATE TABLE IF NOT EXISTS alldrugs " +
                "(_id INTEGER PRIMARY KEY," +
                "did TEXT ," +
                "ttitle TEXT ," +
                "uid TEXT " +
                ")");


        // all diseases table
        db.execSQL("CREATE TABLE IF NOT EXISTS alldisease " +
                "(_id INTEGER PRIMARY KEY," +
                "disid TEXT ," +
                "dname TEXT ," +
                "uid TEXT " +
                ")");

        // 创建 用户 设备 表
        db.execSQL("CREATE TABLE IF NOT EXISTS userdevice (_id INTEGER PRIMARY KEY," +
                "deviceId TEXT," +
                "deviceName TEXT," +
                "deviceAlias TEXT," +
                "type TEXT," +
                "accountId TEXT," +
                "instruction TEXT)");
        //数据同步表
        db.execSQL("CREATE TABLE IF NOT EXISTS sportData (" +
                "_id INTEGER PRIMARY KEY," +
                "modelId TEXT," +
                "sumMileage TEXT," +
                "sumCalorie TEXT," +
                "sumCircle TEXT," +
                "sumDuration TEXT," +
                "startTime TEXT," +
                "endTime TEXT," +
                "deviceType TEXT," +
                "avgSpeed TEXT," +
                "avgHeart TEXT," +
                "avgCadence TEXT," +
                "accountId TEXT)");
        // SportDataCache's table (it reads and writes unupload_data_cache, which nothing created).
        db.execSQL("CREATE TABLE IF NOT EXISTS unupload_data_cache (_id INTEGER PRIMARY KEY," +
                "data_cache TEXT,device_type TEXT,upload_flag INTEGER,sensor_type TEXT,start_time TEXT)");

    }

    /**
     * The framework's default downgrade throws, so delegating lets an older build open a newer
     * file. For example, stored version 3 reaches the default branch, nothing changes, and the
     * framework then records version 2.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches on the stored version. A version-1 file gets sportData with the same columns
        // onCreate uses, so upgraded and fresh databases match. Column changes must be made in
        // both places.
        switch (oldVersion) {
            case 1:
                db.execSQL("CREATE TABLE IF NOT EXISTS sportData (_id INTEGER PRIMARY KEY,modelId TEXT,sumMileage TEXT,sumCalorie TEXT," +
                        "sumCircle TEXT,sumDuration TEXT,startTime TEXT,endTime TEXT,deviceType TEXT,avgSpeed TEXT,avgHeart TEXT,avgCadence TEXT," +
                        "accountId TEXT)");

                break;
            // Version 2 is current, so no schema work is needed.
            case 2:
                break;
            default:
                break;
        }
    }
}
