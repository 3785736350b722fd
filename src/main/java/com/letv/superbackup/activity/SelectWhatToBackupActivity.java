/*
 * Hosts SelectWhatToBackupFragment through SingleFragmentActivity, sets the analytics channel on
 * creation, and sends the user to LoginActivity whenever it resumes without a login. It stores
 * itself in the static instance, which UserInfoActivity's sign-out uses to finish it. The back key
 * moves the task to the background.
 */
package com.letv.superbackup.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.letv.superbackup.R;
import com.letv.superbackup.fragment.SelectWhatToBackupFragment;
import com.letv.superbackup.utils.ChannelUtil;
import com.letv.superbackup.utils.LoginUtils;
import com.umeng.analytics.AnalyticsConfig;

public class SelectWhatToBackupActivity extends SingleFragmentActivity {
    /**
     * A single fragment is built with the activity, and createFragment returns that same object.
     */
    private SelectWhatToBackupFragment mFragment = new SelectWhatToBackupFragment();
    public static SelectWhatToBackupActivity instance = null;

    @Override
    protected Fragment createFragment() {
        return mFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_single_fragment;
    }

    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	    //设置友盟渠道号
    	AnalyticsConfig.setChannel(ChannelUtil.getChannel(this));
		instance = this;
	}
    
    

	@Override
	protected void onResume() {
		super.onResume();
		//未登录时跳转到登录页
		if (!LoginUtils.getInstance().isLogined()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);

			this.finish();
		}

	}

	@Override
	public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);  

	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

         boolean isKeyEvent = true;  
        // The back key is consumed here: the task goes to the background and true is returned, so
        // this activity is not finished by the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	moveTaskToBack(true);// true对任何Activity都适用  
            
        }  else {  
            isKeyEvent = super.onKeyDown(keyCode, event);  
        }  
        return isKeyEvent;  

        
    }
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		moveTaskToBack(true);// true对任何Activity都适用  
		
		
		
		
	}
}
