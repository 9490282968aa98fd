/*
 * Declares an empty class with no members, state or behaviour.
 */
package sedi.android.data

class PaymentCard
