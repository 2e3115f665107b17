/*
 * Builds lists of raw audio resources and plays them through the sound service. buildAmountSounds
 * turns an amount into a spoken sequence: an intro clip, then words for the thousands, hundreds,
 * tens and units, a currency word whose form depends on the last digits, and optionally a clip for
 * a count of changes. Each play method hands its list to playSounds, which opens a service
 * connection, asks the service to play and then closes the connection. Amount, go-on-order and
 * arrival sounds pass breakPrevious as true; message, reverse and place sounds pass false.
 */
package android.taxi;

import android.app.Activity;
import android.content.Context;
import android.taxi.services.SoundServiceConnection;
import android.taxi.services.SoundServiceKx;
import android.taxi.services.SoundServiceListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.elite.client.R;

public class TaxometerSounds {

    /**
     * Indexed by countChange - 1, so it covers counts 1 to 10 only.
     */
    private final static int[] countWordIds = {
            R.raw.taxometer_s_1_zaezdom,
            R.raw.taxometer_s_2_zaezdami,
            R.raw.taxometer_s_3_zaezdami,
            R.raw.taxometer_s_4_zaezdami,
            R.raw.taxometer_s_5_zaezdami,
            R.raw.taxometer_s_6_zaezdami,
            R.raw.taxometer_s_7_zaezdami,
            R.raw.taxometer_s_8_zaezdami,
            R.raw.taxometer_s_9_zaezdami,
            R.raw.taxometer_s_10_zaezdami,
    };

    /**
     * Worked examples: 1234 gives intro, n1f, thousand, n200, n30, n4, rubla. 15 gives the empty
     * intro, n15, rubls. 21 gives intro, n20, n1, rubl.
     */
    public static ArrayList<Integer> buildAmountSounds(int amount, int countChange)
    {
        ArrayList<Integer> arr = new ArrayList<>();

        // Amounts up to 20 get the intro from getIntroEmptyResId, and larger ones get
        // getIntroResId.
        int introResId = amount <= 20 ?
                AppConfig.getIntroEmptyResId() :
                AppConfig.getIntroResId();
        arr.add(introResId);

        int s1, s10, s100, s1000, rubl;
        // Each digit is taken modulo 10, so only four digits are spoken. For 12345 the thousands
        // digit is 2 and the leading 1 is dropped.
        int thousands = amount/1000 % 10;
        int hundreds = amount/100 % 10;
        int tens = amount/10 % 10;
        int units = amount % 10;

        if (thousands != 0) {

            // Thousands of 1 and 2 use the n1f and n2f clips, while 3 to 9 reuse the plain unit
            // clips.
            switch (thousands) {
                case 1: s1000 = R.raw.n1f; arr.add(s1000); break;
                case 2: s1000 = R.raw.n2f; arr.add(s1000); break;
                case 3: s1000 = R.raw.n3; arr.add(s1000); break;
                case 4: s1000 = R.raw.n4; arr.add(s1000); break;
                case 5: s1000 = R.raw.n5; arr.add(s1000); break;
                case 6: s1000 = R.raw.n6; arr.add(s1000); break;
                case 7: s1000 = R.raw.n7; arr.add(s1000); break;
                case 8: s1000 = R.raw.n8; arr.add(s1000); break;
                case 9: s1000 = R.raw.n9; arr.add(s1000); break;
            }

            // The thousand word has three forms: thousand for 1, thousands_i for 2 to 4, and
            // thousands for 5 to 9.
            switch (thousands) {
                case 1: s1000 = R.raw.thousand; arr.add(s1000); break;
                case 2:
                case 3:
                case 4: s1000 = R.raw.thousands_i; arr.add(s1000); break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: s1000 = R.raw.thousands; arr.add(s1000); break;
            }
        }

        if (hundreds != 0) {
            switch (hundreds) {
                case 1: s100 = R.raw.n100; arr.add(s100); break;
                case 2: s100 = R.raw.n200; arr.add(s100); break;
                case 3: s100 = R.raw.n300; arr.add(s100); break;
                case 4: s100 = R.raw.n400; arr.add(s100); break;
                case 5: s100 = R.raw.n500; arr.add(s100); break;
                case 6: s100 = R.raw.n600; arr.add(s100); break;
                case 7: s100 = R.raw.n700; arr.add(s100); break;
                case 8: s100 = R.raw.n800; arr.add(s100); break;
                case 9: s100 = R.raw.n900; arr.add(s100); break;
            }
        }

        // The labeled break lets the default branches leave the block without reaching
        // arr.add(s10). Java's definite-assignment rule requires this, because s10 is unassigned
        // on those paths.
        tensBlock:
        if (tens != 0) {
            switch (tens) {
                // A tens digit of 1 combines with the units into one clip for 10 to 19. This is
                // why the units block below skips tens == 1.
                case 1:
                    switch (units) {
                        case 0: s10 = R.raw.n10; break;
                        case 1: s10 = R.raw.n11; break;
                        case 2: s10 = R.raw.n12; break;
                        case 3: s10 = R.raw.n13; break;
                        case 4: s10 = R.raw.n14; break;
                        case 5: s10 = R.raw.n15; break;
                        case 6: s10 = R.raw.n16; break;
                        case 7: s10 = R.raw.n17; break;
                        case 8: s10 = R.raw.n18; break;
                        case 9: s10 = R.raw.n19; break;
                        default: break tensBlock;
                    } break;
                case 2: s10 = R.raw.n20; break;
                case 3: s10 = R.raw.n30; break;
                case 4: s10 = R.raw.n40; break;
                case 5: s10 = R.raw.n50; break;
                case 6: s10 = R.raw.n60; break;
                case 7: s10 = R.raw.n70; break;
                case 8: s10 = R.raw.n80; break;
                case 9: s10 = R.raw.n90; break;
                default: break tensBlock;
            }
            arr.add(s10);
        }

        if (!(tens == 1) && units != 0) {
            switch (units) {
                case 1: s1 = R.raw.n1; arr.add(s1); break;
                case 2: s1 = R.raw.n2; arr.add(s1); break;
                case 3: s1 = R.raw.n3; arr.add(s1); break;
                case 4: s1 = R.raw.n4; arr.add(s1); break;
                case 5: s1 = R.raw.n5; arr.add(s1); break;
                case 6: s1 = R.raw.n6; arr.add(s1); break;
                case 7: s1 = R.raw.n7; arr.add(s1); break;
                case 8: s1 = R.raw.n8; arr.add(s1); break;
                case 9: s1 = R.raw.n9; arr.add(s1); break;
            }
        }

        // Currency word form: rubls for a final 0, for 5 to 9, and for 10 to 19 (so 12 gets
        // rubls), rubl for a final 1, and rubla for 2 to 4. A round amount such as 3000 ends in 0
        // and gets rubls.
        if (tens == 1 || units == 0) {
            rubl = R.raw.rubls; arr.add(rubl);
        } else {
            switch (units) {
                case 1: rubl = R.raw.rubl; arr.add(rubl); break;
                case 2:
                case 3:
                case 4: rubl = R.raw.rubla; arr.add(rubl); break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: rubl = R.raw.rubls; arr.add(rubl); break;
            }
        }
        // A countChange outside 1 to 10, including 0, adds no count clip.
        if (countChange >= 1 && countChange <= countWordIds.length) {
            arr.add(countWordIds[countChange - 1]);
        }
        return arr;
    }


