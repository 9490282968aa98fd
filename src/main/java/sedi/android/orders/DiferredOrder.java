/*
 * Mutable pairing of an order id with a client status, using plain getters and setters. The fields
 * are package-private, so code in this package can also read and write them directly.
 */
package sedi.android.orders;

import sedi.android.consts.ClientStatus;

public class DiferredOrder
{
    int orderId;
    ClientStatus clientStatus;

    public DiferredOrder(int orderId, ClientStatus clientStatus)
    {
        this.orderId = orderId;
        this.clientStatus = clientStatus;
    }

    public int getOrderId()
    {
        return orderId;
    }

    public void setOrderId(int orderId)
    {
        this.orderId = orderId;
    }

    public ClientStatus getClientStatus()
    {
        return clientStatus;
    }

    public void setClientStatus(ClientStatus clientStatus)
    {
        this.clientStatus = clientStatus;
    }
}
