/*
 * Deductions from the driver: a share of the order cost plus a fixed amount.
 */
package sedi.android.net.transfer_object;

//Удержания с водителя.
public class WithholdingDataForDriver {
	public double ChargePart; //процент от стоимости заказа
	public double ChargeLumpsum; //фиксированная сумма

	public WithholdingDataForDriver() {
	}

	public WithholdingDataForDriver(double chargePart, double chargeLumpsum) {
		ChargePart = chargePart;
		ChargeLumpsum = chargeLumpsum;
	}

	public double getFullWithholdingForCost(double cost) {
		// Example: cost 500, ChargePart 0.1 and ChargeLumpsum 20 give 500*0.1+20 = 70; ChargePart
		// is used directly as a factor and is not divided by 100.
		return cost * this.ChargePart + this.ChargeLumpsum;
	}
}
