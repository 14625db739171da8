/*
 * Base for screens that share one startup order. onCreate initialises RxToast with the application
 * context, optionally tints the status bar, sets the layout from getLayoutId, then calls initView
 * before initData. A subclass that wants a tint must set needChangeStatusBarColor and call
 * setStatusBarColor before super.onCreate, because both the flag and the color are read only
 * there.
 */
package com.ixvator.yule912.Base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.vondear.rxtool.view.RxToast;

public abstract class BaseActivity extends Activity {
    // 是否修改状态栏颜色
    protected boolean needChangeStatusBarColor;
    private int statusBarColorRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RxToast.init(getApplicationContext());
        if (needChangeStatusBarColor) {
            getWindow().setStatusBarColor(getResources().getColor(statusBarColorRes));
        }
        setContentView(getLayoutId());
        initView();
        initData();
    }

    /**
     * 记下状态栏颜色，onCreate 中生效
     */
    protected void setStatusBarColor(@ColorRes int colorRes) {
        statusBarColorRes = colorRes;
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public <T extends View> T findView(@IdRes int id) {
        return findViewById(id);
    }

    /**
     * 隐藏软键盘
     */
    protected void hideInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 asks for no special hide behaviour; v only supplies the window token.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
