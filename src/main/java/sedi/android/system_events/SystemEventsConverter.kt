/*
 * Builds semicolon-separated event strings, each starting with the event name and then its fields
 * in a fixed order.
 */
package sedi.android.system_events

import sedi.android.http_server_client.tansfer_objects.NameId

fun getTaximeterInfoEvent(driverID: Int, taximeterState: Int, time: Double, freeRawMemory: Long,
                          freeInternalMemory: Long, taxometerInfo: String, powerSaveModeEnabled: String,
                          whiteListEnabled: String) : String {
    // Values are concatenated as they are, with no escaping of semicolons inside the string
    // arguments.
    return ("EventSendTaximeterInfo" + ";" + driverID +
            ";" + taximeterState + ";" + time + ";" + freeRawMemory + ";" + freeInternalMemory + ";" +
            taxometerInfo + ";" + powerSaveModeEnabled + ";" + whiteListEnabled)
}

fun getDriverHasOtherTaxiApplicationsEvent(driverId: Int, driverName: String, apps: Array<NameId>): String {
    // Each app becomes name-id, and apps are joined with a comma and space, so two apps give "A-1,
    // B-2"; an empty array gives 0.
    return ("EventDriverHasOtherTaxiApplications" + ";" + driverId + ";" + driverName + ";" +
            if (apps.isNotEmpty()) apps.joinToString(transform = { "${it.getName()}-${it.getID()}" }) else "0")
}