    public static void playMessageSound(Activity activity) {
        List<Integer> listToPlay = Arrays.asList(R.raw.message);
        playSounds(activity, listToPlay, false);
    }

    public static void playAmount(Activity activity, int amount, int countChange) {
        // Zero plays nothing, not even the intro.
        if (amount == 0) return;
        List<Integer> listToPlay = buildAmountSounds(amount, countChange);
        playSounds(activity, listToPlay, true);
    }

    public static void playTextSound(Activity activity, String text) {
    }

    /**
     * Each call opens its own service connection and closes it as soon as playback has been
     * requested. breakPrevious is passed through to the service unchanged.
     */
    public static void playSounds(final Context context, final List<Integer> sounds, final boolean breakPrevious) {
        final SoundServiceConnection connection = new SoundServiceConnection(context);

        connection.sendCommand(new SoundServiceListener() {
            @Override
            public void onSoundReady(SoundServiceKx soundService) {
                soundService.playSounds(sounds, breakPrevious);
                // The close happens inside the callback, so the connection stays open until the
                // service is ready and has been given the list.
                connection.close(context);
            }
        });
    }

    public static void playReverseSound(Activity activity) {
        List<Integer> listToPlay = Arrays.asList(R.raw.reverse);
        playSounds(activity, listToPlay, false);
    }

    public static void playPlaceSound(Activity activity) {
        List<Integer> listToPlay = Arrays.asList(AppConfig.getFreeSoundResId());
        playSounds(activity, listToPlay, false);
    }

    public static void playGoOnOrderSound(Activity activity) {
        List<Integer> listToPlay = Arrays.asList(R.raw.go_on_order);
        playSounds(activity, listToPlay, true);
    }

    public static void playChooseTariffSound(Activity activity) {}

    public static void playArrivalSound(Activity activity) {
        List<Integer> listToPlay = Arrays.asList(R.raw.taxometer_zaezd);
        playSounds(activity, listToPlay, true);
    }
}
