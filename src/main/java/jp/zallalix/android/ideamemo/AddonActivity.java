/*
 * Shows the "removeads" add-on and records it once it is owned. onCreate wires the views and then
 * builds an IAPHelper, which connects to billing on its own. When setup succeeds, the helper calls
 * onBillingSetupFinished here, which asks for owned purchases. Because a product list is passed
 * in, the helper then also looks up product details, which fill the status text and enable the buy
 * button. Both owned purchases and a finished purchase flow go through updatePurchase, which sets
 * the preference and locks the button.
 */
package jp.zallalix.android.ideamemo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.zallalix.android.ideamemo.iap.IAPHelper;

/**
 * Offers the "removeads" add-on. The buy button stays disabled until the product's details
 * arrive. MainActivity reads PrefAccessAddon when this screen returns.
 */
public class AddonActivity extends AppCompatActivity implements IAPHelper.IAPHelperListener {

    private static final String PRODUCT_REMOVEADS = "removeads";

    IAPHelper iapHelper;
    ProductDetails productDetails;

    TextView textStatus;
    Button buttonBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addon);

        textStatus = findViewById(R.id.textAddonStatus);
        buttonBuy = findViewById(R.id.buttonBuy);
        buttonBuy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                iapHelper.launchPurchaseFlow(productDetails);
            }
        });

        // Built last: the click listener above reads this field and productDetails only when
        // clicked, by which point both are set.
        iapHelper = new IAPHelper(this, this, Collections.singletonList(PRODUCT_REMOVEADS));
    }

    @Override
    public void onBillingSetupFinished() {

        // The answer arrives in onPurchasehistoryResponse.
        iapHelper.getPurchasedItems();
    }

    @Override
    public void onRecentryHistoryResponse(List purchaseHistoryRecordsList) {

    }

    @Override
    public void onProductListResponse(HashMap<String, ProductDetails> productDetailsHashMap) {

        // The map is keyed by product id, so a product the store did not return gives null and the
        // screen stays as it is.
        productDetails = productDetailsHashMap.get(PRODUCT_REMOVEADS);
        if (productDetails == null)
            return;

        // Only one-time offer details are read, matching the INAPP type the helper queries.
        textStatus.setText(getString(R.string.addon_product, productDetails.getName(),
                productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()));
        buttonBuy.setEnabled(true);
    }

    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchasesList) {

        // Purchases not yet acknowledged are left to MainActivity, which acknowledges them.
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged())
                updatePurchase(purchase);
        }
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {

        updatePurchase(purchase);
    }

    private void updatePurchase(Purchase purchase) {

        // Pending purchases and purchases of other products change nothing.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || !purchase.getProducts().contains(PRODUCT_REMOVEADS))
            return;

        PrefAccessAddon.flugonRemoveAdsPref(this);

        textStatus.setText(R.string.addon_purchased);
        // Disabled so an owned add-on cannot be bought again.
        buttonBuy.setEnabled(false);
    }
}
