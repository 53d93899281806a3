/*
 * Stand-in for the Amazon Mobile Analytics library (aws-android-sdk-mobileanalytics), which no registry
 * reachable here serves: the exception MobileAnalyticsManager.getOrCreateInstance throws when analytics cannot
 * start.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics

class InitializationException(message: String) : Exception(message)
