package android.taxi.util;

/**
 * Number formatting for labels.
 */
public class NumberText {
    private NumberText() {
    }

    /** 5 gives "05"; numbers of two or more digits and negative numbers are left as they are. */
    public static String padTwo(int value) {
        return value >= 0 && value < 10 ? "0" + value : String.valueOf(value);
    }

    /** 7 gives "007", 42 gives "042". */
    public static String padThree(int value) {
        if (value < 0 || value >= 100) return String.valueOf(value);
        return (value < 10 ? "00" : "0") + value;
    }

    /**
     * A sum of money in roubles: rounded to kopecks, without a fractional part when it is whole and
     * without trailing zeros otherwise, e.g. 25.0 gives "25", 12.5 gives "12.5", 12.345 gives
     * "12.35". The separator is always a dot.
     */
    public static String formatNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
        long kopecks = Math.round(value * 100.0D);
        String sign = kopecks < 0 ? "-" : "";
        kopecks = Math.abs(kopecks);
        long whole = kopecks / 100;
        int fraction = (int) (kopecks % 100);
        if (fraction == 0) return sign + whole;
        if (fraction % 10 == 0) return sign + whole + "." + (fraction / 10);
        return sign + whole + "." + padTwo(fraction);
    }
}
