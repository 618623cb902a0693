/*
 * Hosts three bottom tabs. selectTab builds one transaction: it passes every existing tab fragment
 * to hideFragments, lazily creates the chosen one in R.id.main_fragment, recolours the nav labels
 * and icons, and ends with b(). Fragments are cached in fields, so resetFragments,
 * refreshFragments and recreateFragments discard them and reselect tabs to rebuild them. onCreate
 * runs initViews, bindClicks and resetFragments in that order. onResume rebuilds when the trimmed
 * username differs from the one seen last, so the Me fragment type and icon style follow the
 * current user.
 */
package com.soldelix.gonggong;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Main extends BaseActivity2 implements View.OnClickListener
{
    private GongGong app;

    /**
     * True from onCreate until the first onResume; tells resetFragments to do the initial two-tab
     * build.
     */
    private boolean isCreating;

    /**
     * Trimmed username at creation or at the last rebuild; onResume compares against it.
     */
    private String lastUsername;

    private View navSchoollife, navFind, navMe,mePopView;
    private android.support.v4.b.m homeFragment, findFragment, meFragment;
    /**
     * Index of the last selected tab: 0 home, 1 find, 2 me.
     */
    private int currentTab;
    private TextView navIconSchoollife, navIconFind, navIconMe;
    private TextView navTextSchoollife, navTextFind, navTextMe;
    private Typeface navIconTypeface;

    private void hideFragments(android.support.v4.b.x fragmentTransaction) {
        if (homeFragment != null) {
            fragmentTransaction.b(homeFragment);
        }
        if (findFragment != null) {
            fragmentTransaction.b(findFragment);
        }
        if (meFragment != null) {
            fragmentTransaction.b(meFragment);
        }
    }

    private void selectTab(int index) {
        // Set first, so callers that select several tabs in a row must save it beforehand to
        // return to it.
        currentTab = index;

        android.support.v4.b.x fragmentTransaction = f().a();
        hideFragments(fragmentTransaction);

        resetNavColors();

        // The selected colour is looked up by name through AppUtils.getColorId, whereas
        // resetNavColors uses the fixed R.color.colorGongGongNav.
        int navSelectedColor = getResources().getColor(AppUtils.getColorId(app, "colorGongGongNavSelected"));

        switch (index) {
            case 0:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    fragmentTransaction.a(R.id.main_fragment, homeFragment);
                }
                fragmentTransaction.c(homeFragment);
                navTextSchoollife.setTextColor(navSelectedColor);
                navIconSchoollife.setTextColor(navSelectedColor);
                break;
            case 1:
                if (findFragment == null) {
                    findFragment = new FindFragment();
                    fragmentTransaction.a(R.id.main_fragment, findFragment);
                }
                fragmentTransaction.c(findFragment);
                navTextFind.setTextColor(navSelectedColor);
                navIconFind.setTextColor(navSelectedColor);
                break;
            case 2:
                if (meFragment == null) {
                    // Which Me fragment appears depends on login state at creation only; the
                    // cached one stays until a rebuild nulls meFragment.
                    if (app.storage.isLoggedIn()) {
                        meFragment = new MeLoggedInFragment();
                    } else {
                        meFragment = new MeGuestFragment();
                    }
                    fragmentTransaction.a(R.id.main_fragment, meFragment);
                }
                fragmentTransaction.c(meFragment);
                navTextMe.setTextColor(navSelectedColor);
                navIconMe.setTextColor(navSelectedColor);
                break;
        }

        fragmentTransaction.b();
    }

    //初始化视图
    private void initViews() {
        navSchoollife = findViewById(R.id.nav_schoollife);
        navFind = findViewById(R.id.nav_find);
        navMe = findViewById(R.id.nav_me);

        navIconSchoollife = (TextView) findViewById(R.id.nav_icon_schoollife);
        navIconFind = (TextView) findViewById(R.id.nav_icon_find);
        navIconMe = (TextView) findViewById(R.id.nav_icon_me);

        navTextSchoollife = (TextView) findViewById(R.id.nav_txt_schoollife);
        navTextFind = (TextView) findViewById(R.id.nav_txt_find);
        navTextMe = (TextView) findViewById(R.id.nav_txt_me);

        mePopView=findViewById(R.id.nav_pop_me);

        navIconSchoollife.setTypeface(navIconTypeface);
        navIconFind.setTypeface(navIconTypeface);
        navIconMe.setTypeface(navIconTypeface);

        updateNavVisibility();

        if(app.hasUpdate){
            mePopView.setVisibility(View.VISIBLE);
        }
    }

    private void updateNavVisibility(){
        // Each branch shows one icon set and hides the other, so repeated calls switch cleanly
        // when the username changes.
        if(AppUtils.useImageIcons(app.username)){
            //用图片代替字体图标
            navIconSchoollife.setVisibility(View.GONE);
            navIconFind.setVisibility(View.GONE);
            navIconMe.setVisibility(View.GONE);

            findViewById(R.id.nav_img_schoollife).setVisibility(View.VISIBLE);
            findViewById(R.id.nav_img_find).setVisibility(View.VISIBLE);
            findViewById(R.id.nav_img_me).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.nav_img_schoollife).setVisibility(View.GONE);
            findViewById(R.id.nav_img_find).setVisibility(View.GONE);
            findViewById(R.id.nav_img_me).setVisibility(View.GONE);

            navIconSchoollife.setVisibility(View.VISIBLE);
            navIconFind.setVisibility(View.VISIBLE);
            navIconMe.setVisibility(View.VISIBLE);
        }
    }

    //绑定点击事件
    private void bindClicks() {
        navSchoollife.setOnClickListener(this);
        navFind.setOnClickListener(this);
        navMe.setOnClickListener(this);
    }

    /**
     * 重建Fragment页
     */
    private void resetFragments(){
        android.support.v4.b.x fragmentTransaction = f().a();

        if (homeFragment != null) {
            fragmentTransaction.a(homeFragment);
        }
        if (findFragment != null) {
            fragmentTransaction.a(findFragment);
        }
        if (meFragment != null) {
            fragmentTransaction.a(meFragment);
        }
        fragmentTransaction.b();

        homeFragment = null;
        findFragment = null;
        meFragment = null;

        //执行选择动作
        if(isCreating) {
            selectTab(2);
            selectTab(0);
        }else{
            selectTab(currentTab);
        }
    }

    //重置导航按钮颜色
    private void resetNavColors() {
        int navButtonColor = getResources().getColor(R.color.colorGongGongNav);
        navTextSchoollife.setTextColor(navButtonColor);
        navTextFind.setTextColor(navButtonColor);
        navTextMe.setTextColor(navButtonColor);
        navIconSchoollife.setTextColor(navButtonColor);
        navIconFind.setTextColor(navButtonColor);
        navIconMe.setTextColor(navButtonColor);
    }

    @Override
    protected void b() {
        super.b();
    }

    /**
     * Like recreateFragments, but always ends on the home tab because the two selects overwrite
     * currentTab.
     */
    public void refreshFragments(){
        updateNavVisibility();

        android.support.v4.b.x fragmentTransaction = f().a();

        if (homeFragment != null) {
            homeFragment.p();
            fragmentTransaction.a(homeFragment);
            homeFragment=null;
        }
        if(meFragment!=null) {
            meFragment.p();
            fragmentTransaction.a(meFragment);
            meFragment=null;
        }
        if(findFragment!=null) {
            findFragment.p();
            fragmentTransaction.a(findFragment);
            findFragment=null;
        }
        fragmentTransaction.b();

        selectTab(2);
        selectTab(0);
    }

    public void recreateFragments(){
        updateNavVisibility();

        android.support.v4.b.x fragmentTransaction = f().a();

        if (homeFragment != null) {
            homeFragment.p();
            fragmentTransaction.a(homeFragment);
            homeFragment=null;
        }
        if(meFragment!=null) {
            meFragment.p();
            fragmentTransaction.a(meFragment);
            meFragment=null;
        }
        if(findFragment!=null) {
            findFragment.p();
            fragmentTransaction.a(findFragment);
            findFragment=null;
        }


        // selectTab overwrites currentTab, so it is saved first. From the find tab (1), selecting
        // 2 then 0 leaves currentTab at 0, and selecting 1 again returns the user to find.
        int selectTabIndex=currentTab;
        fragmentTransaction.b();

        selectTab(2);
        selectTab(0);
        selectTab(selectTabIndex);
    }

    /**
     * Only touches homeFragment, cast to HomeFragment, with user info parsed from storage;
     * unparseable data is logged and ignored.
     */
    public void refreshUserInfo(){
        if(homeFragment!=null) {
            try {
                ((HomeFragment) homeFragment).setUserInfo(new JSONObject(app.storage.getData(R.string.DATA_USERINFO)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (homeFragment != null) {
            homeFragment.a(requestCode,resultCode,data);
        }
        if (meFragment != null) {
            meFragment.a(requestCode,resultCode,data);
        }
        if (findFragment != null) {
            findFragment.a(requestCode,resultCode,data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so this screen survives Back.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_schoollife:
                selectTab(0);
                break;
            case R.id.nav_find:
                selectTab(1);
                break;
            case R.id.nav_me:
                selectTab(2);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        // Captured before super.onCreate so onResume can later tell whether the user changed.
        lastUsername=app.username.trim();
        navIconTypeface=Typeface.createFromAsset(getAssets(),"fonts/nav.ttf");
        super.onCreate(savedInstanceState);

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null) {
            // An access extra of 1 opens Activity_Course; other values, or a missing extra (read
            // as 0), open nothing.
            int access = bundle.getInt("access",0);
            if(access>0){
                switch (access) {
                    case 1:
                        AppUtils.openActivity(this,Activity_Course.class);
                        break;
                }
            }
        }

        setContentView(R.layout.activity_main);
        // Set before resetFragments so it takes the initial-build branch.
        isCreating=true;

        initViews();
        bindClicks();
        resetFragments();
        // app.needRelogin is not cleared here, so the notice shows on each creation while it stays
        // set.
        if(app.needRelogin){
            android.support.v7.a.c.a_2 dialog=new android.support.v7.a.c.a_2(Activity_Main.this);
            dialog.a("提醒");
            dialog.b("拱拱已经更新为信息门户登录，请重新登录");
            dialog.b().show();
        }
    }

    @Override
    protected void onResume() {
        isCreating=false;
        app.currentActivity=getClass().getSimpleName();

        // Rebuilds when the user changed while this screen was away, keeping the current tab.
        if(!app.username.trim().equals(lastUsername)){
            recreateFragments();
            lastUsername=app.username.trim();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
