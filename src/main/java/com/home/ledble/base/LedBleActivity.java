package com.home.ledble.base;

import android.app.Activity;

import butterknife.ButterKnife;

/** The app's base activity: binds the activity's views through its ButterKnife binder. */
public class LedBleActivity extends Activity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding runs after the layout is set, so the views it looks up exist.
        ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }
}
