/*
 * Shows and edits two scene settings kept in the UserSession singleton: a scene name chosen from
 * three string resources, and a scene value from 1 to 5. initViews copies the session into the two
 * text views and into selectedNameIndex and selectedSceneIndex. Tapping either row opens a
 * single-choice dialog preselected from that index. A choice then writes the session, the index
 * and the text view together, so all three stay in step.
 */
package com.android.dk.yingerjian.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import base.AppManager;
import base.BaseActivity;
import user.UserSession;
import app.util.TitleBar;

public class SceneSettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView sceneValueView;
    private TextView sceneNameView;
    //默认选中索引
    int selectedNameIndex = 0;
    /**
     * Both are zero-based positions in the dialog lists. The scene index is the scene value minus
     * one, so value 4 is index 3. Both stay 0 when the session holds something initViews does not
     * recognise.
     */
    int selectedSceneIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_scene);
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before closing, this drops the entry at position 1 of the app's activity stack.
                // If that throws, for example because the stack is shorter, the exception is only
                // printed and finish still runs.
                try {
                    AppManager.getInstance().getActivityStack().remove(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        }, null);

        titleBar.setMenu(R.string.setting_scene, this);
        titleBar.setRightIcon(R.drawable.icon_history);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The name is matched by comparing the session text with the current resource strings. A name
     * equal to none of the three leaves the index at 0 and the view showing the layout's own text.
     */
    private void initViews() {
        findViewById(R.id.container_change_reference).setOnClickListener(this);
        findViewById(R.id.container_change_custom_scene).setOnClickListener(this);
        sceneValueView = findViewById(R.id.current_scene_value);
        sceneNameView = findViewById(R.id.current_scene_name);
        if (UserSession.getInstance().getSceneName().equals(getString(R.string.scene_name_1))) {
            selectedNameIndex = 0;
            sceneNameView.setText(getResources().getString(R.string.scene_name_1));
        } else if (UserSession.getInstance().getSceneName().equals(getString(R.string.scene_name_2))) {
            selectedNameIndex = 1;
            sceneNameView.setText(getResources().getString(R.string.scene_name_2));
        } else if (UserSession.getInstance().getSceneName().equals(getString(R.string.scene_name_3))) {
            selectedNameIndex = 2;
            sceneNameView.setText(getResources().getString(R.string.scene_name_3));
        }

        // Values 1 to 5 map to index value minus one and show that digit. Any other value, such as
        // 0, leaves the index at 0 and the view unchanged.
        if (UserSession.getInstance().getSceneValue() == 1) {
            selectedSceneIndex = 0;
            sceneValueView.setText("1");
        } else if (UserSession.getInstance().getSceneValue() == 2) {
            selectedSceneIndex = 1;
            sceneValueView.setText("2");
        } else if (UserSession.getInstance().getSceneValue() == 3) {
            selectedSceneIndex = 2;
            sceneValueView.setText("3");
        } else if (UserSession.getInstance().getSceneValue() == 4) {
            selectedSceneIndex = 3;
            sceneValueView.setText("4");
        } else if (UserSession.getInstance().getSceneValue() == 5) {
            selectedSceneIndex = 4;
            sceneValueView.setText("5");
        }
    }

    /**
     * Lists the values 1 to 5 with the current one checked. Tapping position which stores which
     * plus one, so position 2 stores 3, and the dialog closes right after the choice.
     */
    private void showSceneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        String[] statusItems = {"1", "2", "3", "4", "5"};
        {
            // The checked item comes from selectedSceneIndex, so the dialog opens on the value
            // read in initViews or on the last choice made here.
            builder.setSingleChoiceItems(statusItems, selectedSceneIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        selectedSceneIndex = 0;
                        UserSession.getInstance().setSceneValue(1);
                        sceneValueView.setText("1");

                    } else if (which == 1) {
                        selectedSceneIndex = 1;
                        UserSession.getInstance().setSceneValue(2);
                        sceneValueView.setText("2");

                    } else if (which == 2) {
                        selectedSceneIndex = 2;
                        UserSession.getInstance().setSceneValue(3);
                        sceneValueView.setText("3");

                    } else if (which == 3) {
                        selectedSceneIndex = 3;
                        UserSession.getInstance().setSceneValue(4);
                        sceneValueView.setText("4");

                    } else if (which == 4) {
                        selectedSceneIndex = 4;
                        UserSession.getInstance().setSceneValue(5);
                        sceneValueView.setText("5");

                    }
                    dialog.dismiss();


                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
        /**
         * Offers the three scene names in resource order. The session stores the chosen text
         * itself, not its index, which is why initViews has to match by string.
         */
        private void showNameDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            String[] statusItems = {getResources().getString(R.string.scene_name_1), getResources().getString(R.string.scene_name_2), getResources().getString(R.string.scene_name_3)};
            {
                builder.setSingleChoiceItems(statusItems, selectedNameIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            selectedNameIndex = 0;
                            UserSession.getInstance().setSceneName(getResources().getString(R.string.scene_name_1));
                            sceneNameView.setText(getResources().getString(R.string.scene_name_1));
                        } else if (which == 1) {
                            selectedNameIndex = 1;
                            UserSession.getInstance().setSceneName(getResources().getString(R.string.scene_name_2));

                            sceneNameView.setText(getResources().getString(R.string.scene_name_2));
                        } else {
                            // This branch handles position 2 and any position other than 0 or 1.
                            selectedNameIndex = 2;
                            UserSession.getInstance().setSceneName(getResources().getString(R.string.scene_name_3));
                            sceneNameView.setText(getResources().getString(R.string.scene_name_3));
                        }
                        dialog.dismiss();


                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        }


        @Override
        public void onClick(View v) {
            // Routes the two rows registered in initViews to their dialogs; other view ids do
            // nothing.
            switch (v.getId()) {
                case R.id.container_change_reference:
                    showNameDialog();
                    break;
                case R.id.container_change_custom_scene:
                    showSceneDialog();
                    break;
            }
        }
    }
