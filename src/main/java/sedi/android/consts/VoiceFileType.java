/*
 * Kinds of voice file: order, destination and time details, comments, tariff, and audio messages.
 */
package sedi.android.consts;

public enum VoiceFileType
{
    OrderAddress,
    DestinationAddress,
    OrderTime,
    Comments,
    Tariff,
    AudioMessage
}
