/*
 * Stand-in for the Play Billing Library 1.x (com.android.billingclient.api), which no registry reachable here
 * serves in the shapes the code calls: a purchase, known by the SKU that was bought.
 */
package com.android.billingclient.api

class Purchase(val sku: String)
