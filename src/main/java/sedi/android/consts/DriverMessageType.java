/*
 * Six kinds of driver message, from chat and announcements to top-most items and audio chat.
 */
package sedi.android.consts;

public enum DriverMessageType
{
    Chat,
    Announcement,
    MajorAnnouncement,
    LinkTopMost,
    MessageTopMost,
    AudioChat
}
