package cn.lansatec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevex.mobile.otp.activity.R;

/**
 * 检测结果页：显示 "facedect_result_type"（1唇语失败，2动作不规范，3超时，4活体通过，5比对通过，
 * 6比对失败，7网络错误），确认后以结果码 31 返回 FaceRecognizeActivity。
 */
public class FaceRecognizeResultActivity extends Activity implements View.OnClickListener {
    public static final int RESULT_CODE = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("facedect_result_type", 0);
        String[] tips = getResources().getStringArray(R.array.lansatec_result_tips);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView tipView = new TextView(this);
        tipView.setId(R.id.lansatec_result_tv);
        tipView.setTextSize(22);
        // Type 0 (also the value when the extra is missing) and any type past the end of the array
        // show tips[0]. The array therefore needs the default at index 0 and one entry per type
        // after it.
        tipView.setText(type > 0 && type < tips.length ? tips[type] : tips[0]);
        root.addView(tipView);
        Button okButton = new Button(this);
        okButton.setId(R.id.lansatec_result_ok);
        okButton.setText(R.string.lansatec_result_ok);
        okButton.setOnClickListener(this);
        root.addView(okButton);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        // Always returns RESULT_CODE with no data, whatever the type, so the caller must match on
        // 31 rather than RESULT_OK.
        setResult(RESULT_CODE);
        finish();
    }
}
