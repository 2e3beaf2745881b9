/*
 * Holds one announcement text, given to the constructor and read through the public field.
 */
package abk.keyboard;

class KeyboardAnnouncementMessage
{
    public String message;

    public KeyboardAnnouncementMessage(String new_message)
    {
        message = new_message;
    }
}
