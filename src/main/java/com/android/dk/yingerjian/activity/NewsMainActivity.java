/*
 * Shows the news category screen: three groups, each with three fixed article links and one link
 * to the full list. Clicks on the twelve bound views come to onClick, which builds one intent per
 * id. Article ids open HelpPageActivity with "title" and "url" extras, and each group's link id
 * opens NewsActivity with a "type" extra and the group's title. Unknown ids return before
 * startActivity, so it is never given a null intent.
 */
package com.android.dk.yingerjian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.dk.yingerjian.R;

import app.util.TitleBar;
import base.BaseActivity;

/**
 * 新闻分类
 */
public class NewsMainActivity extends BaseActivity implements View.OnClickListener {

    private TitleBar titleBar;


    /**
     * Must run after setContentView in onCreate, since the view lookups need the inflated layout.
     * Every id bound here has a matching case in onClick.
     */
    private void initViews() {
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.news_data);
        titleBar.setLeftIcon(R.mipmap.back_black);
        findViewById(R.id.banchuan_news1).setOnClickListener(this);
        findViewById(R.id.banchuan_news2).setOnClickListener(this);
        findViewById(R.id.banchuan_news3).setOnClickListener(this);
        findViewById(R.id.banchuan_link).setOnClickListener(this);
        findViewById(R.id.floating_news1).setOnClickListener(this);
        findViewById(R.id.floating_news2).setOnClickListener(this);
        findViewById(R.id.floating_news3).setOnClickListener(this);
        findViewById(R.id.floating_link).setOnClickListener(this);
        findViewById(R.id.lose_weight_news1).setOnClickListener(this);
        findViewById(R.id.lose_weight_news2).setOnClickListener(this);
        findViewById(R.id.lose_weight_news3).setOnClickListener(this);
        findViewById(R.id.lose_weight_link).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Starts as null and is assigned in every case that breaks. Only default leaves it null,
        // and default returns.
        Intent intent = null;
        switch (v.getId()) {
            // The banchuan group uses the fitness_news title for all three articles and for its
            // list.
            case R.id.banchuan_news1:
                intent = new Intent(this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.fitness_news))
                        .putExtra("url", "https://apis.vendor.example/fitness_article/article1.html");
                break;

            case R.id.banchuan_news2:
                intent = new Intent(this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.fitness_news))
                        .putExtra("url", "https://apis.vendor.example/fitness_article/article2.html");
                break;
            case R.id.banchuan_news3:
                intent = new Intent(this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.fitness_news))
                        .putExtra("url", "https://apis.vendor.example/fitness_article/article4.html");
                break;
            // The type values differ per group: banchuan sends "1", floating sends "3" and
            // lose_weight sends "2". NewsActivity passes the value on as its type query parameter.
            case R.id.banchuan_link:
                intent = new Intent(this, NewsActivity.class)
                        .putExtra("type", "1")
                        .putExtra("title", getResources().getString(R.string.fitness_news));
                break;
            // The floating articles and their list share the floating_news title.
            case R.id.floating_news1:
                intent = new Intent(this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.floating_news))
                        .putExtra("url", "https://apis.vendor.example/fitness_article/Boat_article_11.html");
                break;
            case R.id.floating_news2:
                intent = new Intent(this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.floating_news))
                        .putExtra("url", "https://apis.vendor.example/fitness_article/Boat_article_15.html");
                break;
            case R.id.floating_news3:
                intent = new Intent(this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.floating_news))
                        .putExtra("url", "https://apis.vendor.example/fitness_article/Boat_article_6.html");
                break;
            case R.id.floating_link:
                intent = new Intent(this, NewsActivity.class)
                        .putExtra("type", "3")
                        .putExtra("title", getResources().getString(R.string.floating_news));
                break;
            // The weight articles and their list share the weight_news title.
            case R.id.lose_weight_news1:
                intent = new Intent(this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.weight_news))
                        .putExtra("url", "https://apis.vendor.example/fitness_article/fitness_cut_wight_8.html");
                break;
            case R.id.lose_weight_news2:
                intent = new Intent(this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.weight_news))
                        .putExtra("url", "https://apis.vendor.example/fitness_article/fitness_cut_wight_7.html");
                break;
            case R.id.lose_weight_news3:
                intent = new Intent(this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.weight_news))
                        .putExtra("url", "https://apis.vendor.example/fitness_article/fitness_cut_wight_6.html");
                break;
            case R.id.lose_weight_link:
                intent = new Intent(this, NewsActivity.class)
                        .putExtra("type", "2")
                        .putExtra("title", getResources().getString(R.string.weight_news));
                break;
            default:
                return;
        }
        // Reached only from a case that set intent.
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before initViews looks up views.
        setContentView(R.layout.news_main_activity);
        initViews();

    }

}
