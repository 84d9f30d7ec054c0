/*
 * Caches three Parameters lists (sort options, urgency choices and categories) in a single
 * instance built on the application context. The constructor creates empty lists and then loads
 * each one from JSON in a private preferences file, together with its last-update time. Setters
 * replace a list's contents in place and stamp the time but do not save. The matching Commit
 * method must be called to persist both. The isXNeedToRefresh checks report true when a list is
 * empty or more than one day old. Only sort-option changes are published to listeners.
 */
package com.jalvivex.agent.datas;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvivex.agent.model.Parameter.Parameters;

import java.beans.PropertyChangeSupport;

// cached sort options, urgency and category parameters
public class StoreParameters {
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long ONE_DAY = 1 * 24 * 60 * 60 * 1000l;
	//sort options
	private static final String SORT_OPTION_LAST_SETTING_KEY = "SORT_OPTION_LAST_SETTING_KEY";
	private static final String SORT_OPTIONS_KEY = "SORT_OPTIONS_KEY";
	// urgency
	private static final String URGENCY_CHOICE_KEY = "URGENCY_CHOICE_KEY";
	private static final String URGENCY_CHOICE_LAST_SETTING_KEY = "URGENCY_CHOICE_LAST_SETTING_KEY";
	// category
	private static final String CATEGORY_LIST_KEY = "CATEGORY_LIST_KEY";
	private static final String CATEGORY_LIST_LAST_SETTING_KEY = "CATEGORY_LIST_LAST_SETTING_KEY";
	
	private static final String FILE_NAME = "store_parameters_file";
	public static volatile StoreParameters instance;

	public final static String SORT_OPTIONS_FILTER_CHANGED = "SORT_OPTIONS_FILTER_CHANGED";

	Context context;

	Parameters sortOptionsFilter;

	private Parameters urgencyList;
	private Parameters categoryList;

	long last_sort_opt_update;
	private long last_urgency_update;
	private long category_list_last_updated;

	/**
	 * @return the categoryList
	 */
	public Parameters getCategoryList() {
		return categoryList;
	}

	/**
	 * @param categoryList
	 *            the categoryList to set
	 */
	public void setCategoryList(Parameters categoryList) {
		// Null or empty input is ignored and keeps the previous list and timestamp. Clearing and
		// refilling the same object means references returned earlier by getCategoryList see the
		// new entries.
		if (categoryList != null && categoryList.size() > 0) {
			this.categoryList.clear();
			this.categoryList.addAll(categoryList);
			this.category_list_last_updated = System.currentTimeMillis();
		}
	}

	/**
	 * @return the urgencyList
	 */
	public Parameters getUrgencyList() {
		return urgencyList;
	}

	/**
	 * @param urgencyList
	 *            the urgencyList to set
	 */
	public void setUrgencyList(Parameters urgencyList) {
		// Same rule as setCategoryList: empty or null input changes nothing, and the list object
		// is reused.
		if (urgencyList != null && urgencyList.size() > 0) {
			this.urgencyList.clear();
			this.urgencyList.addAll(urgencyList);
			this.last_urgency_update = System.currentTimeMillis();
		}
	}

	/**
	 * @return the sortOptionsFilter
	 */
	public Parameters getSortOptionsFilter() {
		return sortOptionsFilter;
	}

	/**
	 * @param sortOptionsFilter
	 *            the sortOptionsFilter to set
	 */
	public void setSortOptionsFilter(Parameters sortOptionsFilter) {
		// After refilling, it fires SORT_OPTIONS_FILTER_CHANGED with a null old value and the list
		// itself as the new value. Because the old value is null, the event is always delivered.
		if (sortOptionsFilter != null && sortOptionsFilter.size() > 0) {
			this.sortOptionsFilter.clear();
			this.sortOptionsFilter.addAll(sortOptionsFilter);
			this.last_sort_opt_update = System.currentTimeMillis();
			listeners.firePropertyChange(
					StoreParameters.SORT_OPTIONS_FILTER_CHANGED, null,
					this.sortOptionsFilter);
		}
	}

