// Stand-in for Google Play's billing service: lists the host's catalogue, owns nothing, declines every purchase.
package com.android.vending.billing;

import android.os.Bundle;
import java.util.*;

public class PlayBillingService extends IInAppBillingService.Stub {
    public final Map<String, String> catalogue = new HashMap<>();
    protected final List<String> owned = new ArrayList<>();

    private static Bundle response(int code, String key, ArrayList<String> list) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        bundle.putStringArrayList(key, list);
        return bundle;
    }

    public int isBillingSupported(int api, String pkg, String type) {
        return 0;
    }

    public int isBillingSupportedExtraParams(int api, String pkg, String type, Bundle extras) {
        return 0;
    }

    public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>(skus.getStringArrayList("ITEM_ID_LIST"));
        details.replaceAll(catalogue::get);
        details.removeIf(Objects::isNull);
        return response(0, "DETAILS_LIST", details);
    }

    public Bundle getPurchases(int api, String pkg, String type, String token) {
        ArrayList<String> purchases = new ArrayList<>();
        // Each purchase is only a productId JSON, with no purchase token and no
        // INAPP_PURCHASE_ITEM_LIST or INAPP_DATA_SIGNATURE_LIST, unlike Play.
        for (String sku : owned) purchases.add("{\"productId\":\"" + sku + "\"}");
        return response(0, "INAPP_PURCHASE_DATA_LIST", purchases);
    }

    public Bundle getPurchaseHistory(int api, String pkg, String type, String token, Bundle extras) {
        return getPurchases(api, pkg, type, token);
    }

    public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
        return response(1, "", null);
    }

    public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, String payload, Bundle extras) {
        return response(1, "", null);
    }

    public Bundle getBuyIntentToReplaceSkus(int api, String pkg, List<String> skus, String sku, String type, String payload) {
        return response(1, "", null);
    }

    public int consumePurchase(int api, String pkg, String token) {
        return 8;
    }

    public int stub(int api, String pkg, String type) {
        return 0;
    }
}
