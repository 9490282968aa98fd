/*
 * Keeps one lazily created, process-wide list of log lines and notifies registered listeners after
 * every add or clear, so they can re-read the joined text.
 */
package sedi.android.utils;

import java.util.Vector;

public class InformationLogger {
    private static InformationLogger instance;
    /**
     * Add and remove are synchronized and skip duplicates or absent entries, so each listener is
     * held at most once.
     */
    Vector<IInformationLoggerListner> listners = new Vector<IInformationLoggerListner>();
    private Vector<String> messages = new Vector<String>();

    private InformationLogger() {
    }

    public void cleanLogs() {
        messages.clear();
        updateListners();
    }

    public void addLogMessage(String message) {
        messages.add(message);
        updateListners();
    }


    /**
     * Each message is followed by a newline, so messages a and b give 'a\nb\n' and an empty log
     * gives an empty string.
     */
    public String getFullLogMessagesText() {
        String messagesText = "";
        for (String string : messages) {
            messagesText += string + "\n";
        }

        return messagesText;
    }

    public static synchronized InformationLogger getInstance() {
        if (instance == null) {
            instance = new InformationLogger();
        }
        return instance;
    }

    public synchronized void addListner(IInformationLoggerListner listner) {
        if (!listners.contains(listner)) {
            listners.add(listner);
        }
    }

    public synchronized void removeListner(IInformationLoggerListner listner) {
        if (listners.contains(listner)) {
            listners.remove(listner);
        }
    }

    private void updateListners() {
        // Iterating over an array copy lets a listener add or remove listeners during its callback
        // without disturbing this loop.
        for (IInformationLoggerListner listner: listners.toArray(new IInformationLoggerListner[0])) {
            listner.updateMessageLog();
        }
    }
}
