/*
 * Stand-in for the app store's billing service, which can't be had here (see README): it sells
 * nothing, so every item stays unpaid.
 */
package com.rennenia.applib.billing;

import java.util.HashSet;
import java.util.Set;

public final class Store {

	private static final Set<String> owned = new HashSet<String>();

	/** Asks to buy item. Nothing is sold here: the answer is whether it is owned already. */
	public static boolean buy(String item) {
		return isOwned( item );
	}

	public static boolean isOwned(String item) {
		return owned.contains( item );
	}
}
