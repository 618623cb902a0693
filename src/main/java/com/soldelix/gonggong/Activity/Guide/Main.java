/*
 * Activity that hosts the guide pages in a pager with a tab indicator and shows a map dialog for a
 * chosen place. initViews builds the yellow-pages and express fragments and drops the last tab and
 * page when the express guide setting is off. openLocationDialog puts a map view inside an
 * AlertDialog, registers this activity as an orientation sensor listener and makes it the map's
 * location source. The map then drives activate and deactivate, which create and release a
 * high-accuracy location client whose fixes feed the map. The mapView, aMap and marker fields hold
 * the most recently opened dialog's map; dismissal and onDestroy release them, and the lifecycle
 * methods pass onResume, onPause and state saving on to the map.
 */
package com.soldelix.gonggong.Activity.Guide;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.soldelix.gonggong.Activity.Guide.Fragment.ExpressGuide;
import com.soldelix.gonggong.Activity.Guide.Fragment.YellowPagesLookup;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragmentActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.Widget.FragmentPager;
import com.soldelix.gonggong.Widget.FragmentPagerIndicator;

import java.util.ArrayList;

public class Main extends GongGongFragmentActivity implements LocationSource, AMapLocationListener, SensorEventListener {

    /**
     * The bundle from onCreate, passed to the map view each time a dialog is opened.
     */
    private Bundle savedState;
    private GongGong app;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Page selected right after the pager is set up.
     */
    private int startIndex = 0;
    private FragmentPager pager;
    private FragmentPagerIndicator pagerIndicator;
    private View backButton;
    private void initViews() {
        pager = (FragmentPager) findViewById(R.id.guide_viewpager);
        pagerIndicator = (FragmentPagerIndicator) findViewById(R.id.guide_slidingPageIndicator);
        // The fragment order must match the indicator's tabs with express last, so removing the
        // last item of each drops the same page.
        fragments.add(new YellowPagesLookup());
        fragments.add(new ExpressGuide());
        // 不显示快递指南时去掉最后一个标签
        if(!app.settings.isExpressGuideEnabled()){
            // The last tab and its page go together.
            pagerIndicator.removeViewAt(pagerIndicator.getChildCount() - 1);
            fragments.remove(fragments.size() - 1);
        }

        // The pager is set up only after any removal, so the fragment count matches the remaining
        // tabs.
        pager.setupWithActivity(this, pagerIndicator, fragments);
        pager.setCurrentItem(startIndex);

        // 返回按钮
        backButton = findViewById(R.id.guide_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The check on mapView makes rotation apply only while a dialog map exists, since aMap
        // belongs to that dialog.
        if(event.sensor.getType() == Sensor.TYPE_ORIENTATION && mapView != null){
            // The sensor's first value is taken as a heading in degrees and the camera bearing is
            // added to it.
            float newAngle = event.values[0] + aMap.getCameraPosition().bearing;
            // Sums above 360 wrap once, e.g. 350 + 30 = 380 gives 20; exactly 360 is passed on
            // unchanged.
            if(newAngle>360){
                aMap.setMyLocationRotateAngle(newAngle - 360);
            }
            else{
                aMap.setMyLocationRotateAngle(newAngle);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * The map's callback, held between activate and deactivate.
     */
    private OnLocationChangedListener locationListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    @Override
    public void activate(OnLocationChangedListener listener) {
        this.locationListener = listener;
        // The client is built only once until deactivate nulls it; repeated activate calls only
        // replace the listener.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();// 启动定位
        }
    }

    @Override
    public void deactivate() {
        // The listener is cleared first so onLocationChanged drops any fix that arrives late.
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        // Nulling the client lets the next activate build a new one.
        locationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (locationListener != null && aMapLocation != null) {
            // Only fixes with error code 0 reach the map; any other code is logged with its error
            // text.
            if (aMapLocation != null &&
                    aMapLocation.getErrorCode() == 0) {
                locationListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
            } else {
                Log.e("AmapErr","定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());
            }
        }
    }
    /**
     * These belong to the latest dialog; opening another dialog overwrites them.
     */
    private MapView mapView;
    private AMap aMap;
    private Marker marker;
    public void openLocationDialog(final String title ,final String location,final String tel,final double lat,final double lng){
        SensorManager nSManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Registered on every dialog open and unregistered on dismiss and in onDestroy.
        nSManager.registerListener(this,nSManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_UI);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this,R.layout.dialog_guide_map,null);
        ThemeApplier.apply(view,app.typeface);

        Button phoneButton = (Button)view.findViewById(R.id.call_phone);
        phoneButton.setOnTouchListener(ThemeTouch.getTouchListener());
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty phone string makes the button do nothing.
                if(!tel.isEmpty()){
                    AppUtils.callPhone((Context) Main.this,tel);
                }
            }
        });
        ((TextView)view.findViewById(R.id.name)).setText(title);
        ((TextView)view.findViewById(R.id.location)).setText(location);
        ((TextView)view.findViewById(R.id.phone)).setText(tel);
        mapView = (MapView)view.findViewById(R.id.map_view);
        // The map view gets its onCreate with the activity's saved bundle before getMap is called.
        mapView.onCreate(savedState);
        // A marker left from an earlier dialog is removed before the new map is set up.
        if(marker!=null){
            marker.remove();
            marker.destroy();
            marker = null;
        }
        aMap = mapView.getMap();
        MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.navi_map_gps_locked));
        myLocationStyle.strokeColor(Color.BLACK);//设置圆形的边框颜色
        myLocationStyle.radiusFillColor(app.getResources().getColor(R.color.colorGongGongMap));//设置圆形的填充颜色
        myLocationStyle.strokeWidth(1.0f);//设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle);
        // Making this activity the location source and enabling my-location lets the map call
        // activate to start fixes.
        aMap.setLocationSource(this);//设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        // Only places with both coordinates above -1 get a marker and a centred camera; a place
        // given as -1, -1 keeps the default view and is only zoomed.
        if(lat>-1 && lng>-1){
            LatLng latLng = new LatLng(lat,lng);
            // 绘制一个标记
            marker = aMap.addMarker(new MarkerOptions().position(latLng).title(title).snippet(location));

            aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
        // The zoom is applied after any centring, with or without a marker.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15.5f));
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(Main.this);
                // Nulling mapView after destroying it makes the sensor, lifecycle and state-saving
                // callbacks skip the closed map.
                if (mapView != null) {
                    mapView.onDestroy();
                    if(marker!=null){
                        marker.remove();
                        marker.destroy();
                        marker = null;
                    }
                    mapView = null;
                }
            }
        });
        builder.setView(view);
        builder.create().show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is assigned before initViews, which reads app.settings.
        app = (GongGong) getApplication();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initViews();
        // Kept for openLocationDialog, which runs later from a fragment row tap.
        savedState = savedInstanceState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        if (mapView != null) {
            mapView.onDestroy();
            if(marker!=null){
                marker.remove();
                marker.destroy();
                marker = null;
            }
            mapView = null;
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
            // While a map exists, pausing also stops and releases the location client through
            // deactivate.
            deactivate();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            // The map's state is saved only when a dialog map exists.
            mapView.onSaveInstanceState(outState);
        }
    }
}
