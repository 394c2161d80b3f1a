/*
 * Stand-in for the subscription SDK (com.apphud.sdk.Apphud), which no registry serves in a
 * version with productsFetchCallback and SkuDetails purchases; billing is not rebuilt here.
 * It hands on the store's products from the catalogue stubs/data/products.json, and every
 * purchase answers unpaid. Only a test's own call may make a subscription active.
 */
package com.apphud.sdk

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.json.JSONArray

class ApphudError(val message: String)

class ApphudPurchaseResult(val purchase: Purchase?, val error: ApphudError?)

object Apphud {
    private var activeSubscription = false

    fun hasActiveSubscription() = activeSubscription

    /** For tests only: no start, setting or date calls this. */
    fun setActiveSubscriptionForTest(active: Boolean) {
        activeSubscription = active
    }

    fun productsFetchCallback(callback: (List<SkuDetails>) -> Unit) {
        val catalogue = JSONArray(javaClass.getResource("/stubs/products.json")!!.readText())
        callback((0 until catalogue.length()).map { SkuDetails(catalogue.getJSONObject(it).toString()) })
    }

    fun purchase(activity: Activity, details: SkuDetails, callback: (ApphudPurchaseResult) -> Unit) {
        // This always answers with no purchase and an error, where the real SDK opens the store's
        // billing flow.
        callback(ApphudPurchaseResult(null, ApphudError("Purchase of ${details.sku} failed: billing unavailable")))
    }
}
