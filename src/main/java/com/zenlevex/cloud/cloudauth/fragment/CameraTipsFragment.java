/*
 * Builds a capture-tips screen entirely in code on a white RelativeLayout: a tip image above a
 * centred heading, two side-by-side tip images with captions below it, and a start button pinned
 * to the bottom. onCreate caches the host, a 20dp margin in pixels and the screen width.
 * onCreateView uses these to size every view, so onCreate must run first. Tapping the button
 * forwards to the CaptureListener the host has set. Destroying the fragment hides the host's
 * action bar.
 */
package com.zenlevex.cloud.cloudauth.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.activity.BaseActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.mobile.otp.activity.R;

public class CameraTipsFragment extends Fragment implements View.OnClickListener {
    private Activity activity;
    /**
     * Optional callback; while it is null, button taps do nothing.
     */
    private CaptureListener listener;

    /**
     * 20dp converted to pixels in onCreate; used whole for outer margins and halved for the
     * button's top and bottom padding.
     */
    private int margin;
    /**
     * First element of the screen size array, in pixels; every image and caption width is a
     * fraction of it.
     */
    private int screenWidth;

    public void setCaptureListener(CaptureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onStartCapture();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        margin = AppUtils.dipToPx(activity, 20);
        int[] screenSize = AppUtils.getScreenSize(activity);
        screenWidth = screenSize[0];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every tip view is placed relative to topText, which is centred in the parent: the top
        // image sits above it and the side images and captions hang below it. The whole block
        // therefore stays centred vertically.
        RelativeLayout parentLayout = new RelativeLayout(activity);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        parentLayout.setBackgroundColor(Color.WHITE);

        int textColor = getResources().getColor(R.color.app_base);
        Button button = new Button(activity);
        button.setBackgroundColor(Color.parseColor("#EEEEEE"));
        button.setTextColor(textColor);
        button.setTextSize(18);
        button.setAllCaps(false);
        button.setOnClickListener(this);
        button.setText(R.string.camera_tips_startcapture);
        button.setPadding(0, margin / 2, 0, margin / 2);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, 0, margin, margin);
        // Full width minus a margin on each side, pinned to the parent's bottom edge; it has no
        // relation rule to the tips block.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parentLayout.addView(button, layoutParams);

        TextView topText = new TextView(activity);
        // The top image's ABOVE rule and the side images' BELOW rules refer to this id; without it
        // those rules have no anchor.
        topText.setId(R.id.id_tips_top);
        topText.setTextColor(textColor);
        topText.setTextSize(18);
        topText.setText(R.string.camera_tips_top);
        RelativeLayout.LayoutParams topTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        topTextLayoutParams.setMargins(0, margin, 0, margin);
        parentLayout.addView(topText, topTextLayoutParams);

        ImageView topTips = new ImageView(getActivity());
        topTips.setImageResource(R.drawable.face_tips_top);
        // Half the screen width wide and 0.4 screen widths tall; on a 1080 px screen that is 540
        // by 432 px, centred horizontally.
        RelativeLayout.LayoutParams topTipsLayoutParams = new RelativeLayout.LayoutParams(screenWidth / 2, (int) (0.4 * screenWidth));
        topTipsLayoutParams.addRule(RelativeLayout.ABOVE, R.id.id_tips_top);
        topTipsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parentLayout.addView(topTips, topTipsLayoutParams);

        ImageView leftTips = new ImageView(activity);
        leftTips.setId(R.id.id_tips_left);
        leftTips.setImageResource(R.drawable.face_tips_left);
        // Worked example for a 1080 px screen: width 270, height (int)(270*1.16)=313, margins 135.
        // The left image spans 135 to 405, and its 135 right margin plus the right image's 135
        // left margin start that image at 675. The right image ends at 945, leaving 135 px, so the
        // pair is symmetric.
        int width = screenWidth / 4;
        RelativeLayout.LayoutParams leftTipsLayoutParams = new RelativeLayout.LayoutParams(width, (int) (width * 1.16));
        leftTipsLayoutParams.addRule(RelativeLayout.BELOW, R.id.id_tips_top);
        leftTipsLayoutParams.setMargins(width / 2, 0, width / 2, 0);
        parentLayout.addView(leftTips, leftTipsLayoutParams);

        ImageView rightTips = new ImageView(getActivity());
        rightTips.setImageResource(R.drawable.face_tips_right);
        RelativeLayout.LayoutParams rightTipsLayoutParams = new RelativeLayout.LayoutParams(width, (int) (width * 1.16));
        rightTipsLayoutParams.addRule(RelativeLayout.BELOW, R.id.id_tips_top);
        rightTipsLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_tips_left);
        rightTipsLayoutParams.setMargins(width / 2, 0, 0, 0);
        parentLayout.addView(rightTips, rightTipsLayoutParams);

        int captionColor = Color.parseColor("#666666");
        TextView leftText = new TextView(activity);
        leftText.setId(R.id.id_tips_right);
        leftText.setTextSize(15);
        leftText.setTextColor(captionColor);
        leftText.setGravity(Gravity.CENTER);
        leftText.setText(R.string.camera_tips_left);
        // Each caption is half the screen wide with centred text; this one starts at the left
        // edge, under the left image.
        RelativeLayout.LayoutParams leftTextLayoutParams = new RelativeLayout.LayoutParams(screenWidth / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftTextLayoutParams.addRule(RelativeLayout.BELOW, R.id.id_tips_left);
        parentLayout.addView(leftText, leftTextLayoutParams);

        TextView rightText = new TextView(activity);
        rightText.setTextSize(15);
        rightText.setTextColor(captionColor);
        rightText.setGravity(Gravity.CENTER);
        rightText.setText(R.string.camera_tips_right);
        RelativeLayout.LayoutParams rightTextLayoutParams = new RelativeLayout.LayoutParams(screenWidth / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightTextLayoutParams.addRule(RelativeLayout.BELOW, R.id.id_tips_left);
        // RIGHT_OF places this caption at the left image's right edge plus that image's right
        // margin: 405 + 135 = 540 on a 1080 px screen. It therefore fills the right half, under
        // the right image.
        rightTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_tips_left);
        parentLayout.addView(rightText, rightTextLayoutParams);
        return parentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requires the host to be a BaseActivity; any other host fails this cast.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.hideActionBar();
    }

    /**
     * Implemented by the host to start the capture when the user taps the start button.
     */
    public interface CaptureListener {
        void onStartCapture();
    }
}
