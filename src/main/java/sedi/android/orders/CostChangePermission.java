/*
 * Three cost change permission values, with no behaviour attached here.
 */
package sedi.android.orders;

public enum CostChangePermission
{
    Allow,
    Deny,
    AllowToIncrease
}
