/*
 * Defines the SQLite schema for a local database. It holds user profiles, ride and heart-rate
 * history, medical lookup tables, user devices and synced sport records. getInstance hands out one
 * shared helper. The framework calls onCreate when no database file exists yet, and onUpgrade or
 * onDowngrade when the stored schema version differs from DATABASE_VERSION. Fresh installs get
 * every table at once, while the version-change path only adds sportData and unupload_data_cache
 * for databases still at version 1.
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
        insertHealthData(db);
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
        // Branches on the stored version. A version-1 file gets sportData and unupload_data_cache
        // with the same columns onCreate uses, so upgraded and fresh databases match. Column
        // changes must be made in both places.
        switch (oldVersion) {
            case 1:
                db.execSQL("CREATE TABLE IF NOT EXISTS sportData (_id INTEGER PRIMARY KEY,modelId TEXT,sumMileage TEXT,sumCalorie TEXT," +
                        "sumCircle TEXT,sumDuration TEXT,startTime TEXT,endTime TEXT,deviceType TEXT,avgSpeed TEXT,avgHeart TEXT,avgCadence TEXT," +
                        "accountId TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS unupload_data_cache (_id INTEGER PRIMARY KEY," +
                        "data_cache TEXT,device_type TEXT,upload_flag INTEGER,sensor_type TEXT,start_time TEXT)");

                break;
            // Version 2 is current, so no schema work is needed.
            case 2:
                break;
            default:
                break;
        }
    }

    /**
     * The disease and drug wiki's rows (alldisease/ills and alldrugs/medical), written when the
     * database is created. Each row: id, name, then the detail columns in the order of the insert.
     */
    private static final String[][] DISEASES = {
            {"1", "感冒", "上呼吸道感染", "呼吸内科",
                    "鼻腔、咽或喉部急性炎症的统称，多由病毒引起，一年四季均可发病。",
                    "多休息、多饮水，症状加重时及时就医。",
                    "鼻塞、流涕、打喷嚏、咽痛，可伴低热、乏力。",
                    "以鼻病毒、冠状病毒等病毒感染为主，受凉、疲劳使抵抗力下降时易发。",
                    "起病较急，先有咽干、咽痒，继而鼻塞、流清涕，一般5至7天痊愈。",
                    "血常规：病毒感染时白细胞计数正常或偏低，淋巴细胞比例升高。",
                    "根据鼻咽部症状和体征，结合血常规可作出诊断，需与流感、过敏性鼻炎鉴别。",
                    "以对症治疗为主：发热、头痛可用解热镇痛药，鼻塞可用减充血剂，一般无需抗生素。",
                    "坚持锻炼、勤洗手、避免受凉；预后良好，多数一周内自愈。"},
            {"2", "高血压", "原发性高血压", "心血管内科",
                    "以体循环动脉压升高为主要表现的临床综合征，是心脑血管病的主要危险因素。",
                    "低盐饮食、控制体重、规律服药并定期测量血压。",
                    "头晕、头痛、颈项板紧、疲劳、心悸，部分患者无明显症状。",
                    "与遗传、高盐饮食、超重肥胖、长期精神紧张、饮酒等因素有关。",
                    "多起病缓慢，常在体检时发现血压升高，长期可损害心、脑、肾等器官。",
                    "诊室血压、家庭血压或24小时动态血压监测；血脂、血糖、肾功能、心电图。",
                    "非同日三次测量诊室血压，收缩压≥140mmHg和/或舒张压≥90mmHg即可诊断。",
                    "改善生活方式，并在医生指导下使用降压药物，如钙通道阻滞剂、利尿剂等。",
                    "减少钠盐摄入、规律有氧运动、戒烟限酒；血压长期控制达标者预后较好。"},
            {"3", "糖尿病", "消渴症", "内分泌科",
                    "由胰岛素分泌缺陷或作用障碍引起的以慢性高血糖为特征的代谢性疾病。",
                    "控制饮食、规律运动、监测血糖，预防低血糖。",
                    "多饮、多食、多尿和体重减轻，部分患者表现为乏力、视物模糊。",
                    "与遗传、肥胖、缺乏运动、不合理饮食及年龄增长等因素有关。",
                    "2型糖尿病起病隐匿，常在体检时发现血糖升高。",
                    "空腹血糖、口服葡萄糖耐量试验、糖化血红蛋白。",
                    "有典型症状且随机血糖≥11.1mmol/L，或空腹血糖≥7.0mmol/L，或糖负荷后2小时血糖≥11.1mmol/L。",
                    "饮食控制和运动是基础，按需使用二甲双胍等口服降糖药或胰岛素。",
                    "保持健康体重、每周至少150分钟中等强度运动；血糖控制良好可减少并发症。"},
            {"4", "颈椎病", "颈椎综合征", "骨科",
                    "颈椎间盘退行性变及其继发病理改变刺激或压迫周围组织而出现的一系列症状。",
                    "避免长时间低头，注意颈部保暖。",
                    "颈肩部疼痛、僵硬，可伴上肢麻木、头晕。",
                    "长期伏案、低头使用手机、不良睡姿及颈椎退变。",
                    "颈部酸痛、活动受限，神经根受压时疼痛可放射至肩臂和手指。",
                    "颈椎X线、CT或磁共振检查。",
                    "依据临床表现并结合影像学检查结果作出诊断。",
                    "以保守治疗为主，如理疗、牵引、颈部功能锻炼，严重者考虑手术。",
                    "保持正确坐姿、定时活动颈部、选择合适枕头；多数患者保守治疗效果良好。"},
            {"5", "肩周炎", "五十肩", "骨科",
                    "肩关节囊及其周围韧带、肌腱的慢性无菌性炎症，好发于50岁左右人群。",
                    "坚持功能锻炼，避免肩部受凉。",
                    "肩部疼痛，夜间加重，肩关节活动受限。",
                    "与肩部退行性变、长期过度活动、外伤后固定过久等有关。",
                    "起病缓慢，肩部疼痛逐渐加重，梳头、穿衣等动作困难。",
                    "肩关节X线、磁共振检查，以排除其他疾病。",
                    "根据肩痛及主动、被动活动均受限的特点可作出诊断。",
                    "早期止痛、理疗，配合爬墙、画圈等肩关节功能锻炼。",
                    "注意肩部保暖、适度运动；多数患者经1至2年可自行恢复。"},
            {"6", "腰椎间盘突出症", "腰突症", "骨科",
                    "腰椎间盘退变后纤维环破裂，髓核突出刺激或压迫神经根引起的病症。",
                    "避免久坐和弯腰搬重物，加强腰背肌锻炼。",
                    "腰痛，伴一侧下肢放射痛、麻木。",
                    "椎间盘退变、长期弯腰劳动、久坐及外伤。",
                    "腰痛向臀部及下肢放射，咳嗽、打喷嚏时加重。",
                    "腰椎CT或磁共振检查，直腿抬高试验。",
                    "依据典型症状、体征及影像学检查作出诊断。",
                    "多数经卧床休息、理疗、药物等保守治疗可缓解，无效者考虑手术。",
                    "保持正确姿势、控制体重、加强核心肌群锻炼；预后多数良好。"},
            {"7", "骨质疏松症", "骨质疏松", "内分泌科",
                    "以骨量减少、骨组织微结构破坏导致骨脆性增加、易发生骨折为特征的全身性骨病。",
                    "防止跌倒，注意补充钙和维生素D。",
                    "腰背疼痛、身高变矮、驼背，轻微外力即可骨折。",
                    "与绝经后雌激素减少、年龄增长、钙摄入不足、缺乏运动等有关。",
                    "早期多无症状，常在骨折后才被发现。",
                    "双能X线骨密度测定、血钙、血磷检查。",
                    "骨密度T值≤-2.5或发生脆性骨折即可诊断。",
                    "补充钙剂和维生素D，在医生指导下使用抗骨质疏松药物。",
                    "适量负重运动、多晒太阳、均衡饮食；早期干预可降低骨折风险。"}
    };

    private static final String[][] DRUGS = {
            {"1", "阿司匹林", "解热、镇痛、抗炎、抗风湿；小剂量用于抑制血小板聚集。",
                    "乙酰水杨酸", "与抗凝药合用增加出血风险；与布洛芬同服可减弱其抗血小板作用。",
                    "胃肠道不适、恶心，长期使用可致胃肠道出血。",
                    "活动性消化道溃疡、出血倾向者及对本品过敏者禁用。",
                    "饭后服用；儿童和青少年病毒感染时慎用。"},
            {"2", "布洛芬", "缓解轻至中度疼痛，如头痛、关节痛、肌肉痛、痛经，也用于感冒发热。",
                    "异丁苯丙酸", "与其他非甾体抗炎药同用增加胃肠道不良反应；可减弱降压药的效果。",
                    "恶心、胃部不适、头晕，偶见皮疹。",
                    "活动性消化道溃疡、严重心肾功能不全者及对本品过敏者禁用。",
                    "不宜长期或大量服用，用于止痛不超过5天。"},
            {"3", "对乙酰氨基酚", "用于普通感冒或流感引起的发热，也用于缓解轻至中度疼痛。",
                    "N-(4-羟基苯基)乙酰胺", "与含相同成分的复方感冒药同服可致过量。",
                    "偶见皮疹、恶心，过量可致肝损伤。",
                    "严重肝肾功能不全者及对本品过敏者禁用。",
                    "服药期间不得饮酒；每日用量不超过说明书规定。"},
            {"4", "二甲双胍", "用于2型糖尿病，尤其是肥胖患者的一线降糖药。",
                    "盐酸二甲双胍", "与碘造影剂合用可能引起乳酸酸中毒，检查前后需停药。",
                    "恶心、腹泻、腹胀、口中金属味。",
                    "严重肾功能不全、酮症酸中毒及对本品过敏者禁用。",
                    "随餐服用可减轻胃肠道反应；定期检查肾功能。"},
            {"5", "硝苯地平", "用于高血压和心绞痛。",
                    "二氢吡啶类钙通道阻滞剂", "与其他降压药合用降压作用增强；葡萄柚汁可升高其血药浓度。",
                    "面部潮红、头痛、踝部水肿、心悸。",
                    "心源性休克及对本品过敏者禁用。",
                    "缓释片应整片吞服，不可掰开或嚼碎。"},
            {"6", "双氯芬酸钠", "缓解关节炎、肌肉劳损、运动损伤引起的疼痛和炎症。",
                    "双氯芬酸钠", "与抗凝药、其他非甾体抗炎药合用增加出血和胃肠道风险。",
                    "胃部不适、恶心，外用偶见局部皮肤瘙痒。",
                    "活动性消化道溃疡及对本品过敏者禁用。",
                    "外用剂型不可用于破损皮肤。"}
    };

    private static void insertHealthData(SQLiteDatabase db) {
        for (String[] d : DISEASES) {
            db.execSQL("insert into alldisease (disid, dname, uid) values (?,?,?)", new Object[]{d[0], d[1], ""});
            db.execSQL("insert into ills (disid, name, alias, department, description, attention, symptoms,"
                    + " cause, con_symptoms, checkups, diagnosis, cure, prevention) values (?,?,?,?,?,?,?,?,?,?,?,?,?)", d);
        }
        for (String[] m : DRUGS) {
            db.execSQL("insert into alldrugs (did, ttitle, uid) values (?,?,?)", new Object[]{m[0], m[1], ""});
            db.execSQL("insert into medical (mid, chinese_name, effects, chemicals, interaction, side_effect,"
                    + " contrindiction, precautions, ad_url, image, price, pharmacology, storage)"
                    + " values (?,?,?,?,?,?,?,?,'','','','','')", m);
        }
    }
}
