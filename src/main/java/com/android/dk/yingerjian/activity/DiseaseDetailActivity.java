/*
 * Shows the details of one medicine or one disease as an expandable list, looked up in a
 * LocalDataStore by the intent's id, with one heading per section and a single text child under
 * each. onCreate reads the intent mode and id and fetches the record. If the record is present,
 * onCreate posts it to handler, whose handleMessage fills the details array, sets the title, and
 * builds and expands a DetailAdapter. The adapter reads the activity's details array directly, so
 * details and the adapter's sections must be set together and have the same length. When the
 * record is absent, only a progress dialog is shown.
 */
package com.android.dk.yingerjian.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import health.DiseaseInfo;
import health.MedicineInfo;
import user.LocalDataStore;
import app.util.AppUtils;
import app.util.TitleBar;

public class DiseaseDetailActivity extends Activity {
    private TitleBar titleBar;
    private MedicineInfo medicineInfo;
    private DiseaseInfo diseaseInfo;
    private DetailAdapter adapter;
    private ExpandableListView listView;
    private LocalDataStore repository;
    /**
     * Body texts in the same order as the adapter's section labels; details[i] is shown under
     * sections[i].
     */
    private String[] details;
    /**
     * Intent mode; 2, which is also the default when the extra is missing, selects a medicine.
     */
    private int mode;
    private ProgressDialog progressDialog;

    private void showLoading(String id) {
        // The id parameter is not used here; the returned dialog is kept so handleMessage can
        // dismiss it.
        progressDialog = AppUtils.showProgressDialog(this, true, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_disease_detail);
        titleBar=new TitleBar(this,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        },null);
        titleBar.setLeftIcon(R.drawable.arrows_left);
        mode = getIntent().getIntExtra("mode", 2);
        repository = new LocalDataStore();
        listView = findViewById(R.id.list_disease);
        String id = getIntent().getStringExtra("id");
        // mode 2 shows a medicine, any other mode a disease
        if (mode == 2) {
            // An empty id on the returned medicine is treated as not found, while for a disease
            // the not-found marker is an id of -1.
            medicineInfo = repository.getMedicalInfo(id);
            if (medicineInfo.getId().length() != 0) {
                // handler is a field set when the activity is constructed, so it is non-null here;
                // it only becomes null in onDestroy.
                if (handler != null) {
                    // arg1 tells handleMessage which record type obj carries: 0 for a medicine, 1
                    // for a disease. Sending the record instead of handling it inline queues the
                    // work on the main looper, so it runs after onCreate returns.
                    Message m = handler.obtainMessage(0, 0, 0, medicineInfo);
                    m.sendToTarget();
                }
            } else {
                showLoading(id);
            }
        } else {
            diseaseInfo = repository.getDiseaseInfo(id);
            if (diseaseInfo.getId() != -1) {
                if (handler != null) {
                    Message m = handler.obtainMessage(0, 1, 0, diseaseInfo);
                    m.sendToTarget();
                }
            } else {
                showLoading(id);
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Created on the thread that constructs the activity, so messages are handled on the main
     * thread and may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // This local mode is arg1, not the intent mode: intent mode 2 arrives here as 0,
                // and any other intent mode arrives as 1.
                int mode = msg.arg1;
                if (mode == 0) {
                    // The instanceof check keeps the field's current value if obj has another
                    // type.
                    if (msg.obj instanceof MedicineInfo) {
                        medicineInfo = (MedicineInfo) msg.obj;
                    }
                    // Six texts for the six medicine section labels below, in the same order.
                    details = new String[]{medicineInfo.getIndications(), medicineInfo.getChemicalComposition(), medicineInfo.getInteractions(),
                            medicineInfo.getAdverseReactions(), medicineInfo.getContraindications(), medicineInfo.getPrecautions()};
                    titleBar.setTitle(medicineInfo.getName());
                    String[] sections={"主治","化学成分","相互作用","不良反应","禁忌症","注意事项"};
                    adapter =new DetailAdapter(sections);
                } else if (mode == 1) {
                    if (msg.obj instanceof DiseaseInfo) {
                        diseaseInfo = (DiseaseInfo) msg.obj;
                    }
                    // Seven texts for the seven disease labels; reordering one array without the
                    // other puts a text under the wrong heading.
                    details = new String[]{diseaseInfo.getClinicalManifestations(), diseaseInfo.getCause(), diseaseInfo.getSymptoms(),
                            diseaseInfo.getExamination(), diseaseInfo.getDiagnosis(), diseaseInfo.getTreatment(),
                            diseaseInfo.getPrevention()};
                    titleBar.setTitle(diseaseInfo.getName());
                    String[] sections={"临床表现","病因","症状","检查","诊断","治疗","预防和预后"};
                    adapter = new DetailAdapter(sections);
                }
                listView.setAdapter(adapter);
                int groupCount= adapter.getGroupCount();
                // Every group is expanded so all sections show at once; a disease, for example,
                // gives 7 groups with indices 0 to 6.
                for (int i=0;i<groupCount;i++){
                    listView.expandGroup(i);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Maps each section label to a group with exactly one child, which holds the matching entry of
     * the activity's details array.
     */
    class DetailAdapter extends BaseExpandableListAdapter {
        String[] sections;

        public DetailAdapter(String[] sections) {
            this.sections = sections;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // childPosition is ignored because each group has a single child.
            return details[groupPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A new view is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(DiseaseDetailActivity.this).inflate(R.layout.disease_details_layout, null);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(details[groupPosition]);
            textView.setTextColor(Color.parseColor("#454545"));
            textView.setLineSpacing(1.2f, 1.2f);
            textView.setTextSize(13);
            view.setBackgroundColor(Color.parseColor("#E0E0E0"));
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return sections[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return sections.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(DiseaseDetailActivity.this).inflate(android.R.layout.simple_expandable_list_item_1, null);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(sections[groupPosition]);
            textView.setTextColor(getResources().getColor(R.color.colorPrimary));
            textView.setLineSpacing(1.2f, 1.2f);
            textView.setTextSize(18);
            // Padding values are raw pixels, not density-independent units.
            textView.setPadding(90, 30, 0, 20);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children cannot be selected, so the detail text is display only.
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing queued messages and nulling handler keeps a pending message from reaching views
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
