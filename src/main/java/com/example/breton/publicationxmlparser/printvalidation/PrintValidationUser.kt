package com.example.breton.publicationxmlparser.printvalidation

import java.util.Date

/**
 * Value holder for a validated subscriber's username and subscription start and end dates.
 */
data class PrintValidationUser(val username: String, val subscriptionStart: Date, val subscriptionEnd: Date)
