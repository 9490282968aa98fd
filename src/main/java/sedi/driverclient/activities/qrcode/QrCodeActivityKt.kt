/*
 * Declares the intent extra key that QrCodeActivity reads its data string from.
 */
@file:JvmName("QrCodeActivityKt")

package sedi.driverclient.activities.qrcode

val EXTRA_DATA_STRING = "EXTRA_DATA_STRING"
