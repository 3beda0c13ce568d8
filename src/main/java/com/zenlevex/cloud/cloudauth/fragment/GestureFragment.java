/*
 * Hosts a GestureView and passes each finished pattern to the host activity. setMode must be
 * called before the view is created, since it creates the listener that the view is given; mode 1
 * sends the pattern to GestureActivity, any other mode to GestureAuthActivity.
 */
package com.zenlevex.cloud.cloudauth.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlevex.cloud.cloudauth.activity.GestureActivity;
import com.zenlevex.cloud.cloudauth.activity.GestureAuthActivity;
import com.zenlevex.cloud.cloudauth.view.GestureView;
import com.zenlevex.mobile.otp.activity.R;

public class GestureFragment extends Fragment{

    private GestureView gestureView;
    private int mode ;
    private GestureListener listener;

    public void setMode(int mode){
        this.mode = mode;
        listener = new GestureListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.activity_gesture, container, false);
        gestureView = contentView.findViewById(R.id.gestureview);
        gestureView.init(mode,listener);
        return contentView;
    }


    private class GestureListener implements GestureView.GestureCallback {

        @Override
        public void onGestureStateChanged(boolean valid) {

        }

        @Override
        public void onGestureFinished(String pattern) {
            // The cast requires the host activity to match the mode, or a ClassCastException is
            // thrown.
            if (1 == mode) {
                ((GestureActivity) getActivity()).returnGesturePassword(pattern);
            } else {
                ((GestureAuthActivity) getActivity()).onGestureEntered(pattern);
            }
        }

    }
}
