// Stand-in for the Play billing helper's Purchase: the product bought.
package com.android.vending.billing.util;

public class Purchase {

	private String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
