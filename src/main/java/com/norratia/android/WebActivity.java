package com.norratia.android;

import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WebActivity extends FragmentActivity {

    private LoginFragment loginFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setId(12321);
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		if (savedInstanceState == null) {
            loginFragment = new LoginFragment();
			// The launching intent's extras become the login fragment's arguments. The fragment is
			// added only when there is no saved state; else the restored one is looked up.
			loginFragment.setArguments(this.getIntent().getExtras());
			
			this.getSupportFragmentManager().beginTransaction().add(layout.getId(), loginFragment).commit();
		} else {
			loginFragment = (LoginFragment) this.getSupportFragmentManager().findFragmentById(layout.getId());
		}
	}

    @Override
    public void onBackPressed() {
        // The login fragment is told the webview closed before the default back handling runs.
        loginFragment.reportClosedWebview();
        super.onBackPressed();
    }
}
