/*
 * Stores cached sport data in the unupload_data_cache table through RideDatabaseHelper and tracks
 * what still needs uploading. insertSportData adds a row with the caller's upload_flag; the two
 * queries return only rows whose flag is 0, first one row per start time and then every row for
 * one start time; updateSportFlag marks a row by id and deleteUploadData removes rows by device,
 * sensor and start time. Each method opens its own database handle and closes it before returning,
 * so no connection is kept between calls.
 */
package com.android.dk.yingerjian.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import user.RideDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

//运动数据缓存
public class SportDataCache {
	/**
	 * Created once per instance; every method obtains its database from it.
	 */
	RideDatabaseHelper cacheHelper;

	public SportDataCache(Context context) {
		cacheHelper = new RideDatabaseHelper(context);
	}

	/**
	 * Removes every row matching all three values, whatever its upload_flag.
	 */
	public void deleteUploadData(String deviceType, String sensorType, String startTime) {
		SQLiteDatabase dbWriter = cacheHelper.getWritableDatabase();
		dbWriter.delete("unupload_data_cache ", "device_type=? AND sensor_type=? AND start_time=?", new String[] { deviceType, sensorType, startTime });
		dbWriter.close();
	}

	/**
	 * Null or empty filters are dropped from the WHERE clause, and each placeholder is added
	 * together with its argument, so the counts always match. With deviceType set and sensorType
	 * empty the query ends in upload_flag=0 AND device_type=? GROUP BY start_time with one
	 * argument. Grouping yields one row per distinct start time. Returns null, not an empty list,
	 * when nothing matches.
	 */
	public List<SportCacheDataEntity> getUnUploadDataByGroup(String deviceType, String sensorType) {
		SQLiteDatabase dbReader = this.cacheHelper.getReadableDatabase();
		List<String> queryArgs = new ArrayList<String>();
		String unUploadByDevice = "SELECT * FROM unupload_data_cache  WHERE upload_flag=0";
		if (!TextUtils.isEmpty(deviceType)) {
			unUploadByDevice = "SELECT * FROM unupload_data_cache  WHERE upload_flag=0 AND device_type=?";
			queryArgs.add(deviceType);
		}
		String unUploadByDeviceAndType = unUploadByDevice;
		if (!TextUtils.isEmpty(sensorType)) {
			unUploadByDeviceAndType = unUploadByDeviceAndType + " AND sensor_type=?";
			queryArgs.add(sensorType);
		}
		unUploadByDeviceAndType = unUploadByDeviceAndType + " GROUP BY start_time";

		List<SportCacheDataEntity> list = null;
		Cursor cursor = dbReader.rawQuery(unUploadByDeviceAndType, queryArgs.toArray(new String[0]));
		if ((cursor != null) && (cursor.getCount() > 0)) {
			list = new ArrayList<SportCacheDataEntity>();
			while (cursor.moveToNext()) {
				SportCacheDataEntity unUploadEntitys = new SportCacheDataEntity();
				unUploadEntitys.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
				unUploadEntitys.setData_cache(cursor.getString(cursor.getColumnIndex("data_cache")));
				unUploadEntitys.setDevice_type(cursor.getString(cursor.getColumnIndex("device_type")));
				unUploadEntitys.setUpload_flag(cursor.getInt(cursor.getColumnIndex("upload_flag")));
				unUploadEntitys.setSensor_type(cursor.getString(cursor.getColumnIndex("sensor_type")));
				unUploadEntitys.setStart_time(cursor.getString(cursor.getColumnIndex("start_time")));
				list.add(unUploadEntitys);
			}
		}
		cursor.close();
		dbReader.close();
		return list;
	}

	/**
	 * Same filtering as getUnUploadDataByGroup plus an optional start_time match and no grouping,
	 * so with startTime given it returns every pending row for that start time, and with all three
	 * empty every pending row. Returns null when nothing matches.
	 */
	public List<SportCacheDataEntity> getUnUploadDataByType(String deviceType, String sensorType, String startTime) {
		SQLiteDatabase dbReader = this.cacheHelper.getReadableDatabase();
		List<String> queryArgs = new ArrayList<String>();
		String unUploadByDevice = "SELECT * FROM unupload_data_cache  WHERE upload_flag=0";
		if (!TextUtils.isEmpty(deviceType)) {
			unUploadByDevice = "SELECT * FROM unupload_data_cache  WHERE upload_flag=0 AND device_type=?";
			queryArgs.add(deviceType);
		}
		String unUploadByDeviceAndSensor = unUploadByDevice;
		if (!TextUtils.isEmpty(sensorType)) {
			unUploadByDeviceAndSensor = unUploadByDeviceAndSensor + " AND sensor_type=?";
			queryArgs.add(sensorType);
		}
		String unUploadByDeviceSensorAndStime = unUploadByDeviceAndSensor;
		if (!TextUtils.isEmpty(startTime)) {
			unUploadByDeviceSensorAndStime = unUploadByDeviceSensorAndStime + " AND start_time=?";
			queryArgs.add(startTime);
		}

		List<SportCacheDataEntity> list = null;
		Cursor cursor = dbReader.rawQuery(unUploadByDeviceSensorAndStime, queryArgs.toArray(new String[0]));
		if ((cursor != null) && (cursor.getCount() > 0)) {
			list = new ArrayList<SportCacheDataEntity>();
			while (cursor.moveToNext()) {
				SportCacheDataEntity unUploadEntitys = new SportCacheDataEntity();
				unUploadEntitys.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
				unUploadEntitys.setData_cache(cursor.getString(cursor.getColumnIndex("data_cache")));
				unUploadEntitys.setDevice_type(cursor.getString(cursor.getColumnIndex("device_type")));
				unUploadEntitys.setUpload_flag(cursor.getInt(cursor.getColumnIndex("upload_flag")));
				unUploadEntitys.setSensor_type(cursor.getString(cursor.getColumnIndex("sensor_type")));
				unUploadEntitys.setStart_time(cursor.getString(cursor.getColumnIndex("start_time")));
				list.add(unUploadEntitys);
			}
		}
		cursor.close();
		dbReader.close();
		return list;
	}

	/**
	 * Neither _id nor detailUrl and type are written; upload_flag is stored as given, so an entity
	 * with flag 1 never appears in the pending queries.
	 */
	public void insertSportData(SportCacheDataEntity sportEntity) {
		SQLiteDatabase dbWriter = this.cacheHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("data_cache", sportEntity.getData_cache());
		contentValues.put("device_type", sportEntity.getDevice_type());
		contentValues.put("upload_flag", Integer.valueOf(sportEntity.getUpload_flag()));
		contentValues.put("sensor_type", sportEntity.getSensor_type());
		contentValues.put("start_time", sportEntity.getStart_time());
		dbWriter.insert("unupload_data_cache ", null, contentValues);
		dbWriter.close();
	}

	public void updateSportAllFlag() {
	}

	/**
	 * SQLite matches column names regardless of case, so _ID names the _id column the queries
	 * read; once flagged, the row drops out of both queries.
	 */
	public void updateSportFlag(long sportId) {
		SQLiteDatabase dbWriter = this.cacheHelper.getWritableDatabase();
		dbWriter.execSQL("UPDATE unupload_data_cache  SET upload_flag=1 WHERE _ID=" + sportId);
		dbWriter.close();
	}
}
