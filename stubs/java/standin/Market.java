package standin;

import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Market's billing service, not the Market itself. Billing is supported; a
 * purchase request ends as user canceled (unpaid) unless a test's own call to mark has made the
 * item paid or refunded; a restore reports every marked item.
 */
public class Market extends IMarketBillingService.Stub {
	private final Map<String, JSONObject> marked = new LinkedHashMap<String, JSONObject>();

	/** For tests only: the item's order in purchaseState 0 (purchased) or 2 (refunded), at that price. */
	public synchronized void mark(String itemId, int purchaseState, String currency, String price)
			throws JSONException {
		marked.put(itemId, new JSONObject().put("orderId", "order-" + (marked.size() + 1))
				.put("productId", itemId).put("purchaseState", purchaseState)
				.put("currency", currency).put("price", price));
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String type = request.getString(BILLING_REQUEST);
		JSONArray orders = new JSONArray();
		Bundle answer = new Bundle();
		try {
			if("REQUEST_PURCHASE".equals(type)) {
				JSONObject order = marked.get(request.getString(ITEM_ID));
				if(order == null) {
					answer.putInt(RESPONSE_CODE, 1);
					return answer;
				}
				orders.put(order.put("developerPayload", request.getString(DEVELOPER_PAYLOAD)));
			} else if("RESTORE_TRANSACTIONS".equals(type)) {
				for(JSONObject order : marked.values()) {
					orders.put(order);
				}
			}
			String data = new JSONObject().put("orders", orders).toString();
			answer.putString(INAPP_SIGNED_DATA, data);
			// This is not a real signature but a hash of the data; the Market signs with the
			// developer's RSA key.
			answer.putString(INAPP_SIGNATURE, "signed-" + Integer.toHexString(data.hashCode()));
		} catch(JSONException e) {
			throw new IllegalStateException(e);
		}
		answer.putInt(RESPONSE_CODE, 0);
		return answer;
	}
}
