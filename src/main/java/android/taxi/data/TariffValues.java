/*
 * A mutable set of fare amounts in cents, with the calculator and zone map they belong to.
 * RouteModifiers edit it in place, in turn.
 */
package android.taxi.data;

import android.taxi.util.ParamMap;
import android.taxi.util.TaxiPolygon;

public class TariffValues {
	public int kmCost;
	public int startCost;
	public int hourlyRate;
	public int totalCost;
	public RouteCalculator tariff;
	public ParamMap<TaxiPolygon> zones;

	/**
	 * The owner argument is stored in the field named tariff.
	 */
	public TariffValues(int kmCost, int startCost, int hourlyRate, int totalCost, RouteCalculator owner, ParamMap<TaxiPolygon> zones) {
		this.kmCost = kmCost;
		this.startCost = startCost;
		this.hourlyRate = hourlyRate;
		this.totalCost = totalCost;
		this.tariff = owner;
		this.zones = zones;
	}

	@Override
	public String toString() {
		// Amounts are shown in currency units with one decimal: a totalCost of 25050 prints as
		// 250.5.
		return String.format("TariffValues(%.1f, %.1f, %.1f, %.1f)", kmCost / 100f, startCost / 100f, hourlyRate / 100f, totalCost / 100f);
	}
}
