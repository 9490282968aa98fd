/*
 * Data class holding five mutable strings, with generated equality, copy and toString.
 */
package sedi.android.net.transfer_object

data class LoyaltyInfo(var head: String, var urlq: String, var urlb: String, var code: String, var body: String)
