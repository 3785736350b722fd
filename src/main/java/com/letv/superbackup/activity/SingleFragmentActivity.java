/*
 * Base screen that sets a layout and places the fragment from createFragment into its container
 * only when none is there yet.
 */
package com.letv.superbackup.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.letv.superbackup.R;

/**
 * 只承载一个 Fragment 的界面，Fragment 放在 R.id.singlefragmentContainer 中
 */
public abstract class SingleFragmentActivity extends BaseActivity {

    protected abstract Fragment createFragment();

    /**
     * Subclasses may override this to use another layout, which must still contain
     * singlefragmentContainer.
     */
    protected int getLayoutResId() {
        return R.layout.activity_single_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.singlefragmentContainer);
        // After recreation the fragment manager restores the previous fragment, so creating one
        // again would stack a duplicate.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.singlefragmentContainer, fragment).commit();
        }
    }
}
