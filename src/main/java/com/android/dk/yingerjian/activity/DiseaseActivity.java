/*
 * Shows a searchable list, indexed by letter, of either diseases (mode 1, the default) or drugs
 * read from LocalDataStore. onCreate reads the mode and creates the store before initView.
 * initView turns the raw rows into DiseaseItem objects with a first-letter section, sorts them
 * with PinyinComparator and binds them to DiseaseAdapter. Typing in the search box refilters the
 * full list, the side bar jumps to the first row of a touched letter, and tapping a row opens
 * DiseaseDetailActivity with the mode, id and name.
 */
package com.android.dk.yingerjian.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.commonUtil.SideBar;
import com.android.dk.yingerjian.views.ClearEditText;

import disease.DiseaseAdapter;
import disease.DiseaseItem;
import disease.DiseaseRepository;
import disease.PinyinComparator;

import app.util.TitleBar;

import user.LocalDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DiseaseActivity extends Activity {
    private ListView listView;
    private TextView letterHint;
    private DiseaseAdapter adapter;
    private ClearEditText searchEdit;
    private PinyinComparator pinyinComparator;
    private SideBar sideBar;

    private DiseaseRepository dataSource;
    private List<DiseaseItem> allItems;
    private ProgressDialog progressDialog;
    private TitleBar titleBar;

    /**
     * 1 selects the disease list and any other value the drug list. It also decides the title and
     * is passed on to the detail screen.
     */
    private int mode;
    private LocalDataStore deviceManager;

    /**
     * Each row needs a numeric "id" string, or Integer.valueOf throws, and a "name" whose pinyin
     * is non-empty, or substring fails. The letter is the upper-cased first pinyin character when
     * it is A–Z, otherwise "#": a name whose pinyin starts with "g" goes under "G", and one
     * starting with a digit under "#".
     */
    private List<DiseaseItem> toDiseaseItems(ArrayList<HashMap<String, String>> diseaseItems) {
        List<DiseaseItem> _diseaseItems = new ArrayList<>();

        for (int i = 0; i < diseaseItems.size(); i++) {
            DiseaseItem item = new DiseaseItem();
            item.setName(diseaseItems.get(i).get("name"));
            item.setId(Integer.valueOf(diseaseItems.get(i).get("id")));

            String firstLetter = dataSource.toPinyin(diseaseItems.get(i).get("name")).substring(0, 1).toUpperCase();
            item.setLetter(firstLetter.matches("[A-Z]") ? firstLetter.toUpperCase() : "#");
            _diseaseItems.add(item);
        }

        return _diseaseItems;
    }
    /**
     * Same conversion as toDiseaseItems; this one is used for the drug list.
     */
    private List<DiseaseItem> toDiseaseItemsAlt(ArrayList<HashMap<String, String>> diseaseItems) {
        List<DiseaseItem> _diseaseItems = new ArrayList<>();

        for (int i = 0; i < diseaseItems.size(); i++) {
            DiseaseItem item = new DiseaseItem();
            item.setName(diseaseItems.get(i).get("name"));
            item.setId(Integer.valueOf(diseaseItems.get(i).get("id")));

            String firstLetter = dataSource.toPinyin(diseaseItems.get(i).get("name")).substring(0, 1).toUpperCase();
            item.setLetter(firstLetter.matches("[A-Z]") ? firstLetter.toUpperCase() : "#");
            _diseaseItems.add(item);
        }

        return _diseaseItems;
    }

    /**
     * A row matches when its name contains the text, ignoring case, or its pinyin starts with the
     * text. With text "gm", a name containing "GM" or a pinyin beginning "gm" is kept.
     */
    private void filterItems(String text) {
        List<DiseaseItem> filteredItems = new ArrayList<>();

        if (TextUtils.isEmpty(text)) {
            // Empty text reuses allItems itself, so the sort below reorders that list in place.
            filteredItems = allItems;
        } else {
            filteredItems.clear();
            for (DiseaseItem item : allItems) {
                String name = item.getName();

                if (name.toUpperCase().indexOf(text.toString().toUpperCase()) != -1
                        || dataSource.toPinyin(name).toUpperCase().startsWith(text.toUpperCase())) {

                    filteredItems.add(item);
                }
            }
        }

        Collections.sort(filteredItems, pinyinComparator);
        adapter.updateData(filteredItems);
    }

    private void initView() {
        dataSource = DiseaseRepository.getInstance();
        pinyinComparator = new PinyinComparator();
        sideBar = findViewById(R.id.sidrbar);
        letterHint = findViewById(R.id.dialog);
        sideBar.setTextView(letterHint);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {

            @Override
            public void onLetterChanged(String s) {
                // A result of -1 means no row for that letter, and the list then stays where it
                // is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView = findViewById(R.id.country_lvcountry);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(DiseaseActivity.this, DiseaseDetailActivity.class);
                intent.putExtra("mode", mode);
                // Both branches yield the id as a string, so this extra is always a String.
                intent.putExtra("id", (mode==1?(""+((DiseaseItem)adapter.getItem(position)).getId()):(((DiseaseItem)adapter.getItem(position)).getId()))+"");
                intent.putExtra("name", ((DiseaseItem)adapter.getItem(position)).getName());

                startActivity(intent);
            }
        });

        // Must run after onCreate has set mode and deviceManager.
        allItems = (mode == 1) ? toDiseaseItems(deviceManager.getDiseaseList()) : toDiseaseItemsAlt(deviceManager.getDrugList());

        // sort the list by A-Z
        Collections.sort(allItems, pinyinComparator);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        adapter = new DiseaseAdapter(this, allItems);
        listView.setAdapter(adapter);

        searchEdit = findViewById(R.id.filter_edit);
        // Filtering runs on every text change over the full allItems list, not over the previous
        // result.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterItems(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Defaults to 1 when the caller passes no mode.
        mode = getIntent().getIntExtra("mode", 1);
        deviceManager = new LocalDataStore();

        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiseaseActivity.this.finish();
            }
        }, null);

        titleBar.setBackIcon(R.drawable.icon_left);
        titleBar.setTitle(mode==1?R.string.disease_wiki:R.string.medication_wiki);

        initView();
    }

}
