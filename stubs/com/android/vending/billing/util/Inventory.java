// Stand-in for the Play billing helper's Inventory: the purchases owned (none, unless a test adds one).
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}
}
