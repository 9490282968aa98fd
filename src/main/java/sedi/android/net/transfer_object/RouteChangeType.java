/*
 * Kinds of route change, whose toString gives a fixed Russian display label for each.
 */
package sedi.android.net.transfer_object;

public enum RouteChangeType
{
	Deviation,
	Waiting;

	@Override
	public String toString() {
		switch (this) {
			case Deviation:
				return "Отклонение";
			case Waiting:
				return "Ожидание";
		}
		// Reached only by a constant that has no case above, which then gets an empty label.
		return "";
	}
}
