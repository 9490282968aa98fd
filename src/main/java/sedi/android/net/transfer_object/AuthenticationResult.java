/*
 * Enumerates the outcomes the server can report when looking up a user during authentication.
 */
package sedi.android.net.transfer_object;

public enum AuthenticationResult
{
    UserFoundOnServer,
    UserFoundOnOtherServer,
    UserNotFound,
    InvitationFound,
    GroupWithDirectRegistrationFound
}
