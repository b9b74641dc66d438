/*
 * Lists the cities of the province passed in the "PROVINCE" extra and returns the tapped one to
 * the caller as the "CITY" extra with RESULT_OK. The CityRepository singleton is initialised with
 * the application context before it is queried, and the chosen city ends the activity.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import java.util.List;

import base.BaseActivity;

import app.util.AppUtils;
import app.util.TitleBar;

import region.CityRepository;

public class CityActivity extends BaseActivity {
    private CityRepository cityRepository;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_city);

        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CityActivity.this.finish();
            }
        }, null);
        titleBar.setBackIcon(R.drawable.icon_left);
        titleBar.setRightButton(R.string.done, this);

        cityRepository = CityRepository.getInstance();
        // init runs on every creation, before getCities reads the province's cities from the
        // repository.
        cityRepository.init(getApplicationContext());

        Intent intent = getIntent();
        String province = intent.getStringExtra("PROVINCE");
        List<String> cities = cityRepository.getCities(province);

        ListView listView = findViewById(R.id.list_city);
        listView.setAdapter(new ArrayAdapter<>(AppUtils.getThemedContext(this), R.layout.spinner_item_textview_content, cities));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the label straight from the row view, so the root of the item layout must
                // be a TextView or this cast fails.
                String city = (String) ((TextView)view).getText();
                Intent intent = new Intent();
                intent.putExtra("CITY", city);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
