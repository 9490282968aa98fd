/*
 * Bit flags for refused authentication. Each value is a separate power of two, so several reasons
 * fit in one int.
 */
package sedi.android.consts;

public class AuthenticationForbiddenReason
{
	public final static int NameIsEmpty = 1;
	public final static int NickIsEmpty = 2;
	public final static int PhoneIsEmpty = 4;
	public final static int CarPropertiesNotSpecified = 8;
	public final static int DeniedByAdmin = 16;
	public final static int RoleFailure = 32;

	/**
	 * True only when every bit of flag is set; flags 5 (1|4) gives true for PhoneIsEmpty 4 and
	 * false for NickIsEmpty 2.
	 */
	public final static boolean CheckFlag(int flags, int flag)
	{
		return (flags & flag) == flag;
	}
}
