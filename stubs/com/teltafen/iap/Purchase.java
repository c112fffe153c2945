// Stand-in for the billing library: no store is reached and nothing is ever paid. Only a test's own
// call to letNextPurchaseThrough() makes the next purchase go through.
package com.teltafen.iap;

import android.app.Activity;

public class Purchase {

	public enum SKUType { Consumable }

	public interface PurchaseListener {
		void consumed(SKU item);
		void have(SKU[] items);
	}

	public static class SKU {
		private final String m_id;
		private final int m_value;

		public SKU(String id, SKUType type, int value) {
			m_id = id;
			m_value = value;
		}

		public String getId() {
			return m_id;
		}

		public int getValue() {
			return m_value;
		}
	}

	private static boolean s_nextPaid = false;

	private final PurchaseListener m_listener;
	private final SKU[] m_skus;
	private boolean m_registered = false;

	Purchase(PurchaseListener listener, SKU[] skus) {
		m_listener = listener;
		m_skus = skus;
	}

	/** For tests only: the next purchase requested is paid and consumed. */
	public static void letNextPurchaseThrough() {
		s_nextPaid = true;
	}

	public boolean billingEnabled() {
		return true;
	}

	public void register() {
		m_registered = true;
	}

	public void release() {
		m_registered = false;
	}

	public void requestPurchase(Activity activity, String id) {
		if (!m_registered || !s_nextPaid)
			return;
		for (SKU sku : m_skus) {
			if (sku.getId().equals(id)) {
				s_nextPaid = false;
				m_listener.consumed(sku);
			}
		}
	}

	/** One price text per SKU, in the SKUs' order. */
	public String[] getPrices() {
		String[] prices = new String[m_skus.length];
		for (int i = 0; i < prices.length; ++i)
			prices[i] = "no store";
		return prices;
	}

	/** No item is ever owned. */
	public void checkItems(Activity activity) {
		m_listener.have(new SKU[0]);
	}
}
