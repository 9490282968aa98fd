/*
 * Pairs a client status with an order id in two public fields.
 */
package sedi.android.net.transfer_object;

import sedi.android.consts.ClientStatus;

public class ClientStatusResult {
    public ClientStatus ClientStatus;
    public int OrderId;
}
