/*
 * Builds multi-line log strings that each start with DRIVER_LOG and the current driver's ID from
 * Driver.me(), then add the caller's fields, every field line except the last ending in " --> ".
 * Where an overload takes a nullable message, a null is written as the text Null.
 */
package sedi.android.utils

import sedi.android.objects.Driver

fun wrapLogs(code: Int, exceptionName: String, exceptionMessage: String) =
        "DRIVER_LOG" +
        "\nDriverID: ${Driver.me().driverId} --> " +
        "\nErrorCode: $code --> " +
        "\nExceptionClass: $exceptionName --> " +
        "\nExceptionMessage: $exceptionMessage"

/**
 * exception.message goes straight into the template, so a null message appears as lower-case null,
 * unlike the Null text in the overloads below.
 */
fun wrapLogs(exception: Throwable, stackTrace: String) =
        "DRIVER_LOG" +
        "\nDriverID: ${Driver.me().driverId} --> " +
        "\nStackTrace: $stackTrace --> " +
        "\nExceptionMessage: ${exception.message}"

fun wrapLogs(methodName: String, errorMessage: String?) =
    if (errorMessage != null) {
        "DRIVER_LOG" +
        "\nDriverID: ${Driver.me().driverId} --> " +
        "\nExceptionMethod: $methodName --> " +
        "\nErrorMessage: $errorMessage"
    } else {
        "DRIVER_LOG" +
        "\nDriverID: ${Driver.me().driverId} --> " +
        "\nExceptionMethod: $methodName --> " +
        "\nErrorMessage: Null"
    }

/**
 * With messageLog null the result still has the DriverID line, followed by LogMessage: Null.
 */
fun wrapLogs(messageLog: String?) =
    if (messageLog != null) {
        "DRIVER_LOG" +
        "\nDriverID: ${Driver.me().driverId} --> " +
        "\nLogMessage: $messageLog"
    } else {
        "DRIVER_LOG" +
        "\nDriverID: ${Driver.me().driverId} --> " +
        "\nLogMessage: Null"
    }
