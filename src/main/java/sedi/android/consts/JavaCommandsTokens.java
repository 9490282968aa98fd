/*
 * Lowercase string tokens for command results (ok, fail, authenticationfail) and for entity names
 * (driver, registration, car).
 */
package sedi.android.consts;

public class JavaCommandsTokens
{
	public final static String AuthenticationFail = "authenticationfail";
	public final static String Ok = "ok";
	public final static String Fail = "fail";

	public final static String Driver = "driver";
	public final static String Registration = "registration";
	public final static String Car = "car";

}
