/*
 * Lets the user pick a province and, when it has cities, a city, then returns the choice to the
 * caller as a result. The province list comes from the CityRepository singleton. Tapping a
 * province without cities finishes at once with a REGION extra; otherwise CityActivity is started
 * for a result, and its CITY extra is combined with the province in submitResult. The list is
 * sized to its full content so the enclosing ScrollView does the scrolling.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import app.util.AppUtils;
import app.util.TitleBar;

import region.CityRepository;

import base.BaseActivity;

//选择省份
public class ProvinceActivity extends BaseActivity {

    /**
     * Set on each tap and read by submitResult; city stays null until CityActivity returns.
     */
    protected String province;
    protected String city;
    private CityRepository regions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_province);
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back action also returns RESULT_OK with whatever has been picked so far, so
                // province and city may be null.
                submitResult();
            }
        }, null);
        titleBar.setBackIcon(R.drawable.back_icon);
        titleBar.setRightButton(R.string.msg_confirm, this);

        regions = CityRepository.getInstance();
        // Must run before getProvinces and getCities are called below.
        regions.init(this.getApplicationContext());
        ScrollView scroll = findViewById(R.id.scroll_layout);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(
                AppUtils.getThemedContext(this),
                R.layout.custom_select_item,
                regions.getProvinces()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                province = (String) tv.getText();
                // A null city list is the signal to finish with the province alone, under the
                // REGION key instead of the province/city keys used by submitResult.
                if (regions.getCities(province) == null) {
                    //无城市信息时直接返回
                    Intent retData = new Intent();
                    retData.putExtra("REGION", province);
                    setResult(RESULT_OK, retData);
                    finish();
                } else {
                    Intent selectCity = new Intent();
                    selectCity.setClass(getApplicationContext(), CityActivity.class);
                    selectCity.putExtra("PROVINCE", province);
                    startActivityForResult(selectCity, 2);
                }
            }
        });
        // Called after the adapter is set, since the height is computed from the adapter's rows.
        setListViewHeight(listView);
        scroll.smoothScrollTo(0, 0);
    }

    /**
     * Gives the ListView the full height of all rows so it does not scroll inside the ScrollView.
     * Each row is built and measured with unspecified size, and the dividers between rows are
     * added; e.g. 34 rows of 120 px with a 1 px divider give 4080 + 33 = 4113 px.
     */
    public void setListViewHeight(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    private void submitResult() {
        Intent userData = new Intent();
        userData.putExtra("province", province);
        userData.putExtra("city", city);
        setResult(RESULT_OK, userData);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled city pick leaves this screen open so another province can be chosen.
        if (resultCode != RESULT_OK) {
            return;
        }
        // requestCode is not checked, so any OK result is read as a city pick.
        city = data.getStringExtra("CITY");
        submitResult();
    }

}
