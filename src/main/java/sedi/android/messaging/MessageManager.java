/*
 * Declares an empty messaging manager class with no members.
 */
package sedi.android.messaging;

public class MessageManager
{
    
}
