/*
 * Shows the chosen lamp's title and two pickers, then passes their values to methods on the
 * activity that LoadingActivity.getActivity() returns whenever one of three buttons is tapped. The
 * lamp arrives as a LineMode extra; without it, the title falls back to a saved preference.
 */
package com.home.ledble.activity.main;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.common.uitl.SharePersistent;
import com.home.LoadingActivity;
import com.home.ledble.activity.line.LineMode;
import com.home.ledble.base.LedBleActivity;
import com.ledlamp.R;

/** The control screen of the chosen lamp: its mode, its timer and its auxiliary mode. */
public class MainActivity_LINE extends LedBleActivity {

    private NumberPicker npMode, npTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_line);

        LineMode lineMode = (LineMode) getIntent().getSerializableExtra("LineMode");
        TextView tvTitle = findViewById(R.id.tvTitle);
        // With no extra, the title is the preference under LoadingActivity.kAppStr, which shows as
        // empty when it was never saved.
        tvTitle.setText(lineMode != null ? lineMode.getTitle()
                : SharePersistent.getPerference(getApplicationContext(), LoadingActivity.kAppStr));

        npMode = findViewById(R.id.npMode);
        // Only the maximum is set, so the minimum stays at the NumberPicker default of 0 and each
        // picker spans 0 to 255.
        npMode.setMaxValue(255);
        npTimer = findViewById(R.id.npTimer);
        npTimer.setMaxValue(255);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnMode:
                        // getActivity() is called at tap time rather than cached, so it must
                        // return a live instance whenever a button is pressed.
                        LoadingActivity.getActivity().setLineMode(npMode.getValue());
                        break;
                    case R.id.btnTimer:
                        // The timer button sends the mode picker's value together with the timer
                        // value, so both pickers count here.
                        LoadingActivity.getActivity().setLineTimer(npMode.getValue(), npTimer.getValue());
                        break;
                    case R.id.btnAuxiliary:
                        // Auxiliary has no picker of its own; it takes npMode's value.
                        LoadingActivity.getActivity().setAuxiliary(npMode.getValue());
                        break;
                }
            }
        };
        findViewById(R.id.btnMode).setOnClickListener(onClickListener);
        findViewById(R.id.btnTimer).setOnClickListener(onClickListener);
        findViewById(R.id.btnAuxiliary).setOnClickListener(onClickListener);
    }
}
