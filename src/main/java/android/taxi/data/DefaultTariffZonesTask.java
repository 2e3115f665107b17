/*
 * Adds nothing to GetTariffZonesTask and behaves exactly like it.
 */
package android.taxi.data;

public class DefaultTariffZonesTask extends GetTariffZonesTask {
}
