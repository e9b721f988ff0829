package com.telrolix.applist;

/** One app of the more-apps list: its name and its icon resource. */
public class AppItem {
	private final String name;
	/**
	 * Drawable resource id. AppAdapter unboxes it, so it must not be null.
	 */
	private final Integer icon;

	public AppItem(String name, Integer icon) {
		this.name = name;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public Integer getIcon() {
		return icon;
	}
}
