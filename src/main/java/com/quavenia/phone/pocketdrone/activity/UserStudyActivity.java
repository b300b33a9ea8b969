/*
 * Sets activate_user_learn as the content view when created, then calls initData, whose body is
 * empty.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.os.Bundle;

import com.norveto.quavenia.pocketoa.R;

public class UserStudyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_user_learn);
        initData();
    }

    private void initData() {
    }
}
