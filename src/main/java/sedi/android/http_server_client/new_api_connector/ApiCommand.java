package sedi.android.http_server_client.new_api_connector;

/**
 * Operations of the API server. NewApiConnector sends the constant's name as the "q" query
 * parameter of its webapi URL, so the names must stay exactly as the server spells them.
 */
public enum ApiCommand
{
    get_orders,
    add_photo_to_photocontrol,
    bill,
    get_paycontacts,
    get_bills,
    get_payments,
    get_paymentsystems,
    get_hashbystring,
    get_invitation_text
}
