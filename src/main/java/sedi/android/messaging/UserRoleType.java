/*
 * Lists three user role kinds; no behavior beyond the constants.
 */
package sedi.android.messaging;

public enum UserRoleType
{
    AdminPMS,
    LocalDispatcher,
    GroupManager;
}
