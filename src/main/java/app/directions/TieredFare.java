/*
 * Distance-banded rate table parsed from "length:rate" pairs. fareFor walks the bands in order,
 * subtracting each band's length from the mileage until a band covers it.
 */
package app.directions;

import java.util.LinkedList;

/**
 * Ступенчатая тарифная сетка
 */
public class TieredFare {

    private final Utils util = Utils.getInstance();

    private LinkedList<FareBand> bands = new LinkedList<FareBand>();

    public class FareBand {
        private final double span;
        private final double rate;

        public FareBand(double span, double rate) {
            this.span = span;
            this.rate = rate;
        }
    }

    /**
     * @param spec - отрезки вида "длина:тариф" через запятую
     */
    public TieredFare(final String spec) {
        // Every comma-separated entry needs a colon; "5:10,10:8" gives a 5-unit band at rate 10,
        // then a 10-unit band at rate 8.
        String[] specs = spec.split(",");

        for (String band : specs) {
            String[] segment = band.split(":");

            double length = Utils.parseDoubleOrNull(segment[0]);
            double rate = Utils.parseDoubleOrNull(segment[1]);

            this.bands.add(new FareBand(length, rate));
        }
    }

    /**
     * Returns the rate of the first band where the running length reaches the mileage, boundary
     * included. With "5:10,10:8": 5 gives 10, 7 gives 8 (7-5=2, then 2-10=-8), and anything above
     * 15 gives 0.0.
     */
    public double fareFor(double mileage) {
        for (FareBand band : bands) {
            mileage -= band.span;

            if (mileage <= 0) {

                return band.rate;
            }
        }

        return 0.0;
    }

}
