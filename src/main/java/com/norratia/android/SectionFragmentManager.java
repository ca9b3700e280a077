/*
 * Keeps one back stack of fragments per view-pager tab and runs the fragment transactions that
 * push onto and pop from those stacks. A push adds the new fragment and hides the one below it, or
 * removes it once the stack is deep. back() removes the top fragment, shows the one beneath it,
 * and can call that fragment's reload() by reflection. setCurrentTab must be called before
 * replaceCurrentFragment, back or popToFragment, since all three work on the current tab's stack.
 * popToFragment hands its work to the UI thread when it is called from another thread.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.app.ActionBar;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

final class SectionFragmentManager {
	private FragmentManager fragmentManager;
	private CustomViewPager viewPager;
	/**
	 * One stack per tab position, indexed like ActionBar tab positions, with the shown fragment on
	 * top.
	 */
	private ArrayList<Stack<Fragment>> tabStacks;
	private ActionBar.Tab currentTab;
    /**
     * Fragment classes whose reload() back() calls the next time it reveals a fragment of that
     * class.
     */
    private HashSet<Class<?>> reloadClasses;

	public SectionFragmentManager(FragmentManager fragmentManager, CustomViewPager viewPager) {
		this.fragmentManager = fragmentManager;
		this.viewPager = viewPager;
		// The tab count is read once here, so a tab added to the adapter later has no stack.
		int nTabs = this.viewPager.getAdapter().getCount();
		tabStacks = new ArrayList<Stack<Fragment>>(nTabs);

		Stack<Fragment> stack;
		for (int i = 0; i < nTabs; i++) {
			stack = new Stack<Fragment>();
			tabStacks.add(i, stack);
		}

        reloadClasses = new HashSet<Class<?>>();
	}

	public final void setCurrentTab(ActionBar.Tab tab) { this.currentTab = tab; }
	public final ActionBar.Tab getCurrentTab() { return this.currentTab; }

	/**
	 * Pushes fragment onto the current tab, into the container that holds the current top
	 * fragment's view, found through that view's parent. Nothing happens when the tab's stack is
	 * empty. The top fragment must have a view attached to a parent.
	 */
	public final void replaceCurrentFragment(Fragment fragment) {
		int cTabPos = this.currentTab.getPosition();
		if (tabStacks.get(cTabPos).size() > 0) {
			Fragment outgoing = this.tabStacks.get(cTabPos).peek();
			ViewGroup parent = (ViewGroup) outgoing.getView().getParent();
            int parentId = parent.getId();
			addToStack(parentId, fragment, cTabPos);
		}
	}
	
	/**
	 * Unlike replaceCurrentFragment, this works on an empty stack, so it can place a tab's first
	 * fragment.
	 */
	public final void addFragment(int id, Fragment fragment, int tabPosition) {
		addToStack(id, fragment, tabPosition);
	}
	
	/**
	 * One transaction adds the new fragment and hides or removes the previous top. The push comes
	 * after commit is called, so peekFragment before the push still returns the outgoing fragment.
	 */
	private void addToStack(int id, Fragment fragment, int tabPosition) {
		Norratia.log.logVerbose("in TabFragmentManager.addToStack("+ id + ", " + fragment + ", "  + tabPosition + ")");
		FragmentTransaction trans = this.fragmentManager.beginTransaction();
		trans.add(id, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The size is read before the push, so the remove branch first applies when the 52nd fragment
		// of a tab is added.
		if (tabStacks.get(tabPosition).size() > 0) {
			Fragment outgoing = this.peekFragment(tabPosition);
			if (tabStacks.get(tabPosition).size() > 50) {
				trans.remove(outgoing);
			} else {
                trans.hide(outgoing);
			}
		}
		trans.commit();
		
		tabStacks.get(tabPosition).push(fragment);
	}
	
	// Returns true if a fragment was popped, false if there's nowhere to go back.
	public final boolean back() {
        boolean didGoBack = false;
        Norratia.log.logVerbose("in TabFragmentManager.back()");
		int currentTabPosition = this.currentTab.getPosition();
        Norratia.log.logVerbose("  " + "currentTabPosition: " + currentTabPosition);
		// A tab's bottom fragment is never popped: with one fragment or none, nothing changes and
		// false is returned.
		if (tabStacks.get(currentTabPosition).size() > 1) {
			Fragment currentFragment = this.tabStacks.get(currentTabPosition).pop();
            Norratia.log.logVerbose("  " + "removing fragment " + currentFragment);
			FragmentTransaction trans = fragmentManager.beginTransaction();
			if (this.tabStacks.get(currentTabPosition).size() > 0) {
				trans.show(this.peekFragment(currentTabPosition));
			}
			// The popped fragment is removed rather than hidden, so going back discards it.
			trans.remove(currentFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
			
			// If the class of the fragment now shown is registered, its public no-argument
			// reload() is called once. The class is unregistered only when that call succeeds, so
			// a missing or failing reload keeps it registered.
			Class<? extends Fragment> fragmentClass = this.peekFragment(currentTabPosition).getClass();
			try {
                if (reloadClasses.contains(fragmentClass)) {
                    Method m = fragmentClass.getMethod("reload");
                    if (m != null) {
                        try {
                            m.invoke(this.peekFragment(currentTabPosition));
                            reloadClasses.remove(fragmentClass);
                        } catch (Exception e) {
                            Norratia.log.logError("Error invoking the reload method of class " + fragmentClass);
                        }
                    }
                }
			} catch (NoSuchMethodException e) {
                Norratia.log.logInfo("Class " + fragmentClass + " has no reload method.");
			}
            didGoBack = true;
		} else {
            didGoBack = false;
		}
        return didGoBack;
	}

	/**
	 * Returns null for a position outside the stacks or for an empty stack.
	 */
	public final Fragment peekFragment(int position) {
        if (position < 0 || position >= this.tabStacks.size()) {
            return null;
        }

        if (this.tabStacks.get(position).size() > 0) {
            return this.tabStacks.get(position).peek();
        }

        return null;
	}

	/**
	 * Pops the current tab back to its topmost page of the given class; does nothing when the tab
	 * holds no such page. Callable from any thread: the pops run on the UI thread.
	 */
	public final void popToFragment(final Class<?> klass) {
		Runnable pop = new Runnable() {
			public void run() {
				Stack<Fragment> stack = tabStacks.get(currentTab.getPosition());
				boolean found = false;
				for (Fragment f : stack) {
					// The class match is exact, so subclasses of klass do not count.
					found |= f.getClass() == klass;
				}
				// Pops until the top fragment is of klass, or until back() returns false at the
				// tab's last fragment. With stack [A, B, C], popping to A pops C, then B, and
				// stops with A on top.
				while (found && peekFragment(currentTab.getPosition()).getClass() != klass && back()) {
				}
			}
		};
		// Off the main thread the pops are posted to the view pager, so they run later, not before
		// this method returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			pop.run();
		} else {
			viewPager.post(pop);
		}
	}

	/**
	 * Calls the public no-argument reload() of each tab's shown page that has one, so the pages
	 * follow a new sign-in state.
	 */
	public final void refreshTabs() {
		// reloadClasses is neither read nor changed here; every tab's top fragment that has a
		// reload() is reloaded.
		for (int i = 0; i < tabStacks.size(); i++) {
			Fragment shown = peekFragment(i);
			if (shown == null) {
				continue;
			}
			try {
				shown.getClass().getMethod("reload").invoke(shown);
			} catch (NoSuchMethodException e) {
				// Pages without a reload() stay as they are.
			} catch (Exception e) {
				Norratia.log.logError("Error invoking the reload method of class " + shown.getClass());
			}
		}
	}

    /**
     * It is a set, so registering a class twice has the same effect as registering it once.
     */
    public final void registerReloadClass(Class<?> klass) {
        reloadClasses.add(klass);
    }
}
