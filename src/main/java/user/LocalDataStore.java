/*
 * Wraps the app's SQLite database for one account: device registrations in userdevice, ride
 * records in sportData, heart readings in heart_history, the profile row in user, and read-only
 * lookups in the disease, drug and medicine tables. The constructor fetches one shared database
 * handle and captures the current account id once, and most reads and writes scope rows by that
 * id, so an instance must be built after the account is set. The has* checks query userdevice by
 * type and test the name column against a prefix. Profile writes go through getUserRow or
 * isAccountExists to choose between update, insert or delete-then-insert. Write errors are caught
 * and mostly dropped, so callers get no signal that a statement failed.
 */
package user;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.dk.yingerjian.DKApplication;
import com.android.dk.yingerjian.bean.BicycleUploadBean;
import com.android.dk.yingerjian.bean.UserDeviceBean;
import com.android.dk.yingerjian.ble.BLEDeviceScanActivity;

import health.DiseaseInfo;
import health.MedicineInfo;

import app.util.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本地数据库操作
 */
@TargetApi(9)
public class LocalDataStore {
    /**
     * Singleton helper built on the application context; several methods ask it for a fresh
     * readable handle instead of using db.
     */
    private RideDatabaseHelper dbHelper;
    /**
     * Opened once in the constructor and used for both rawQuery reads and execSQL writes across
     * the class.
     */
    private SQLiteDatabase db;
    /**
     * Read once at construction, so later account changes are not seen by this instance; every
     * query or insert that binds this field uses the account that was current then.
     */
    private String accountId;// 账号