	/**
	 * For example, with the list updated at time T, this returns false until the current time
	 * passes T + 86,400,000. A non-empty list loaded with a stored time of 0 is reported as
	 * needing a refresh.
	 */
	final public boolean isCategoryNeedToRefresh() {
		boolean needToRefresh = false;
		if (categoryList.size() == 0) {
			needToRefresh = true;
		} else {
			long now = System.currentTimeMillis();
			if (category_list_last_updated + ONE_DAY < now)// refresh every day
															// one time.
			{
				needToRefresh = true;
			}
		}
		return needToRefresh;
	}

	final public boolean isUrgencyNeedToRefresh() {
		boolean needToRefresh = false;
		if (urgencyList.size() == 0) {
			needToRefresh = true;
		} else {
			long now = System.currentTimeMillis();
			if (last_urgency_update + ONE_DAY < now) {
				needToRefresh = true;
			}
		}
		return needToRefresh;
	}

	/**
	 * Same rule as the category and urgency checks, applied to the sort-option list and its own
	 * timestamp.
	 */
	public boolean isSortFilterNeedToRefresh() {
		boolean needToRefresh = false;
		if (sortOptionsFilter.size() == 0) {
			needToRefresh = true;
		} else {
			long now = System.currentTimeMillis();
			if (last_sort_opt_update + ONE_DAY < now) {
				needToRefresh = true;
			}
		}
		return needToRefresh;
	}

	private PropertyChangeSupport listeners;

	public PropertyChangeSupport getListeners() {
		return listeners;
	}

	private StoreParameters(Context context) {
		this.context = context;
		listeners = new PropertyChangeSupport(this);
		sortOptionsFilter = new Parameters();
		urgencyList = new Parameters();
		categoryList = new Parameters();
		init();
	}

	/**
	 * The application context is stored rather than the caller's context, so the single instance
	 * keeps no shorter-lived context. The lock is taken on the class-name string and the null test
	 * is repeated inside it.
	 */
	public static final StoreParameters getInstance(Context context) {
		if (instance == null) {
			synchronized (StoreParameters.class.getName()) {
				if (instance == null) {
					instance = new StoreParameters(context.getApplicationContext());
				}
				return instance;
			}
		} else {
			return instance;
		}
	}

	/**
	 * Called once from the constructor. A key that is absent yields a null JSON string for
	 * fromJson and a timestamp of 0.
	 */
	private void init() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// sort-option and filter list
		String sortFilter = sharedPreferences.getString(SORT_OPTIONS_KEY, null);
		sortOptionsFilter.fromJson(sortFilter);
		last_sort_opt_update = sharedPreferences.getLong(SORT_OPTION_LAST_SETTING_KEY, 0);

		String urgency = sharedPreferences.getString(URGENCY_CHOICE_KEY, null);
		urgencyList.fromJson(urgency);
		last_urgency_update = sharedPreferences.getLong(URGENCY_CHOICE_LAST_SETTING_KEY, 0);

		String category = sharedPreferences.getString(CATEGORY_LIST_KEY, null);
		categoryList.fromJson(category);
		category_list_last_updated = sharedPreferences.getLong(CATEGORY_LIST_LAST_SETTING_KEY, 0);
	}

	/**
	 * Saves the sort list as JSON together with its update time. Each Commit method writes only
	 * its own pair of keys.
	 */
	public void CommitSort() {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(SORT_OPTIONS_KEY, sortOptionsFilter.toJson());
		editor.putLong(SORT_OPTION_LAST_SETTING_KEY, last_sort_opt_update);
		editor.commit();
	}

	public void CommitUrgency() {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(URGENCY_CHOICE_KEY, urgencyList.toJson());
		editor.putLong(URGENCY_CHOICE_LAST_SETTING_KEY, last_urgency_update);
		editor.commit();
	}

	public void CommitCategory() {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(CATEGORY_LIST_KEY, categoryList.toJson());
		editor.putLong(CATEGORY_LIST_LAST_SETTING_KEY, category_list_last_updated);
		editor.commit();
	}
}
