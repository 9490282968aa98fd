/*
 * Taximeter modes. AutoTurnOn passes both checks, ManualTurnOn only the cost check, the
 * route-changed mode only the autostart check, and Denied neither.
 */
package sedi.android.net.transfer_object;

public enum TaximeterMode {
	AutoTurnOn,
	Denied,
	ManualTurnOn,
	AutoTurnOnAndUseWhenRouteChanged;

	public boolean isAutostartTaximeter() {
		return (this == AutoTurnOn || this == AutoTurnOnAndUseWhenRouteChanged);
	}

	public boolean isUseTaximeterCost() {
		return (this == AutoTurnOn || this == ManualTurnOn);
	}

}
