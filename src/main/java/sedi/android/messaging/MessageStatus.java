/*
 * Message states; MessageInfo records store only Read distinctly.
 */
package sedi.android.messaging;

public enum MessageStatus
{
    Unknown,
    Received,
    Read;
}
