/*
 * Pairs a menu label with the Runnable executed when that entry is chosen.
 */
package sedi.android.utils;

public class MenuCommandItem {
	private String m_commandName;
	private Runnable m_command;

	public MenuCommandItem(String commandName, Runnable command) {
		m_commandName = commandName;
		m_command = command;
	}

	public String GetCommandName() {
		return m_commandName;
	}

	/**
	 * A null command makes this throw, so check isRunnable first.
	 */
	public void Run() {
		m_command.run();
	}
	
	public boolean isRunnable() {
		return m_command != null;
	}
}
