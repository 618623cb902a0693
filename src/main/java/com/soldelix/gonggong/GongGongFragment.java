/*
 * Base fragment that defers work until its view exists and keeps a visibility flag from hide,
 * pause, resume and pager visibility callbacks. Each time it resumes, it reapplies the current
 * skin and typeface to the host activity.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.soldelix.gonggong.Theme.ChangeSkin.SkinManager;
import com.soldelix.gonggong.Theme.ThemeApplier;

import java.util.ArrayList;

public class GongGongFragment extends Fragment {
    /**
     * True after onResume; it follows onHiddenChanged and setUserVisibleHint, and onPause clears
     * it.
     */
    private boolean visible;
    private ArrayList<Runnable> pendingActions = new ArrayList<>();
    private GongGong app;

    /**
     * With a view present, the action is posted and runs later on the UI thread. Otherwise it
     * waits in pendingActions until onViewCreated posts it.
     */
    public void runWhenViewReady(Runnable action){
        if(getView() == null){
            pendingActions.add(action);
        }
        else getView().post(action);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cached here because onResume needs the application's typeface.
        app = (GongGong) getContext().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        visible = !hidden;
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public void onResume(){
        // Reapplied on every resume so a skin change made while paused shows on return.
        SkinManager.getInstance().applySkin(getActivity());
        ThemeApplier.applyTypeface(getActivity(), app.typeface);
        super.onResume();
        visible = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Drains in insertion order; remove(action) drops the first equal element, which is index
        // 0, so a runnable queued twice is posted twice.
        while(pendingActions.size() > 0){
            Runnable action = pendingActions.get(0);
            view.post(action);
            pendingActions.remove(action);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }
}
