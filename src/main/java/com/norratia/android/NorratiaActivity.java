/*
 * Hosts a full-screen screen whose action-bar tabs mirror the pages of a CustomViewPager. onCreate
 * reads "mode" from the intent extras and fills the static keyTabIndex and connectionRequiredTabs
 * tables, which AppSectionsPagerAdapter and TabSelectionListener read later. Selecting a tab moves
 * the pager, swiping the pager selects the matching tab, and an extra Close tab finishes the
 * activity. Back presses go to SectionFragmentManager first. The order in onCreate matters: the
 * tables are filled before the adapter and listeners are created, and the fragment manager exists
 * before any tab is added.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import java.util.HashMap;
import java.util.HashSet;

public class NorratiaActivity extends FragmentActivity{
	private AppSectionsPagerAdapter pagerAdapter; 
	/**
	 * A CustomViewPager, so swiping can be switched off per tab through setPagingEnabled.
	 */
	CustomViewPager viewPager; 
	/**
	 * Static so that the static adapter class can read it. A value of 0 gives three pages, 1 gives
	 * two, and any other value gives none.
	 */
	static int mode;
	private static String shareKey;
	static String watchKey;
	static String profileKey;
	/**
	 * Maps a localized tab title to its tab position. It is refilled on every onCreate.
	 */
	static HashMap<String, Integer> keyTabIndex=new HashMap<String, Integer>();
	/**
	 * Positions of tabs that show the no-internet dialog when selected offline: 1 and 2 in mode 0,
	 * and 0 and 1 in mode 1.
	 */
	static HashSet<Integer> connectionRequiredTabs=new HashSet<Integer>();
	
	@SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(Norratia.getScreenOrientation());
    	
        // Run full screen with an action bar.
      this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                                          LayoutParams.FLAG_FULLSCREEN);

      // Android requires requestFeature before setContentView, so this call must stay above the
      // layout inflation.
      this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        
        // Inflate the layout.
        setContentView(Norratia.getResourceId("layout", "z_norratia_activity"));
        Bundle extras=this.getIntent().getExtras();
        // A missing "mode" gives -1. That leaves both tables empty and the adapter with zero
        // pages, so only the Close tab is shown.
        mode=extras.getInt("mode",-1);
        NorratiaActivity.shareKey=Norratia.getString("norratiaShare");
        NorratiaActivity.watchKey=Norratia.getString("norratiaWatch");
        NorratiaActivity.profileKey=Norratia.getString("norratiaProfile");
        // The tables are static and outlive any single activity instance. Without clearing, a
        // mode-0 launch after a mode-1 launch would keep index 0 in connectionRequiredTabs and
        // make the share tab demand a connection.
        keyTabIndex.clear();
        connectionRequiredTabs.clear();
        // Mode 0 shows share, watch and profile tabs; mode 1 only watch and profile.
        if(mode==0){
        	keyTabIndex.put(shareKey, 0);
        	keyTabIndex.put(watchKey, 1);
        	keyTabIndex.put(profileKey, 2);
        	connectionRequiredTabs.add(1);
        	connectionRequiredTabs.add(2);
        }else if(mode==1){
        	keyTabIndex.put(watchKey, 0);
        	keyTabIndex.put(profileKey, 1);
        	connectionRequiredTabs.add(0);
        	connectionRequiredTabs.add(1);
        }
          // Create an `ActionBar` and enable tab navigation mode, which allows the
          // user to swipe horizontally to switch between pages.
          final ActionBar actionBar
          = getActionBar();
          actionBar.setNavigationMode(android.app.
          ActionBar.NAVIGATION_MODE_TABS);

          // Hide the `ActionBar` title text.
          actionBar.setDisplayShowTitleEnabled(false);
          actionBar.setDisplayShowHomeEnabled(false);
          actionBar.setDisplayHomeAsUpEnabled(false);

          // Create an adapter that when requested, will return a fragment
          // representing an object in the collection.
          pagerAdapter=   new AppSectionsPagerAdapter(getSupportFragmentManager());
          

          // Get a reference to the ViewPager.
          viewPager
          = (CustomViewPager) findViewById(Norratia.getResourceId("id", "pager"));
          
          // With at most three pages, a limit of 2 keeps every page fragment alive whichever page
          // is current. From page 0, for example, pages 1 and 2 are both retained.
          viewPager.setOffscreenPageLimit(2);

          // Set up the ViewPager, attaching the adapter and setting up a listener
          // for when the user swipes between pages.
          viewPager
        
          .setAdapter(pagerAdapter);
          // Keeps the tab bar in step when the user swipes instead of tapping a tab.
          viewPager
          .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	  
              @Override
              public void onPageSelected(int position) {
                  // When swiping between pages, select the
                  // corresponding tab.
                  actionBar.setSelectedNavigationItem(position);
              }
        	  
          });

          // For each of the sections in the app, add a tab to the action bar.
          Norratia.log.logVerbose("Initializing mTabFragmentManager...");
          // Created before any tab is added, because adding the first tab selects it right away,
          // and TabSelectionListener.onTabSelected uses this manager.
          tabFragmentManager=new SectionFragmentManager(getSupportFragmentManager(), viewPager);
        
          
          int count = pagerAdapter.getCount();
          // Tabs are added in adapter order, so each tab position equals its pager position.
          for (int i = 0; i < count; i++) {
              // Create a tab with text corresponding to the page title defined
              // by the adapter, with a TabSelectionListener as the callback
              // (listener) for when this tab is selected.
              actionBar.addTab(
                      actionBar.newTab()
                              .setText(pagerAdapter.getPageTitle(i))
                              .setTabListener(new TabSelectionListener())
                              );
              
          }
          // Appended after the page tabs, so its position equals getCount(), for example 3 in mode
          // 0. No pager page exists at that position.
          actionBar.addTab(
                  actionBar.newTab()
                          .setText(Norratia.getString("norratiaClose"))
                          .setTabListener(new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(android.app.ActionBar.Tab tab,
					FragmentTransaction ft) {
				
			}

			@Override
			public void onTabSelected(android.app.ActionBar.Tab tab,
					FragmentTransaction ft) {
				// Selecting Close ends the activity instead of changing pages.
				NorratiaActivity.this.finish(); 
				
			}

			@Override
			public void onTabReselected(android.app.ActionBar.Tab tab,
					FragmentTransaction ft) {
				
			}
          }));
          
	}
	
    /**
     * One instance is created for each page tab, and each builds its own set of tabs on which
     * swiping is disabled.
     */
    final class TabSelectionListener implements ActionBar.TabListener {
    	private HashSet<Integer> nonPagingTabs;
    	public TabSelectionListener(){
    		nonPagingTabs= new HashSet<Integer>();
    		// Relies on keyTabIndex already holding watchKey (index 1 in mode 0, 0 in mode 1).
    		// Swiping is disabled on the watch tab.
    		nonPagingTabs.add(keyTabIndex.get(watchKey).intValue());
    	}
        public void onTabSelected(android.app.ActionBar.Tab tab,
                FragmentTransaction ft) {
        	
            Norratia.log.logVerbose("onTabSelected");
            viewPager
            .setCurrentItem(tab.getPosition());
            // The pager moves first and the section manager is then told of the new tab. Both
            // happen even when the offline dialog follows.
            tabFragmentManager.setCurrentTab(tab);
            // A tab that needs a connection, selected offline, shows the dialog and leaves paging
            // as it was. For example, tab 1 in mode 0 with no network shows the dialog only.
            if(connectionRequiredTabs.contains(tab.getPosition())&& !Connectivity.isConnected(NorratiaActivity.this)){
            	DialogFragment dialog = new NoInternetDialogFragment();
            	 dialog.show(NorratiaActivity.this.getFragmentManager(), null);
            }else{
                if(nonPagingTabs.contains(tab.getPosition())){
                	viewPager.setPagingEnabled(false);
                }else{
                	viewPager.setPagingEnabled(true);
                }
            	
            }
        	
        }

        public void onTabUnselected(android.app.ActionBar.Tab tab,
                FragmentTransaction ft) {
        	PlayerFragment fragment;
        	// Looks up the fragment for the tab being left. Only a PlayerFragment is paused, and
        	// only if its player reports that it can pause.
        	Fragment generalFragment=tabFragmentManager.peekFragment(tab.getPosition());
        	if(generalFragment!=null){
        		if(generalFragment instanceof PlayerFragment){
            		fragment=(PlayerFragment)generalFragment;
            		if(fragment.player.canPause()){
            			fragment.player.pause();
            		}
            	}
        	}
        	//pause
        }

        public void onTabReselected(android.app.ActionBar.Tab tab,
                FragmentTransaction ft) {
        }
    }
	/**
	 * Builds pages from the static mode. Mode 0 gives share at 0, watch at 1 and profile at 2.
	 * Mode 1 gives watch at 0 and profile at 1. ReplaceableFragment receives "type" 0 for watch
	 * and 1 for profile.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter{

	    public AppSectionsPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int i) {
	    	Fragment fragment=null;
	    	Bundle args=new Bundle();
	    	// For any other mode getItem would return null, but getCount returns 0 then, so the
	    	// pager never asks for an item.
	    	if(mode==0){
	    		 switch (i) {
	 	        case 1:
	 	            // Watch section 
	 	        	Norratia.log.logVerbose("Creating new watch fragment.");
	 	        	fragment = new ReplaceableFragment();
	 	        	args.putInt("type", 0);
	 	        	fragment.setArguments(args);
	 	        	
	 	        	break;
	 	        case 2:
	 	            // Profile section. 
	 	        	Norratia.log.logVerbose("Creating new profile fragment.");
	 	        	fragment = new ReplaceableFragment();
	 	        	args.putInt("type", 1);
	 	        	fragment.setArguments(args);
	 	        	
	 	            break;
	 	            
	 	        // Position 0, and any index not matched above, becomes the share page.
	 	        default:
	 	            // Share section.
	 	        	Norratia.log.logVerbose("Creating new share fragment.");
	 	        	fragment = new ShareFragment();
	 	        	
	 	            break;
	    		 }
	    	}else if(mode==1){
	    		 switch (i) {
	 	        case 1:
	 	            // Profile section. 
	 	        	fragment = new ReplaceableFragment();
	 	        	args.putInt("type", 1);
	 	        	fragment.setArguments(args);

	 	            break;
	 	            
	 	        // In mode 1, position 0 and any unmatched index become the watch page.
	 	        default:
	 	            // Watch section
	 	        	fragment = new ReplaceableFragment();
	 	        	args.putInt("type", 0);
	 	        	fragment.setArguments(args);
	 	            break;
	    		 }
	    	}
	    	
	        return fragment;
	    }

	    @Override
	    public int getCount() {
	    	// These counts must agree with the cases in getItem and getPageTitle, and with the
	    	// indexes put into keyTabIndex in onCreate.
	    	if(mode==0){
	    		return 3;
	    	}else if(mode==1){
	    		return 2;
	    	}else{
	    		return 0;
	    	}
	       
	        
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int i) {
	    	// The titles are the same localized strings used as keys in keyTabIndex, so the tab
	    	// text and the index lookups line up.
	    	if(mode==0){
	    		switch (i) {
	    		case 1:
		            // Watch section 
		        	
		        	return watchKey;
		        case 2:
		            // Profile section. 
		        	return profileKey;
		        	
		            
		        default:
		            // Share section.
		        	
		        	return shareKey;
		            
		    }
    		}else if(mode==1){
    			 switch (i) {
 		        case 1:
 		            return profileKey;
 		            
 		        default:
 		            // Watch section 
 		        	return watchKey;
 		        	
 		            
			    }
	    	}	
	    	// Reached only when mode is neither 0 nor 1.
	    	return "";
	    }

	}
	
    SectionFragmentManager tabFragmentManager;
	public SectionFragmentManager getTabFragmentManager(){
		return tabFragmentManager;
	}
	@Override
	public void onBackPressed() {
		Norratia.log.logVerbose("onBackPressed");
		// back() returning false means the section manager had nothing to go back to, so the
		// default handling closes the activity.
		if(!tabFragmentManager.back()){
			super.onBackPressed();
		}
	}
	
	@Override
    protected void onDestroy(){
    	super.onDestroy();
		// Runs after super.onDestroy, so the notification goes out once the activity is torn down.
		Norratia.notifyViewDidDisappear();
	}
}
