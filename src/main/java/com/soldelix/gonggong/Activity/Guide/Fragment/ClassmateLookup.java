/*
 * Fragment that shows a lookup form but answers every lookup button press with a fixed toast
 * saying the feature is closed, so no query is sent. It inflates its layout in onCreateView and
 * binds the form views in onActivityCreated, after the root view exists. A failure callback posts
 * its work onto the root view. There it toasts the message once while the app-wide animated flag
 * is set, clears that flag and re-enables the type options and the button.
 */
package com.soldelix.gonggong.Activity.Guide.Fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.ErrorCallback;

public class ClassmateLookup extends GongGongFragment implements View.OnClickListener {
    private GongGong app;
    private View rootView;
    private EditText nameInput, sidInput, cardInput;
    private Button lookupButton;
    private AlertDialog.Builder dialogBuilder;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application object is cast to GongGong so the failure callback can read and clear
        // its shared animated flag.
        app = (GongGong) getContext().getApplicationContext();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_guide_lookup, container, false);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint is read back after super stores it, so each time the fragment becomes visible a
        // fresh dialog is created from the held builder, if there is one.
        if (getUserVisibleHint() && dialogBuilder != null) {
            dialogBuilder.create().show();
        }
    }

    private ErrorCallback resultCallback = new ErrorCallback() {
        @Override
        public void onFailure(int statusCode, int code, final String message) {
            if (rootView != null) {
                // The work is posted to the root view's message queue so the toast and view
                // changes run on the UI thread; with no view yet, the failure is dropped.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared right after the check, so a second failure posted
                        // before another request sets it again shows no toast.
                        if (app.animated && !message.isEmpty()) {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                        }
                        app.animated = false;
                        resetLookupViews();
                    }
                });

            }
        }
    };
    /**
     * Needs bindViews to have run first, because lookupButton is only assigned there.
     */
    private void resetLookupViews() {
        rootView.findViewById(R.id.guide_lookup_type1).setEnabled(true);
        rootView.findViewById(R.id.guide_lookup_type2).setEnabled(true);
        lookupButton.setEnabled(true);
        lookupButton.setText(app.getString(R.string.guide_lookup_lookup));
    }
    private void bindViews() {
        RadioButton type = (RadioButton) rootView.findViewById(R.id.guide_lookup_type1);
        // The first type option starts checked each time the views are bound.
        type.setChecked(true);
        nameInput = (EditText) rootView.findViewById(R.id.guide_lookup_name);
        sidInput = (EditText) rootView.findViewById(R.id.guide_lookup_sid);
        cardInput = (EditText) rootView.findViewById(R.id.guide_lookup_card);
        lookupButton = (Button) rootView.findViewById(R.id.guide_lookup_button);
        lookupButton.setOnClickListener(this);
    }

    private void showUnavailableToast() {
        Toast.makeText(getContext(), "刚才不是说了吗!!!查同学功能暂时关闭！！！嘿嘿\ud83d\ude01", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the lookup button id is handled; clicks from any other view do nothing.
            case R.id.guide_lookup_button:
                showUnavailableToast();
                break;

        }
    }
}
