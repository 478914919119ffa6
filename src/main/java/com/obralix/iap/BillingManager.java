/*
 * Wraps the Play Billing client for one-time in-app products and reports outcomes to IapHelper as
 * a response code, a product id and the purchase JSON. The constructor parses configured ids of
 * the form id-type, connects, and then loads product details and replays purchases that are
 * already owned. A purchase is verified against the license key and kept in mUnAckPurchases while
 * unacknowledged. ackPurchase later consumes or acknowledges it, depending on the product's type.
 * Store requests go through executeServiceRequest, which reconnects first when the client is not
 * connected. mPurchasingSkuId links a launched billing flow to the later onPurchasesUpdated or
 * resume call that reports its result.
 */
package com.obralix.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obralix.IapHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Set to null by destroy once a ready connection has been ended.
     */
    private BillingClient mBillingClient;
    /**
     * True only after a setup result of OK and false again after a disconnect.
     * executeServiceRequest uses it to decide whether to reconnect first.
     */
    private boolean mIsServiceConnected = false;
    private String mLicenseKey;
    private Activity mActivity;
    /**
     * Product details by id, filled by the first OK details response. A purchase flow can only be
     * launched for ids present here.
     */
    private Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    /**
     * Holds CONSUMABLE (0) or NON_CONSUMABLE (1) for each product id, parsed from the config
     * strings.
     */
    private Map<String, Integer> mSkuTypes = new HashMap<>();
    /**
     * Purchase token by product id for purchases not yet consumed or acknowledged. ackPurchase
     * removes an entry once the store answers OK. There is one entry per id, so a later purchase
     * of the same id replaces the token.
     */
    private Map<String, String> mUnAckPurchases = new HashMap<>();
    /**
     * Ids of acknowledged purchases found at startup whose type is not CONSUMABLE, including ids
     * with no configured type.
     */
    private List<String> mAckSkuIds = new ArrayList<>();
    private List<String> mSkuIds = new ArrayList<>();
    /**
     * Id of the product whose billing flow was launched. It is cleared once its result has been
     * reported.
     */
    private String mPurchasingSkuId;

    private static final int CONSUMABLE = 0;
    private static final int NON_CONSUMABLE = 1;

    public BillingManager(Activity activity, String licenseKey, List<String> configSkuIds) {
        mActivity = activity;
        mLicenseKey = licenseKey;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Each entry must be exactly id-type. For example, premium-1 gives id premium with type
        // NON_CONSUMABLE. Entries with no dash, or with more than one dash, are skipped. A
        // non-numeric type makes Integer.valueOf throw NumberFormatException out of the
        // constructor.
        for (String configSkuId : configSkuIds) {
            String[] splits = configSkuId.split("-");
            if (splits.length == 2) {
                mSkuIds.add(splits[0]);
                mSkuTypes.put(splits[0], Integer.valueOf(splits[1]));
            }
        }

        // If setup does not return OK, this block never runs, and product details must then be
        // requested through querySkuDetails.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Query details of in-app products
                querySkuDetails();

                // Query unconsumed/un-ack purchases
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // Unacknowledged purchases are verified and reported as new ones. Acknowledged
                // consumables are consumed so they can be bought again. Other acknowledged
                // purchases are remembered as owned.
                if (result.getPurchasesList() != null) {
                    for (Purchase purchase : result.getPurchasesList()) {
                        if (!purchase.isAcknowledged()) {
                            handlePurchase(purchase);
                        } else {
                            Integer skuType = mSkuTypes.get(purchase.getSku());
                            if (skuType != null && skuType == CONSUMABLE) {
                                mUnAckPurchases.put(purchase.getSku(), purchase.getPurchaseToken());
                                // The callback is null, so the only sign of success is the entry's
                                // removal from mUnAckPurchases.
                                ackPurchase(purchase.getSku(), null);
                            } else {
                                mAckSkuIds.add(purchase.getSku());
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated: " + billingResult.getResponseCode());
        // A list is handled item by item only when it holds exactly one purchase. An empty, null
        // or longer list reports the raw code against mPurchasingSkuId, which is null if no flow
        // was launched here.
        if (purchases != null && purchases.size() == 1) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handlePurchase(purchases.get(0));
            } else {
                // A non-OK code is reported with the purchase's own id and empty JSON.
                IapHelper.onPurchaseUpdated(billingResult.getResponseCode(), purchases.get(0).getSku(), "");
            }
        } else {
            IapHelper.onPurchaseUpdated(billingResult.getResponseCode(), mPurchasingSkuId, "");
        }

        // Cleared so that resume, which checks it, does not report this flow a second time.
        mPurchasingSkuId = null;
    }

    /**
     * Runs only while no details are cached, so after one OK response later calls do nothing. A
     * non-OK or null response leaves the cache empty, so a later call tries again. On success
     * IapHelper receives each product's raw JSON in the order the store returned them.
     */
    public void querySkuDetails() {
        if (mBillingClient != null && mSkuDetails.size() <= 0) {
            querySkuDetailsAsync(mSkuIds, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    Log.d(TAG, "SkuDetails response: " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        int count = skuDetailsList.size();
                        String[] jsons = new String[count];
                        for (int i = 0; i < count; i++) {
                            jsons[i] = skuDetailsList.get(i).getOriginalJson();
                            mSkuDetails.put(skuDetailsList.get(i).getSku(), skuDetailsList.get(i));
                        }
                        IapHelper.onSkuDetailsResponse(billingResult.getResponseCode(), jsons);
                    } else {
                        IapHelper.onSkuDetailsResponse(billingResult.getResponseCode(), null);
                    }
                }
            });
        }
    }

    /**
     * Returns the first owned INAPP purchase whose id matches. It returns null when none matches
     * or the client is gone, and the lookup runs synchronously on the calling thread.
     */
    private Purchase getPurchaseBySkuId(String skuId) {
        if (mBillingClient != null) {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getPurchasesList() != null) {
                for (Purchase purchase : result.getPurchasesList()) {
                    if (purchase.getSku().equals(skuId)) {
                        return purchase;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The checks run in order: no client, no connection, no details for the id, then a pending
     * unacknowledged purchase. A pending purchase is reported again instead of starting a new
     * flow. Each failure is reported as ITEM_UNAVAILABLE.
     */
    public void initiatePurchaseFlow(final String skuId) {
        if (mBillingClient == null) {
            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, skuId, "");
            return;
        }

        if (!mIsServiceConnected) {
            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, skuId, "");
        } else if (!mSkuDetails.containsKey(skuId)) {
            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, skuId, "");
        } else if (mUnAckPurchases.containsKey(skuId)) {
            Purchase purchase = getPurchaseBySkuId(skuId);
            if (purchase != null) {
                handlePurchase(purchase);
            } else {
                IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, skuId, "");
            }
        } else {
            // An acknowledged non-consumable is reported with the literal code 9 and its purchase
            // JSON, and no flow is launched. Acknowledged ids of any other type fall through to a
            // new purchase.
            if (mAckSkuIds.contains(skuId)) {
                Integer skuType = mSkuTypes.get(skuId);
                if (skuType != null && skuType == NON_CONSUMABLE) {
                    Purchase purchase = getPurchaseBySkuId(skuId);
                    if (purchase != null) {
                        IapHelper.onPurchaseUpdated(9,
                                skuId,
                                purchaseToJsonString(purchase));
                    } else {
                        IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, skuId, "");
                    }

                    return;
                }
            }

            // The connection flag was already checked above, so this normally posts the launch
            // straight to the UI thread without reconnecting.
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(mSkuDetails.get(skuId))
                                    .build();
                            mBillingClient.launchBillingFlow(mActivity, flowParams);
                            // Recorded after the launch so that onPurchasesUpdated or resume can
                            // attach the result to this id.
                            mPurchasingSkuId = skuId;
                        }
                    });
                }
            });

            if (!mIsServiceConnected) {
                IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, skuId, "");
            }
        }
    }

    /**
     * Used when a flow was launched but no result has cleared mPurchasingSkuId. An unacknowledged
     * purchase for that id is handled as a new purchase; otherwise USER_CANCELED is reported.
     * Either way the id is cleared so the result is reported only once.
     */
    public void resume() {
        if (mPurchasingSkuId != null) {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Purchase purchase = null;
            if (result.getPurchasesList() != null) {
                for (Purchase item : result.getPurchasesList()) {
                    if (item.getSku().equals(mPurchasingSkuId) && !item.isAcknowledged()) {
                        purchase = item;
                        break;
                    }
                }
            }

            if (purchase != null) {
                handlePurchase(purchase);
            } else {
                IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.USER_CANCELED, mPurchasingSkuId, "");
            }

            mPurchasingSkuId = null;
        }
    }

    /**
     * Only a ready client is ended and dropped. A client that is not ready stays set.
     */
    public void destroy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * executeOnSuccess runs only on an OK setup result and is dropped otherwise. A disconnect only
     * clears the flag and does not reconnect; that waits for the next executeServiceRequest.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                Log.d(TAG, "Billing setup finished: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing disconnected");
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * All ids are queried in one request, as INAPP products.
     */
    private void querySkuDetailsAsync(final List<String> skuList, final SkuDetailsResponseListener listener) {
        final Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        };

        executeServiceRequest(queryRequest);
    }

    private void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                mBillingClient.consumeAsync(params, listener);
            }
        };

        executeServiceRequest(queryRequest);
    }

    private void acknowledgePurchase(final String purchaserToken, final AcknowledgePurchaseResponseListener listener) {
        final Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaserToken)
                        .build();
                mBillingClient.acknowledgePurchase(params, listener);
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * When not connected, the request is handed to a new connection attempt and runs only if that
     * succeeds. A failed setup drops it without calling its listener.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Reports whether a consume finished with OK. A consumable with no pending token also counts
     * as finished.
     */
    public interface IAckPurchaseCallback {
        void onAckPurchaseFinished(boolean successful);
    }

    /**
     * Consumables are consumed and other typed products acknowledged, each with the token stored
     * in mUnAckPurchases. Ids with no configured type do nothing and never call the callback.
     */
    public void ackPurchase(final String skuId, final IAckPurchaseCallback callback) {
        Integer skuType = mSkuTypes.get(skuId);
        if (skuType != null) {
            if (skuType == CONSUMABLE) {
                final String purchaseToken = mUnAckPurchases.get(skuId);
                // With no pending token there is nothing to consume, so success is reported at
                // once.
                if (purchaseToken == null) {
                    if (callback != null) {
                        callback.onAckPurchaseFinished(true);
                    }
                    return;
                }

                consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // On failure the token is kept, so a later ackPurchase can try again.
                            mUnAckPurchases.remove(skuId);
                        }
                        if (callback != null) {
                            callback.onAckPurchaseFinished(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                        }
                    }
                });
            } else {
                // For non-consumables the callback is never called, either when there is no token
                // or after the acknowledgement.
                final String purchaseToken = mUnAckPurchases.get(skuId);
                if (purchaseToken == null) {
                    return;
                }

                acknowledgePurchase(purchaseToken, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mUnAckPurchases.remove(skuId);
                        }
                    }
                });
            }
        }
    }

    /**
     * A PURCHASED purchase that fails the signature check is reported as DEVELOPER_ERROR and not
     * stored. A valid one is stored if unacknowledged and reported as OK with its JSON. Any other
     * state, such as pending, is reported as ERROR.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.DEVELOPER_ERROR, purchase.getSku(), "");
                return;
            }

            if (!purchase.isAcknowledged()) {
                // The token stays here until ackPurchase succeeds. While it is present,
                // initiatePurchaseFlow reports this purchase again instead of launching a new
                // flow.
                mUnAckPurchases.put(purchase.getSku(), purchase.getPurchaseToken());
            }

            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.OK, purchase.getSku(), purchaseToJsonString(purchase));
        } else {
            IapHelper.onPurchaseUpdated(BillingClient.BillingResponseCode.ERROR, purchase.getSku(), "");
        }
    }

    /**
     * An IOException from Security.verifyPurchase counts as an invalid signature.
     */
    private boolean verifyValidSignature(String originalJson, String signature) {
        try {
            return Security.verifyPurchase(mLicenseKey, originalJson, signature);
        } catch (IOException e) {
            Log.e(TAG, "Validate signature exception: " + e);
            return false;
        }
    }

    /**
     * Builds the reported JSON from the purchase's own fields plus three more: originalJson (the
     * raw text again, as a string), signature (empty when null) and developerPayload when present.
     * If parsing or adding fails, the raw original JSON is returned instead.
     */
    private String purchaseToJsonString(Purchase purchase) {
        try {
            JSONObject obj = new JSONObject(purchase.getOriginalJson());

            // Add additional information to the purchase JSON
            obj.put("originalJson", purchase.getOriginalJson());
            if (purchase.getSignature() != null)
                obj.put("signature", purchase.getSignature());
            else
                obj.put("signature", "");

            String devPayload = purchase.getDeveloperPayload();
            if (devPayload != null)
                obj.put("developerPayload", devPayload);

            return obj.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return purchase.getOriginalJson();
    }
}