    public LocalDataStore() {
        // The helper must exist before a handle can be requested from it, so it is fetched first.
        this.dbHelper = RideDatabaseHelper
                .getInstance(DKApplication.getInstance());
        // The account id is taken from AppState at this moment and never refreshed.
        accountId = AppState.getInstance().getAccountId();
        this.db = dbHelper.getReadableDatabase();
    }
    //判断是否有YEJ-Bike自行车
    public boolean hasYejBike() {
        Boolean flag = false;
        String sql = "select * from userdevice where type=?";
        // No accountId filter is applied, so rows of type ble-TM from every account stored on the
        // device are scanned.
        Cursor cursor = db.rawQuery(sql, new String[] { "ble-TM" });
        DebugLogger.log("=====  cursor.getCount():"+cursor.getCount());
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DebugLogger.log("======   CCCCC"
                                    + "  "+flag
                                    + "  "+cursor.getString(1)
                                    + "  "+cursor.getString(2)
                                    + "  "+cursor.getString(3)
                                    + "  "+cursor.getString(4)
                                    + "  "+cursor.getString(5)
                                    + "  "+cursor.getString(6)
                    );
                    // Column 2 is the device name, as getUserDevices maps it. flag is reassigned
                    // on every row, so the result reflects only the last row read: names
                    // YEJ-Bike01 then Other give false, while Other then YEJ-Bike01 give true.
                    String  bikeName=cursor.getString(2);
                    if(bikeName.startsWith("YEJ-Bike")){
                        flag=true;
                    }else{
                        flag=false;
                    }
                }
            }
        } catch (Exception e) {
            // A null name in column 2 makes startsWith throw; the scan stops there and the flag as
            // set so far is returned.
            e.printStackTrace();
        }
        // Closed after the try block, so the cursor is released on both the normal and the
        // exception path.
        cursor.close();
        return flag;
    }
    //判断是否绑定了TM自行车（YEJ-Bike 或 TM-SMART-S）
    public boolean isTmDevice() {
        return hasYejBike() || hasTmSmartDevice("ble");
    }
    /**
     * Same scan as hasYejBike, but the type is supplied by the caller and the name must start with
     * TM-SMART-S.
     */
    public boolean hasTmSmartDevice(String DEVICE_TYPE) {
        Boolean flag = false;
        String sql = "select * from userdevice where type=?";
        Cursor cursor = db.rawQuery(sql, new String[] { DEVICE_TYPE });
        DebugLogger.log("=====  cursor.getCount():"+cursor.getCount());
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DebugLogger.log("======   CCCCC"
                                    + "  "+flag
                                    + "  "+cursor.getString(1)
                                    + "  "+cursor.getString(2)
                                    + "  "+cursor.getString(3)
                                    + "  "+cursor.getString(4)
                                    + "  "+cursor.getString(5)
                                    + "  "+cursor.getString(6)
                    );
                    // Only the last row's name decides the result, since flag is overwritten for
                    // each row.
                    String  bikeName=cursor.getString(2);
                    if(bikeName.startsWith("TM-SMART-S")){
                        flag=true;
                    }else{
                        flag=false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return flag;
    }
    /**
     * 判断是否有这个设备
     */
    public Boolean hasDevice(UserDeviceBean deviceBean){
        // Returns true when a row has both the bean's type and deviceId; name and account are not
        // compared.
        Boolean flag=false;
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        String sql = "select * from userdevice where type=? and deviceId=?";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{deviceBean.getType(), deviceBean.getDeviceId()});
        try {
            // The null check only guards the count; the close below still runs on the same cursor.
            if(cursor!=null&& cursor.getCount()>0){
                flag=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return flag;
    }
    /**
     * Scans rows of type boat-ble, with the name prefix taken from
     * BLEDeviceScanActivity.boatNamePrefix.
     */
    public boolean hasBoatBleDevice() {
        Boolean flag = false;
        String sql = "select * from userdevice where type=?";
        Cursor cursor = db.rawQuery(sql, new String[] { "boat-ble" });
        DebugLogger.log("=====  cursor.getCount():"+cursor.getCount());
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DebugLogger.log("======   CCCCC"
                                    + "  "+flag
                                    + "  "+cursor.getString(1)
                                    + "  "+cursor.getString(2)
                                    + "  "+cursor.getString(3)
                                    + "  "+cursor.getString(4)
                                    + "  "+cursor.getString(5)
                                    + "  "+cursor.getString(6)
                    );
                    String  bikeName=cursor.getString(2);
                    // As in the other scans, the final row alone sets the returned flag.
                    if(bikeName.startsWith(BLEDeviceScanActivity.boatNamePrefix)){
                        flag=true;
                    }else{
                        flag=false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return flag;
    }

    /**
     * Looks among rows of type boat-ble, not a type of its own, for a name beginning with YEJ-QM;
     * the last row read decides the result.
     */
    public boolean hasYejQmDevice() {
        Boolean flag = false;
        String sql = "select * from userdevice where type=?";
        Cursor cursor = db.rawQuery(sql, new String[] { "boat-ble" });
        DebugLogger.log("=====  cursor.getCount():"+cursor.getCount());
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DebugLogger.log("======   CCCCC"
                                    + "  "+flag
                                    + "  "+cursor.getString(1)
                                    + "  "+cursor.getString(2)
                                    + "  "+cursor.getString(3)
                                    + "  "+cursor.getString(4)
                                    + "  "+cursor.getString(5)
                                    + "  "+cursor.getString(6)
                    );
                    String  bikeName=cursor.getString(2);
                    if(bikeName.startsWith("YEJ-QM")){
                        flag=true;
                    }else{
                        flag=false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return flag;
    }

    /**
     * Prefix test is case-sensitive and anchored at the start, so a name like TM-SMART-S1 does not
     * count here while SMART-01 does.
     */
    public boolean hasSmartDevice(String DEVICE_TYPE) {
        Boolean flag = false;
        String sql = "select * from userdevice where type=?";
        Cursor cursor = db.rawQuery(sql, new String[] { DEVICE_TYPE });
        DebugLogger.log("=====  cursor.getCount():"+cursor.getCount());
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DebugLogger.log("======   CCCCC"
                                    + "  "+flag
                                    + "  "+cursor.getString(1)
                                    + "  "+cursor.getString(2)
                                    + "  "+cursor.getString(3)
                                    + "  "+cursor.getString(4)
                                    + "  "+cursor.getString(5)
                                    + "  "+cursor.getString(6)
                    );
                    String  bikeName=cursor.getString(2);
                    if(bikeName.startsWith("SMART")){
                        flag=true;
                    }else{
                        flag=false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return flag;
    }


    /**
     * 判断是否有该类型且名称以指定前缀开头的设备
     */
    public boolean hasDeviceWithPrefix(String type,String DEVICE_NAME){
        // General form of the prefix checks: the caller supplies both the type and the name
        // prefix.
        Boolean flag=false;
        String sql = "select * from userdevice where type=?";
        Cursor cursor = db.rawQuery(sql, new String[]{type});
        try {
            if(cursor!=null && cursor.getCount()>0){
                while(cursor.moveToNext()){
                    // A null name throws inside the try, ending the loop and returning the flag
                    // from the rows before it.
                    String  bikeName=cursor.getString(2);
                    if(bikeName.startsWith(DEVICE_NAME)){
                        flag=true;
                    }else{
                        flag=false;
                    }
                    // Logged after flag is set, so each log line shows the match result for the
                    // current row.
                    DebugLogger.log(DEVICE_NAME+"    ======   CCCCC"
                                    + "  "+flag
                                    + "  "+cursor.getString(1)
                                    + "  "+cursor.getString(2)
                                    + "  "+cursor.getString(3)
                                    + "  "+cursor.getString(4)
                                    + "  "+cursor.getString(5)
                                    + "  "+cursor.getString(6)
                    );

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return flag;
    }
    /**
     * Same boat-ble scan with the prefix BoatPro; the last row read decides the result.
     */
    public boolean hasBoatProDevice(){
        Boolean flag=false;
        String sql = "select * from userdevice where type=?";
        Cursor cursor = db.rawQuery(sql, new String[]{"boat-ble"});
        DebugLogger.log("=====  cursor.getCount():"+cursor.getCount());
        try {
            if(cursor.getCount()>0){
                while(cursor.moveToNext()){
                    DebugLogger.log("======   CCCCC"
                                    + "  "+flag
                                    + "  "+cursor.getString(1)
                                    + "  "+cursor.getString(2)
                                    + "  "+cursor.getString(3)
                                    + "  "+cursor.getString(4)
                                    + "  "+cursor.getString(5)
                                    + "  "+cursor.getString(6)
                    );
                    String  bikeName=cursor.getString(2);
                    if(bikeName.startsWith("BoatPro")){
                        flag=true;
                    }else{
                        flag=false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return flag;
    }
    /**
     * Uses the argument, not the accountId field, so it can check any account.
     */
    public Boolean isAccountExists(String accountId) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        // 查询数据库中是否存在该账号
        String sql = "select * from user where accountId =?";
        Boolean flag=true;
        Cursor cursor = readableDatabase.rawQuery(sql, new String[] { accountId });
        try {
            Integer count=-1;
            // count stays -1 only when no row matched, so only zero rows give false.
            if (cursor.getCount() >= 1) {
                count = 1;
            }
            // Any matching row returns true.
            if (count == 1) {
                flag=true;
            }else{
                flag=false;
            }
        } catch (Exception e) {
            // Any read failure is treated as the account existing, so insertUser then deletes
            // before inserting rather than risk a second row.
            flag=true;
            e.printStackTrace();
        }
        cursor.close();
        return flag;
    }


    /**
     * 插入，更新个人信息字段
     */
    public void saveUserField(String key, String value) {
        // getUserRow returns null when the account has no row or more than one, so in those cases
        // nothing is written at all.
        Object[] user = getUserRow();
        if (user == null) {
            return;
        }
        // Column 0 of the row is read as an integer; a positive value takes the update path, zero
        // or a negative value takes the insert path.
        if (((Integer) user[0]) > 0) {
            // key is placed into the SQL text as a column name and must be a column of user; only
            // the value and account id are bound.
            db.execSQL("update user  set " + key + "=? where accountId =?",
                    new Object[] { value, this.accountId });
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put(key, value);
            try {
                // The inserted row carries only the single key column, and insert failures are
                // ignored.
                db.insert("user ", null, newValues);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rows are matched by startTime alone, across accounts. Setting avgHeart to anything but the
     * string 0 removes the ride from getUnuploadedSportData.
     */
    public void updateAvgHeart(String startTime, String avgHeart) {
        String updateSql = "update sportData " + "set avgHeart =?  where startTime =?";
        try {
            db.execSQL(updateSql, new Object[] { avgHeart, startTime });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAllSportData() {
        // Removes sport rows of every account, not only the current one.
        String deleteSql = "delete from sportData";
        try {
            db.execSQL(deleteSql);
        } catch (Exception e) {
        }
    }

    public void deleteAllUserDevices() {
        // Clears devices of every account; a failure is only logged.
        String deleteSql = "delete from userdevice";
        try {
            db.execSQL(deleteSql);
        } catch (Exception e) {
            DebugLogger.log("sssssssssss  delete 6288888");
        }
    }
    public void deleteUserDevice(String deviceId,String type) {
        // Both deviceId and type must match; the account is not part of the condition.
        String deleteSql = "delete from userdevice where deviceId=? and type=?";
        try {
            db.execSQL(deleteSql,new String[]{deviceId,type});
        } catch (Exception e) {
            DebugLogger.log("sssssssssss delete one  6200000");
        }
    }

    public void deleteSportData(String startTime){
        // Deletes every sport row with this startTime regardless of account; saveSportData relies
        // on this to replace an existing record.
        String deleteSql = "delete from sportData where startTime=?";
        try {
            db.execSQL(deleteSql,new String[]{startTime});
        } catch (Exception e) {
        }
    }

    public void deleteSportDataByStartTime(String dateStr, String ignored) {
        // Runs the same statement as deleteSportData, keyed on dateStr.
        String deleteSql = "delete from sportData where startTime=?";
        try {
            db.execSQL(deleteSql,new String[]{dateStr});
        } catch (Exception e) {
        }
    }

    public void deleteAllUsers() {
        // Empties the whole user table.
        String deleteSql = "delete from user ";
        try {
            db.execSQL(deleteSql);
        } catch (Exception e) {
        }
    }
    public void deleteUser(String accountId) {
        // Deletes by the given account id; insertUser calls this before re-inserting a profile.
        String deleteSql = "delete from user where accountId =?";
        try {
            db.execSQL(deleteSql,new Object[]{accountId});
        } catch (Exception e) {
        }
    }
    /**
     * 获取所有设备信息
     */

    public  ArrayList<UserDeviceBean> getUserDevices(){
        // Only devices registered under this instance's accountId are returned; the has* checks
        // above do not apply this filter.
        String sql = "select * from userdevice where accountId=? ";
        Cursor cursor = db.rawQuery(sql, new String[] { this.accountId });
        ArrayList<UserDeviceBean> deviceList=new ArrayList<>();
        // With no matching rows the loop is skipped and an empty list, never null, is returned.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                UserDeviceBean deviceBean=new UserDeviceBean();
                // Columns 1 to 6 follow the order used by insertUserDevice; column 0 is not read.
                deviceBean.setDeviceId(cursor.getString(1));
                deviceBean.setDeviceName(cursor.getString(2));
                deviceBean.setDeviceAlias(cursor.getString(3));
                deviceBean.setType(cursor.getString(4));
                deviceBean.setAccountId(cursor.getString(5));
                deviceBean.setInstruction(cursor.getString(6));
                DebugLogger.log("=====   " + cursor.getString(1) + "=====   "
                        + cursor.getString(2) + "=====   " + cursor.getString(3)
                        + "=====   " + cursor.getString(4) + "=====   "
                        + cursor.getString(5) + "=====   " + cursor.getString(6)
                );
                deviceList.add(deviceBean);
            }
        }
        cursor.close();
        return deviceList;
    }
    /**
     * 获取自行车名称
     */


    public String getDeviceNameByType(String type){
        // Returned unchanged when no row has the requested type.
        String deviceName="YEJ-Bike";
        String sql = "select * from userdevice where type=?";
        Cursor cursor = db.rawQuery(sql, new String[]{type});
        try {
            if(cursor!=null && cursor.getCount()>0){
                while(cursor.moveToNext()){
                    // Only the first matching row is used; the break stops the loop after it.
                    deviceName=cursor.getString(2);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();

        return deviceName;
    }

    /**
     * Reads every row of alldisease and maps the dname and disid columns to the keys name and id.
     */
    public ArrayList<HashMap<String, String>> getDiseaseList() {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // Columns are found by name here, so the table's column order does not matter.
        Cursor cursor = readableDatabase.rawQuery(
                "select * from alldisease",
                null);
        while (cursor.moveToNext()) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("name", cursor.getString(cursor.getColumnIndex("dname")));
            hashMap.put("id", cursor.getString(cursor.getColumnIndex("disid")));
            DebugLogger.log("555777111 "+cursor.getString(cursor.getColumnIndex("dname"))+"   "+
                    cursor.getString(cursor.getColumnIndex("disid")));
            list.add(hashMap);
        }
        cursor.close();
        return list;
    }

    /**
     * 根据disid获取疾病信息
     */
    public DiseaseInfo getDiseaseInfo(String disid) {
        // Returns an empty DiseaseInfo when no row matches, so callers cannot tell a miss from a
        // record with empty fields by a null check.
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        DiseaseInfo di = new DiseaseInfo();
        // disid 作为参数绑定，按数值比较
        Cursor cursor = readableDatabase.rawQuery(
                "select * from ills where disid=CAST(? AS INTEGER)",
                new String[] { disid });
        // Only the first matching row is read into the result.
        if (cursor.moveToFirst()) {
            di.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
            di.setAttention(cursor.getString(cursor.getColumnIndex("attention")));
            di.setCause(cursor.getString(cursor.getColumnIndex("cause")));
            di.setCheckups(cursor.getString(cursor.getColumnIndex("checkups")));
            di.setConSymptoms(cursor.getString(cursor.getColumnIndex("con_symptoms")));
            di.setCure(cursor.getString(cursor.getColumnIndex("cure")));
            di.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
            di.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            di.setDiagnosis(cursor.getString(cursor.getColumnIndex("diagnosis")));
            di.setDisid(cursor.getInt(cursor.getColumnIndex("disid")));
            di.setName(cursor.getString(cursor.getColumnIndex("name")));
            di.setPrevention(cursor.getString(cursor.getColumnIndex("prevention")));
            di.setSymptoms(cursor.getString(cursor.getColumnIndex("symptoms")));
        }
        cursor.close();
        return di;
    }



    /**
     * 获取药品详情
     * @param mid---为空时读取全部数据
     */
    public MedicineInfo getMedicalInfo(String mid) {
        // Starts from the unfiltered query; with mid null the first row of the whole medical table
        // is returned.
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        MedicineInfo medicineInfo = new MedicineInfo();
        String sql="select * from medical";
        String[] args=null;
        // A non-null mid is bound as a parameter; an empty string still filters, and matches only
        // a mid equal to it.
        if(mid!=null){
            sql="select * from medical where mid = ?";
            args=new String[]{mid};
        }
        Cursor cursor = readableDatabase.rawQuery(sql, args);
        // With no row the returned object keeps its default field values rather than being null.
        if (cursor.moveToFirst()) {
            medicineInfo.setAdUrl(cursor.getString(cursor.getColumnIndex("ad_url")));
            medicineInfo.setMid(cursor.getString(cursor.getColumnIndex("mid")));
            medicineInfo.setChemicals(cursor.getString(cursor.getColumnIndex("chemicals")));
            medicineInfo.setChineseName(cursor.getString(cursor.getColumnIndex("chinese_name")));
            medicineInfo.setContrindiction(cursor.getString(cursor.getColumnIndex("contrindiction")));
            medicineInfo.setEffects(cursor.getString(cursor.getColumnIndex("effects")));
            medicineInfo.setImage(cursor.getString(cursor.getColumnIndex("image")));
            medicineInfo.setInteraction(cursor.getString(cursor.getColumnIndex("interaction")));
            medicineInfo.setPharmacology(cursor.getString(cursor.getColumnIndex("pharmacology")));
            medicineInfo.setPrecautions(cursor.getString(cursor.getColumnIndex("precautions")));
            medicineInfo.setPrice(cursor.getString(cursor.getColumnIndex("price")));
            medicineInfo.setSideEffect(cursor.getString(cursor.getColumnIndex("side_effect")));
            medicineInfo.setStorage(cursor.getString(cursor.getColumnIndex("storage")));
        }
        cursor.close();
        return medicineInfo;
    }

    /**
     * 获取药品列表
     */
    public ArrayList<HashMap<String, String>> getDrugList(){
        // Reads every row of alldrugs and maps the ttitle and did columns to the keys name and id.
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Cursor cursor = readableDatabase.rawQuery(
                "select * from alldrugs",
                null);
        while (cursor.moveToNext()) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("name", cursor.getString(cursor.getColumnIndex("ttitle")));
            hashMap.put("id", cursor.getString(cursor.getColumnIndex("did")));
            DebugLogger.log("XXXXXXXXXX "+cursor.getString(cursor.getColumnIndex("ttitle"))+"  "+
                    cursor.getString(cursor.getColumnIndex("did"))
            );
            list.add(hashMap);
        }
        cursor.close();
        return list;
    }

    /**
     * 查询最近50条心率数据
     */
    public ArrayList<HashMap<String, Object>> getHeartHistory() {
        SQLiteDatabase readableDatabase =dbHelper.getReadableDatabase();
        // Newest first by startTime, capped at 50 rows, and limited to this instance's account.
        String sql = "select * from heart_history  where accountId=?  ORDER BY startTime desc limit 50";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[] { this.accountId });
        ArrayList<HashMap<String, Object>> heartHistoryList=new ArrayList<HashMap<String, Object>>();
        if (cursor != null && cursor.getCount() > 0) {
            while(cursor.moveToNext()){
                HashMap<String, Object> heartHistoryMap=new HashMap<String, Object>();
                // Column 1 is startTime and column 2 is heart, matching the insert order in
                // insertHeartHistory.
                heartHistoryMap.put("startTime", cursor.getString(1));
                heartHistoryMap.put("heart", cursor.getString(2));
                heartHistoryList.add(heartHistoryMap);
            }
        }
        cursor.close();
        return heartHistoryList;
    }




    /**
     * 获取没有上传的骑行数据
     */
    public ArrayList<BicycleUploadBean> getUnuploadedSportData(){
        // A ride whose avgHeart is stored as the string 0 is treated as not yet uploaded;
        // updateAvgHeart is what moves it out of this result.
        String sql = "select * from sportData where accountId=? and avgHeart=?";
        Cursor cursor = db.rawQuery(sql, new String[] { this.accountId,"0"});
        ArrayList<BicycleUploadBean> sportDataList=new ArrayList<BicycleUploadBean>();
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                BicycleUploadBean bicycleUploadBean=new BicycleUploadBean();
                // Columns 1 to 11 follow the insert column order in saveSportData; column 0 is not
                // read and accountId is not copied.
                bicycleUploadBean.setModelId(cursor.getString(1));
                bicycleUploadBean.setSumMileage(cursor.getString(2));
                bicycleUploadBean.setSumCalorie(cursor.getString(3));
                bicycleUploadBean.setSumCircle(cursor.getString(4));
                bicycleUploadBean.setSumDuration(cursor.getString(5));
                bicycleUploadBean.setStartTime(cursor.getString(6));
                bicycleUploadBean.setEndTime(cursor.getString(7));
                bicycleUploadBean.setDeviceType(cursor.getString(8));
                bicycleUploadBean.setAvgSpeed(cursor.getString(9));
                bicycleUploadBean.setAvgHeart(cursor.getString(10));
                bicycleUploadBean.setAvgCadence(cursor.getString(11));
                DebugLogger.log("=====   "
                                + cursor.getString(1) + "=====   "
                                + cursor.getString(2) + "=====   "
                                + cursor.getString(3) + "=====   "
                                + cursor.getString(4) + "=====UploadSportData：   "
                                + cursor.getString(5) + "=====   "
                                + cursor.getString(6)
                );
                sportDataList.add(bicycleUploadBean);
            }
        }
        cursor.close();
        return sportDataList;
    }

    /***************operations  for user****************/
    // 获取用户信息--多个字段
    public Object[] getUserRow() {
        // Reads the current account's row; the result is null when no row matches.
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        // 获取用户信息
        String sql = "select * from user where accountId =?";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[] { this.accountId });
        Object [] ss=null;
        int nextInt =-1;
        // moveToNext positions on the first row before any column is read.
        if (cursor.moveToNext()) {
            // nextInt is filled only when exactly one row matches, so two rows for the account
            // leave it at -1 and null is returned.
            if (cursor.getCount() == 1) {
                nextInt = cursor.getInt(0);
            }
            if (nextInt >= 0) {
                // Nineteen values in column order; columns 0 and 8 are read as integers and the
                // rest as strings, and saveUserField tests element 0.
                ss = new Object[] { cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getInt(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getString(13),
                        cursor.getString(14),
                        cursor.getString(15),
                        cursor.getString(16),
                        cursor.getString(17),
                        cursor.getString(18) };
            }
        }
        cursor.close();
        return ss;
    }



    /**
     * 获取用户信息中某个字段的值
     */

    public String getUserColumn(String key) {
        // Same single-row rule as getUserRow: with no row or more than one, the empty string is
        // returned.
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        // 查询当前用户信息
        String sql = "select * from user where accountId =?";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[] { this.accountId });
        String object = "";
        int nextInt = -1;
        if (cursor.moveToNext()) {
            if (cursor.getCount() == 1) {
                nextInt = cursor.getInt(0);
            }
            if (nextInt >= 0) {
                // The column is looked up by name, so key must name a column of user.
                object = cursor.getString(cursor.getColumnIndex(key));
            }
        }
        cursor.close();
        return object;
    }

    /**
     * 插入设备
     */
    public void insertUserDevice(UserDeviceBean userDeviceBean) {
        // The account id comes from the bean, not from this instance, so getUserDevices only lists
        // the device if the bean's account matches the current one.
        String sql="insert into userdevice("
                + "deviceId,"
                + "deviceName,"
                + "deviceAlias,"
                + "type,"
                + "accountId,"
                + "instruction)"
                + "values( ?,?,?,?,?,?)";
        try {
            // Any insert failure is swallowed with no log, so callers cannot detect it.
            db.execSQL(sql, new Object[] {
                    userDeviceBean.getDeviceId(),
                    userDeviceBean.getDeviceName(),
                    userDeviceBean.getDeviceAlias(),
                    userDeviceBean.getType(),
                    userDeviceBean.getAccountId(),
                    userDeviceBean.getInstruction()
            });

        } catch (Exception e) {

        }
    }

    /**
     * 插入心率记录
     */
    public void insertHeartHistory(String startTime,String heart) {
        // The other column is always written empty and the account is this instance's accountId.
        String sql="insert into heart_history  (startTime ,heart , other ,accountId)values(?,?,?,?)";
        try {
            db.execSQL(sql, new Object[] {
                    startTime,
                    heart,
                    "", accountId
            });

        } catch (Exception e) {

        }
    }



    /**
     * 保存骑行数据
     */
    public void saveSportData(BicycleUploadBean bicycleUploadBean){
        // Looks for an existing ride with the same startTime in any account before inserting.
        Cursor cursor = db.rawQuery("select * from sportData where startTime=?",
                new String[]{bicycleUploadBean.getStartTime()});
        if(cursor.getCount()>=1){
            // Deleting first keeps at most one sportData row per startTime, so saving the same
            // ride again replaces it.
            deleteSportData(bicycleUploadBean.getStartTime());
        }
        cursor.close();
        // The column order here is the one getUnuploadedSportData reads back by index.
        String sql="insert into sportData("
                + "modelId,"
                + "sumMileage,"
                + "sumCalorie,"
                + "sumCircle,"
                + "sumDuration,"
                + "startTime,"
                + "endTime,"
                + "deviceType,"
                + "avgSpeed,"
                + "avgHeart,"
                + "avgCadence,"
                + "accountId"
                + ")"
                + "values( ?,?,?,?,?,?,?,?,?,?,?,?)";
        try {

            // A failed insert after the delete leaves no row for that startTime, since errors are
            // swallowed.
            db.execSQL(sql, new Object[] {
                    bicycleUploadBean.getModelId(),
                    bicycleUploadBean.getSumMileage(),
                    bicycleUploadBean.getSumCalorie(),
                    bicycleUploadBean.getSumCircle(),
                    bicycleUploadBean.getSumDuration(),
                    bicycleUploadBean.getStartTime(),
                    bicycleUploadBean.getEndTime(),
                    bicycleUploadBean.getDeviceType(),
                    bicycleUploadBean.getAvgSpeed(),
                    bicycleUploadBean.getAvgHeart(),
                    bicycleUploadBean.getAvgCadence(),
                    accountId
            });
        } catch (Exception e) {

        }
    }

    /**
     * Unlike saveSportData there is no startTime check, so inserting the same ride twice produces
     * two rows.
     */
    public void insertSportData(BicycleUploadBean bicycleUploadBean){
        String sql="insert into sportData("
                + "modelId,"
                + "sumMileage,"
                + "sumCalorie,"
                + "sumCircle,"
                + "sumDuration,"
                + "startTime,"
                + "endTime,"
                + "deviceType,"
                + "avgSpeed,"
                + "avgHeart,"
                + "avgCadence,"
                + "accountId"
                + ")"
                + "values( ?,?,?,?,?,?,?,?,?,?,?,?)";
        try {

            db.execSQL(sql, new Object[] {
                    bicycleUploadBean.getModelId(),
                    bicycleUploadBean.getSumMileage(),
                    bicycleUploadBean.getSumCalorie(),
                    bicycleUploadBean.getSumCircle(),
                    bicycleUploadBean.getSumDuration(),
                    bicycleUploadBean.getStartTime(),
                    bicycleUploadBean.getEndTime(),
                    bicycleUploadBean.getDeviceType(),
                    bicycleUploadBean.getAvgSpeed(),
                    bicycleUploadBean.getAvgHeart(),
                    bicycleUploadBean.getAvgCadence(),
                    accountId
            });
        } catch (Exception e) {

        }
    }

    /**
     * 存储用户信息
     */
    public void insertUser(String accountId, String numerSign, String nickName, String imageUrl,
                           String phone, String email, String idCard, String sex, String height, String qq,
                           String weixin, String weibo, String province, String city, String addressDetail,
                           String birthday, String weight, String instruction) {
        // Replaces any existing profile: the old row is deleted first, so the insert never leaves
        // two rows for the account.
        if (isAccountExists(accountId)) {
            deleteUser(accountId);
        }
        try {
            // All eighteen values are bound as parameters in the listed column order; a failure
            // leaves the account with no row if the delete above already ran.
            db.execSQL(
                    "insert into user (accountId,numerSign,nickName,imageUrl,"
                            + "phone,email,idCard,sex,height,qq,weixin,weibo,"
                            + "province,city,addressDetail,birthday,weight,instruction)"
                            + " values ( ?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[] { accountId, numerSign, nickName, imageUrl,
                            phone, email, idCard, sex, height, qq, weixin, weibo,
                            province, city, addressDetail, birthday, weight,
                            instruction });

        } catch (Exception e) {

        }
    }

    // LoginActivity: the store follows the account that has just logged in.
    public void saveAccountId(String accountId) {
        this.accountId = accountId;
    }
}
