/*
 * Builds, once per process, a registry of the drawer's fragments. It reads class names from the
 * drawer_fragment string array, creates each one by reflection, and pairs each name with the title
 * at the same index in drawer_item. Callers look up fragments and titles by fully qualified class
 * name. It also tracks the fragment last shown, falling back to the one named by default_fragment.
 */
package cn.i.newrain.globale;

import android.app.Application;
import android.app.Fragment;

import cn.i.newrain.R;
import cn.i.newrain.fragment.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class Define {

	/**
	 * 默认的扩展卡存储文件夹。
	 * */
	public static final String EXTERNAL_STORAGE = "newrain";

	public static final String TEMP = ".temp";
	/**
	 * 单例对象.
	 * */
	private static Define define;
	private Map<String, BaseFragment> fragmentObjects = new HashMap<String, BaseFragment>();
	private Map<String, String> fragmentTitleMap = new HashMap<String, String>();

	/**
	 * the Application did create the Define ,so must hole the system Application
	 * object.
	 * */
	private Application application;

	public Define(Application application) {
		this.application = application;
		initFragmentObjects();
		initFragmentMap();
	}

	/**
	 * Only the application from the first call is used; later arguments are ignored. The method is
	 * synchronized so two first callers cannot each build an instance.
	 */
	public synchronized static Define getInstance(Application application) {
		if (define == null) {
			define = new Define(application);
		}
		return define;
	}

	/**
	 * 初始化Fragment与title对应关系.
	 * */
	private void initFragmentMap() {
		// Titles are matched to classes by index, so both arrays must list entries in the same
		// order, and drawer_item needs at least as many entries as drawer_fragment or titles[i]
		// throws ArrayIndexOutOfBoundsException.
		String[] titles = application.getResources().getStringArray(R.array.drawer_item);
		String[] className = application.getResources().getStringArray(R.array.drawer_fragment);
		for (int i = 0; i < className.length; i++) {
			fragmentTitleMap.put(className[i], titles[i]);
		}
	}

	/**
	 * 初始化全部的Fragment对象.
	 * */
	private void initFragmentObjects() {
		String[] fragmentNames = application.getResources().getStringArray(R.array.drawer_fragment);
		for (int i = 0; i < fragmentNames.length; i++) {
			try {
				// Each class needs an accessible no-arg constructor and must extend BaseFragment;
				// one that cannot be found or built is only logged and left out of the map, so
				// getFragment returns null for it.
				fragmentObjects.put(fragmentNames[i], (BaseFragment) Class.forName(fragmentNames[i]).newInstance());
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public Map<String, BaseFragment> getFragments() {
		return fragmentObjects;
	}

	/**
	 * Returns the one shared instance created at startup, not a new fragment.
	 */
	public Fragment getFragment(String fragmentClass) {
		return fragmentObjects.get(fragmentClass);
	}

	private Fragment lastFragment;

	/**
	 * @return the lastFragment,if it has been not set lastFragment, than will be
	 *         got default fragment.
	 */
	public Fragment getLastFragment() {
		if (lastFragment == null) {
			// Resolved lazily on first call; stays null if default_fragment names a class missing
			// from the map.
			lastFragment = fragmentObjects.get(this.application.getString(R.string.default_fragment));
		}
		return lastFragment;
	}

	/**
	 * @param lastFragment
	 *            the lastFragment to set
	 */
	public void setLastFragment(Fragment lastFragment) {
		this.lastFragment = lastFragment;
	}

	/**
	 * Returns null for any name not listed in drawer_fragment.
	 */
	public CharSequence findFragmentTitle(String fragmentName) {
		return fragmentTitleMap.get(fragmentName);
	}
}
