/*
 * Enum giving each role approval status an integer code, from 1 to 4.
 */
package sedi.android.net.transfer_object

enum class UserRoleStatus(val status: Int) {
    New(1),
    WaitingApproval(2),
    RoleApproved(3),
    RoleNotApproved(4);


}
