/*
 * Debug screen that sets a translucent status bar on KitKat and later, binds its views through
 * ButterKnife, and, when create_db is tapped, toasts the current app.theme value.
 */
package com.soldelix.gonggong.Activity;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;

import okhttp3.OkHttpClient;

public class DebugActivity extends GongGongActivity implements View.OnClickListener {

    private final OkHttpClient httpClient = new OkHttpClient();
    private GongGong app;


    @BindView(R.id.create_db)
    Button createDb;
    @BindView(R.id.main_func_pop_consume)
    TextView mainFuncPopConsume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag is added before the content view is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        // ButterKnife.bind fills createDb and mainFuncPopConsume, and initViews must come after it
        // because both of its helpers use those fields.
        ButterKnife.bind(this);
        View v = LayoutInflater.from(this).inflate(R.layout.activity_debug, null, false);
        ThemeApplier.apply(v, app.typeface);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_db:
                Toast.makeText(getApplicationContext(), app.theme, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initViews() {
        bringPopConsumeToFront();
        bindListeners();
    }

    private void bindListeners() {
        createDb.setOnClickListener(this);
    }

    private void bringPopConsumeToFront() {
        // Raises this view above its siblings in drawing order.
        mainFuncPopConsume.bringToFront();
    }
}
