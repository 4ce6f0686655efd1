package com.android.vending.billing;

/**
 * The strings the billing classes look up by number: the intents' action prefix and actions,
 * their extras, and the addresses of the server that checks purchases.
 */
public final class Utility {
	private Utility() {
	}

	/**
	 * Unknown numbers return null. Case 20 ends with a dot, so an action is that prefix followed
	 * by case 14, 15 or 18.
	 */
	public static String getString(int n) {
		switch(n) {
		case 14: return "CHECK_BILLING_SUPPORTED";
		case 15: return "REQUEST_PURCHASE";
		case 18: return "RESTORE_TRANSACTIONS";
		case 20: return "com.daldavel.module.inapp.action.";
		case 28: return "ITEM_ID";
		case 29: return "ORDER_KEY";
		case 49: return "http://localhost:38149/inapp";
		case 50: return "http://localhost:38149/inapp/test";
		default: return null;
		}
	}
}
