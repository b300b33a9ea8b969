/*
 * Hosts a bottom bar of five selectable tabs above a non-swiping six-page ViewPager. onCreate
 * reads the "func_kind" extra, binds the views and builds the pager. It may then open the gallery
 * or settings page, and finally routes every tab click to onClick. Settings, learn and register
 * taps show the frame and jump the pager to pages 2, 3 and 4. The gallery tap instead launches
 * LocalGalleryActivity. The activity stays subscribed to EventBus from onCreate to onDestroy so
 * that an ExitMsgTwo with value 0 can finish it.
 */
package com.quavenia.phone.pocketdrone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norveto.quavenia.pocketoa.R;
import com.quavenia.phone.pocketdrone.bean.ExitMsgTwo;
import com.quavenia.phone.pocketdrone.fragment.BaseFragment;
import com.quavenia.phone.pocketdrone.fragment.FragmentFactory;
import com.quavenia.phone.pocketdrone.utils.BackHandlerHelper;
import com.quavenia.phone.pocketdrone.widget.BottomSelectLayout;
import com.quavenia.phone.pocketdrone.widget.NoScrollViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControlActivityTwo extends BaseActivity{

     private NoScrollViewPager mViewPager;
    private FrameLayout mFrameLayout;
    private BottomSelectLayout mBsl_update,mBsl_gallery,mBsl_settings,mBsl_learn,mBsl_rigester;
    private Fragment mBlankFragment;
    private String mFuncKind;
    private MyFragmentAdapter mFragmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Subscribing here lets finishActivity receive ExitMsgTwo posts for the whole life of the
        // activity.
        EventBus.getDefault().register(this);
        // The order matters: init fills mFuncKind before initData reads it, and initView binds the
        // views before initData and initListener touch them.
        init();
        initView();
        initData();
        initListener();
    }

    private void init(){
        // The result is null when the extra is absent; the literal-first equals checks in initData
        // then simply fail and no page is preselected.
        mFuncKind = getIntent().getStringExtra("func_kind");
    }

    private void initView() {
        mBsl_update = (BottomSelectLayout) findViewById(R.id.bsl_update);
        mBsl_gallery = ((BottomSelectLayout) findViewById(R.id.bsl_gallery));
        mBsl_settings = ((BottomSelectLayout) findViewById(R.id.bsl_settings));
        mBsl_learn = ((BottomSelectLayout) findViewById(R.id.bsl_learn));
        mBsl_rigester = ((BottomSelectLayout) findViewById(R.id.bsl_rigester));
        mFrameLayout = (FrameLayout) findViewById(R.id.fl_layout);
        mViewPager = (NoScrollViewPager) findViewById(R.id.vp);
    }

    private void initData() {
        mFragmentAdapter = new MyFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mFragmentAdapter);
        // "gallery" presses the gallery tab and shows page 1, and "setting" presses settings and
        // shows page 2, both without scroll animation; any other value leaves the pager on page 0
        // and the frame as laid out.
        if("gallery".equals(mFuncKind)){
            mFrameLayout.setVisibility(View.VISIBLE);
            setBottomSelected(false,true,false,false,false);
            mViewPager.setCurrentItem(1,false);
        }else if("setting".equals(mFuncKind)){
            mFrameLayout.setVisibility(View.VISIBLE);
            setBottomSelected(false,false,true,false,false);
            mViewPager.setCurrentItem(2,false);
        }

    }
    private void initListener() {
        // Each tab registers this activity as its listener, so every tap arrives in onClick below
        // and is dispatched by view id.
        mBsl_update.setOnClickListener(this);
        mBsl_gallery.setOnClickListener(this);
        mBsl_settings.setOnClickListener(this);
        mBsl_learn.setOnClickListener(this);
        mBsl_rigester.setOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counterpart to the register in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; priority 100 puts this subscriber ahead of lower-priority ones
     * for the same event, and only value 0 finishes, while other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,priority = 100)
    public void finishActivity(ExitMsgTwo msg){
        if(msg.value==0){
            finish();
        }
    }

    /**
     * Flags map positionally to the five tabs; every call in this activity passes exactly one
     * true, so one tab appears pressed at a time.
     */
    private void setBottomSelected(boolean update,boolean gallery,
                                   boolean settings,boolean learn,boolean rigester){
        mBsl_update.setBePressed(update);
        mBsl_gallery.setBePressed(gallery);
        mBsl_settings.setBePressed(settings);
        mBsl_learn.setBePressed(learn);
        mBsl_rigester.setBePressed(rigester);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bsl_gallery:
                setBottomSelected(false,true,false,false,false);
                // Gallery opens a separate activity rather than pager page 1, so this activity
                // stays underneath and is shown again on return.
                Intent intent = new Intent(this,LocalGalleryActivity.class);
                startActivity(intent);
                break;
            case R.id.bsl_settings:
                mFrameLayout.setVisibility(View.VISIBLE);
                setBottomSelected(false,false,true,false,false);
                // The page index follows the tab order: settings 2, learn 3, register 4, with no
                // smooth scroll.
                mViewPager.setCurrentItem(2, false);
                break;
            case R.id.bsl_learn:
                mFrameLayout.setVisibility(View.VISIBLE);
                setBottomSelected(false,false,false,true,false);
                mViewPager.setCurrentItem(3, false);
                break;
            case R.id.bsl_rigester:
                mFrameLayout.setVisibility(View.VISIBLE);
                setBottomSelected(false,false,false,false,true);
                mViewPager.setCurrentItem(4, false);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // BackHandlerHelper reports whether something within the activity consumed the press; only
        // when it did not does the default back behaviour run.
        if (!BackHandlerHelper.handleBackPress(this)) {
            super.onBackPressed();
        }
    }


    private class MyFragmentAdapter extends FragmentPagerAdapter{
        public MyFragmentAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // the last page is an empty placeholder fragment
            if (i == 5) {
                // Created lazily once and reused, so repeated requests for page 5 return the same
                // instance.
                if(mBlankFragment == null){
                    mBlankFragment = new Fragment();
                }
                return mBlankFragment;
            } else {
                BaseFragment baseFragment = FragmentFactory.getFragment(i);
                Bundle bundle = new Bundle();
                // Every factory page receives this fixed "fromWhere" argument so it can tell which
                // screen hosts it.
                bundle.putString("fromWhere", "priviewActivity");
                baseFragment.setArguments(bundle);
                return baseFragment;
            }
        }

        @Override
        public int getCount() {
            // Six pages means indices 0–5, which must stay consistent with the index-5 check in
            // getItem.
            return 6;
        }
    }
}
