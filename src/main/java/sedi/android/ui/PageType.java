/*
 * Five page kinds: orders, bourse, contacts, messages and subscription.
 */
package sedi.android.ui;

public enum PageType{
    OrdersPage,
    BoursePage,
    ContactPage,
    MessagesPage,
    SubscriptionPage
}
