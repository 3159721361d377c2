/*
 * Runs one Play Billing client for a fixed set of one-time products and reports every result
 * through one listener. The constructor builds the client and starts the connection. A successful
 * setup tells the listener, then looks up the product details if ids were given. The listener only
 * gets onPurchaseCompleted for a purchased item once it is acknowledged: an unacknowledged one is
 * acknowledged first, and it is reported only if that succeeds. getPurchasedItems and
 * launchPurchaseFlow assume the connection is already set up, so callers start them from
 * onBillingSetupFinished or later.
 */
package jp.zallalix.android.ideamemo.iap;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps the Play Billing client for one-time (INAPP) products. The connection is started in the
 * constructor; the listener hears back on the main thread, where the billing library answers.
 */
public class IAPHelper {

    /**
     * Callbacks the owner must implement; every one of them is called from billing callbacks.
     */
    public interface IAPHelperListener {
        void onBillingSetupFinished();
        void onRecentryHistoryResponse(List purchaseHistoryRecordsList);
        void onProductListResponse(HashMap<String, ProductDetails> productDetailsHashMap);
        void onPurchasehistoryResponse(List<Purchase> purchasesList);
        void onPurchaseCompleted(Purchase purchase);
    }

    private final Activity activity;
    private final IAPHelperListener listener;
    /**
     * Kept only for the lookup run after setup; null skips that lookup.
     */
    private final List<String> productIds;
    private final BillingClient billingClient;

    // Results from the purchase screen
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            // A cancelled or failed purchase, or one with no list, reports nothing.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
                return;

            for (Purchase purchase : purchases) {
                // Pending purchases are passed over here, so a pending payment is never reported
                // as completed.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Not yet acknowledged goes through acknowledgePurchase, which reports only
                    // when the acknowledgement succeeds; already acknowledged is reported at once.
                    if (!purchase.isAcknowledged())
                        acknowledgePurchase(purchase);
                    else
                        listener.onPurchaseCompleted(purchase);
                }
            }
        }
    };

    /**
     * productIds may be null when no product needs looking up.
     */
    public IAPHelper(Activity activity, IAPHelperListener listener, List<String> productIds) {

        this.activity = activity;
        this.listener = listener;
        this.productIds = productIds;

        // Pending purchases must be enabled for one-time products, or the builder will not let the
        // client handle purchases that are still awaiting payment.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // Asynchronous: nothing else in this class may use the client until this callback reports
        // OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // On any other result the listener hears nothing, and no products are looked up.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The listener is told before the product lookup starts.
                    IAPHelper.this.listener.onBillingSetupFinished();

                    if (IAPHelper.this.productIds != null)
                        queryProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    // Looks up the products
    private void queryProducts() {

        // Each id becomes one INAPP product entry in a single request.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {

            // Keyed by product id, so ids the store does not know are simply missing from the map
            // the listener gets.
            HashMap<String, ProductDetails> productDetailsHashMap = new HashMap<>();
            for (ProductDetails productDetails : productDetailsList)
                productDetailsHashMap.put(productDetails.getProductId(), productDetails);

            listener.onProductListResponse(productDetailsHashMap);
        });
    }

    // Reads the purchases owned
    public void getPurchasedItems() {

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // All owned INAPP purchases are passed on unfiltered, including pending and unacknowledged
        // ones, so the listener must check their state itself.
        billingClient.queryPurchasesAsync(params,
                (billingResult, purchasesList) -> listener.onPurchasehistoryResponse(purchasesList));
    }

    // Acknowledges a purchase
    public void acknowledgePurchase(Purchase purchase) {

        // Acknowledgement is done with the purchase token alone.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                listener.onPurchaseCompleted(purchase);
        });
    }

    // Opens the purchase screen
    public void launchPurchaseFlow(ProductDetails productDetails) {

        // Buys exactly one product. The result does not come back from this method but through
        // purchasesUpdatedListener.
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()))
                .build();

        billingClient.launchBillingFlow(activity, params);
    }
}
