/*
 * Drives an in-app billing processor for one product, listed as "remove_ad", and records ownership
 * as mBooleanNoAds in the app's shared preferences file. Call initBillingProcessor first; the
 * library then calls onBillingInitialized, which sets itemId, and only after that does
 * purchaseProduct have a product to buy. releaseBillingProcessor ends the session.
 */
package com.obsatia.batterycycle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

public class BillingModule implements BillingProcessor.IBillingHandler {
    public static final String PREFS_NAME = "com.obsatia.batterycycle";
    private String itemId;

    private BillingProcessor mBillingProcessor;

    /**
     * Must be an Activity when purchaseProduct runs, because it is cast for the purchase flow.
     */
    private Context context = null;

    public BillingModule(Context c) {
        context = c;
    }

    public void initBillingProcessor() {
        mBillingProcessor = new BillingProcessor(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY", this);
    }

    public void purchaseProduct() {

        // If the product is already owned, this returns without opening the purchase screen.
        if (mBillingProcessor.isPurchased(itemId)) {
            return;
        } else {
            mBillingProcessor.purchase((Activity) context, itemId);
        }
    }

    public void releaseBillingProcessor() {
        // The null check covers a module whose initBillingProcessor never ran.
        if (mBillingProcessor != null)
            mBillingProcessor.release();
    }

    public BillingProcessor getBillingProcessor() {
        return mBillingProcessor;
    }

    @Override
    public void onProductPurchased(@NonNull String s, @Nullable TransactionDetails transactionDetails) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int i, @Nullable Throwable throwable) {

    }

    @Override
    public void onBillingInitialized() {
        // A null listing returns before itemId is set, so later purchases have no product id.
        SkuDetails sku = mBillingProcessor.getPurchaseListingDetails("remove_ad");
        if (sku == null) {
            return;
        } else {
            itemId = sku.productId;
            mBillingProcessor.loadOwnedPurchasesFromGoogle();
        }

        if (mBillingProcessor.isPurchased(sku.productId)) {


            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean("mBooleanNoAds", true);
            // commit writes synchronously, so the flag is on disk when this method returns.
            editor.commit();
        }
    }
}
