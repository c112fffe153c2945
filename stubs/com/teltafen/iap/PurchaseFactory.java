// Stand-in for the billing library's factory: hands out the billing stand-in in Purchase.java.
package com.teltafen.iap;

import android.app.Activity;

public class PurchaseFactory {

	/** The activity is also the listener that purchases report to. */
	public static Purchase getPurchase(Activity activity, Purchase.SKU[] skus) {
		return new Purchase((Purchase.PurchaseListener)activity, skus);
	}
}
