/*
 * Stand-in for Play Billing (the SkuDetails API), which is not rebuilt here. It connects OK, gives
 * details for the product ids asked, and answers every purchase flow unpaid (USER_CANCELED). It
 * holds no purchase until a test's own call hands it one; consume and acknowledge answer OK and
 * change what it holds. Answers come on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** What the store holds for this device's account, shared by every client. */
    private static final List<Purchase> held = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Builds without a listener, where Play Billing throws. Here a missing listener fails
            // only when a purchase update is delivered.
            return new BillingClient(listener);
        }
    }

    /**
     * A test's own call: the account now holds this purchase, and connected clients are told of it
     * as the store tells of a purchase made outside the app.
     */
    public static void handPurchase(final Purchase purchase) {
        held.add(purchase);
        for (final BillingClient client : new ArrayList<>(connected)) {
            post(new Runnable() {
                @Override
                public void run() {
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
                }
            });
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        if (!connected.contains(this)) connected.add(this);
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        // True from the moment startConnection is called, before setup has been answered; Play
        // Billing reports ready only once it is connected.
        return connected.contains(this);
    }

    public void endConnection() {
        // No callback follows, and this stub never calls onBillingServiceDisconnected.
        connected.remove(this);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // The type is ignored: every held purchase is returned, whatever type is asked for.
        return new Purchase.PurchasesResult(new ArrayList<>(held));
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = new ArrayList<>();
                try {
                    for (String sku : params.skus) {
                        details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type).toString()));
                    }
                } catch (JSONException e) {
                    detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR), null);
                    return;
                }
                detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                // The activity and params are unused, and no purchase screen is shown.
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = heldByToken(params.purchaseToken);
                if (purchase != null) held.remove(purchase);
                consumeListener.onConsumeResponse(resultFor(purchase), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = heldByToken(params.purchaseToken);
                if (purchase != null) purchase.acknowledged = true;
                ackListener.onAcknowledgePurchaseResponse(resultFor(purchase));
            }
        });
    }

    private static Purchase heldByToken(String token) {
        for (Purchase purchase : held) {
            if (purchase.getPurchaseToken().equals(token)) return purchase;
        }
        return null;
    }

    private static BillingResult resultFor(Purchase purchase) {
        return new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
