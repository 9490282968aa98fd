/*
 * Driver status enum in which each constant carries a priory number unrelated to its declaration
 * order. Ordering helpers compare that number, not the ordinal.
 */
package sedi.android.consts;

public enum ClientStatus
{
	Unknown(0),
	Free(1),
	Busy(11),
	InWay(2),
	Work(5),
	Break(10),
	Alarm(7),
	Offline(12),
	WaitNextOrder(6),
	WithNextOrder(13),
	Forbidden(14),
	NotWork(15),
	WorkAllowed(16),
	RoleNotAllowed(17),
	NearCustomer(3),
	CancelAlarm(8),
	CompleteOrder(18),
	DoneNoClient(9),
	DriverWaitCustomer(4);
	
	private int priory;

    ClientStatus(int priory)
    {
        this.priory = priory;
    }

    public int getPriory()
	{
		return priory;
	}

    /**
     * For example, before(InWay, NearCustomer) is true because 2 < 3, even though NearCustomer is
     * declared later.
     */
    public static boolean before(ClientStatus x, ClientStatus y)
    {
        return x.getPriory() < y.getPriory();
    }

    /**
     * Only Work, WaitNextOrder and WithNextOrder count as working now.
     */
    public static boolean workNow(ClientStatus status)
    {
        return status.equals(ClientStatus.Work) || status.equals(ClientStatus.WaitNextOrder) || status.equals(ClientStatus.WithNextOrder);
    }
}
