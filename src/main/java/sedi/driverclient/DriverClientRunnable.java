/*
 * A Runnable that holds a client reference and whose run method does nothing.
 */
package sedi.driverclient;

class DriverClientRunnable implements Runnable {
	
	DriverClientRunnable(SeDiDriverClient client) {
		this.client = client;
	}

    @Override
    public void run() {
    }

	private final SeDiDriverClient client;

}
