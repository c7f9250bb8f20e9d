/*
 * Parses a schedule entry into a start and end Calendar plus a set of day-of-week numbers, and
 * answers whether a given time falls inside that window. The constructor hands the entry to parse,
 * which fills startTime, endTime, days and the dateRange flag. isActiveAt and updateDate move a
 * recurring schedule's dates onto the queried day before comparing, so they change the shared
 * startTime and endTime. Every separator, pattern and label string is produced at run time by
 * passing a literal through decryptFallback and then decryptPrimary, two keystream routines whose
 * tables are built on first use and kept in fallbackCipher and primaryCipher.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One entry is either a dated window, fixed to calendar dates, or a recurring window that repeats
 * on the listed days of the week.
 */
public class Schedule {
    /**
     * Built during class initialization, so the first use of the class also runs both cipher
     * initializers; the same holds for datePattern below.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(decryptPrimary(decryptFallback("")));
    /**
     * Used by parse to tell a dated entry from a recurring one.
     */
    private static Pattern datePattern = Pattern.compile(decryptPrimary(decryptFallback("")));

    /**
     * Public and mutable: for recurring schedules updateDate rewrites the date part on every
     * check, so readers see the date of the last queried time.
     */
    public Calendar startTime;
    public Calendar endTime;
    /**
     * Day numbers compared against Calendar.DAY_OF_WEEK in isActiveAt; nothing is added for a
     * dated window, so isDayScheduled is false for every day there.
     */
    private List<Integer> days = new ArrayList<Integer>();

    /**
     * Set only when the first field matches datePattern; it decides whether the dates in startTime
     * and endTime are fixed or replaced on each query.
     */
    private boolean dateRange = false;

    public Schedule(String entry) {
        parse(entry);
    }

    /**
     * Malformed input is not recovered from: a missing piece gives ArrayIndexOutOfBoundsException
     * and a non-numeric piece gives NumberFormatException from Integer.parseInt, and the
     * constructor passes both on.
     */
    private void parse(String entry) {
        // parts[0] carries the days or dates and parts[1] the times; both are read without a
        // length check, so an entry with one field fails at the time split.
        String parts[] = entry.split(decryptPrimary(decryptFallback("")));
        // Both calendars start at the current instant, so any field parse does not set keeps
        // today's value; the SECOND and MILLISECOND sets below clear the sub-minute part.
        startTime = Calendar.getInstance(Locale.US);
        endTime = Calendar.getInstance(Locale.US);

        // Set days
        if (parts[0].contains(decryptPrimary(decryptFallback("")))) {
            // A dated window: each side splits into year, month, day and a fourth piece holding
            // that side's time.
            if (datePattern.matcher(parts[0]).matches()) {
                dateRange = true;
                String from[] = parts[0].split(decryptPrimary(decryptFallback("")));
                startTime.set(Calendar.YEAR,Integer.parseInt(from[0]));
                // Calendar months count from zero, so a parsed month of 3 is stored as 2.
                startTime.set(Calendar.MONTH,Integer.parseInt(from[1]) - 1);
                startTime.set(Calendar.DAY_OF_MONTH,Integer.parseInt(from[2]));

                // If the second field is also a date, its fourth piece supplies the end time.
                if (datePattern.matcher(parts[1]).matches()) {
                    String to[] = parts[1].split(decryptPrimary(decryptFallback("")));
                    endTime.set(Calendar.YEAR,Integer.parseInt(to[0]));
                    endTime.set(Calendar.MONTH,Integer.parseInt(to[1]) - 1);
                    endTime.set(Calendar.DAY_OF_MONTH,Integer.parseInt(to[2]));
                    // Rebuilds parts[1] from the two time pieces so the shared time parsing below
                    // handles dated and recurring entries the same way.
                    parts[1] = from[3] + decryptPrimary(decryptFallback("")) + to[3];
                } else {
                    // With only a start date the window ends on that same date; the wrap check at
                    // the end of parse can still move it one day later.
                    endTime.set(Calendar.YEAR,startTime.get(Calendar.YEAR));
                    endTime.set(Calendar.MONTH,startTime.get(Calendar.MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH,startTime.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                // A range of day numbers, filled inclusively: from 2 and to 6 give days 2, 3, 4, 5
                // and 6; if from exceeds to, days stays empty.
                String fromTo[] = parts[0].split(decryptPrimary(decryptFallback("")));
                Integer from = Integer.parseInt(fromTo[0]);
                Integer to = Integer.parseInt(fromTo[1]);
                for (int a = from; a <= to; a++) { days.add(a); }
            }
        } else {
            // Otherwise the field is a list of single day numbers; a repeated number is stored
            // twice, which isDayScheduled ignores since it only uses contains.
            String dayList[] = parts[0].split(decryptPrimary(decryptFallback("")));
            for (int d = 0; d < dayList.length; d++) {
                days.add(Integer.parseInt(dayList[d]));
            }
        }

        // times[0] and times[1] each split further into hour and minute.
        String times[] = parts[1].split(decryptPrimary(decryptFallback("")));
        // Start Time
        String start[] = times[0].split(decryptPrimary(decryptFallback("")));
        // HOUR_OF_DAY expects 0 to 23; Calendar is lenient by default, so a value such as 25 rolls
        // into the next day instead of failing.
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(start[1]));
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        // End Time
        String end[] = times[1].split(decryptPrimary(decryptFallback("")));
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(end[1]));
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        // If end-time is before start-time, assume it's the next day
        if (dateRange) {
            // Only dated windows are wrapped here; recurring ones get the same check in updateDate
            // once their dates are set. Example: 22:00 to 06:00 on one date ends at 06:00 the next
            // day.
            if (endTime.before(startTime)) {
                endTime.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }

    /**
     * Returns a boxed Boolean; the int argument is autoboxed, so List.contains compares by value.
     */
    public Boolean isDayScheduled(int day) {
        return days.contains(day);
    }

    public boolean isDateRange() {
        return dateRange;
    }

    /**
     * The window is half-open: a time equal to startTime counts as active, one equal to endTime
     * does not.
     */
    public boolean isActiveAt(Calendar time) {
        // If this is not a date-range, ensure the dates on startTime and endTime match time param
        if (!dateRange) {
            // Must run before the comparison, because parse left today's date in a recurring
            // window and the check below needs the date of time.
            updateDate(time);
            if (!isDayScheduled(time.get(Calendar.DAY_OF_WEEK))) { return false; }
        }
        // For a dated window this compares full date and time, with no day-of-week test.
        return !time.before(startTime) && time.before(endTime);
    }

    /**
     * Copies only the year and day of year from time, so the hour and minute set by parse stay. A
     * dated window is left untouched.
     */
    public void updateDate(Calendar time) {
        if (!dateRange) {
            startTime.set(Calendar.DAY_OF_YEAR, time.get(Calendar.DAY_OF_YEAR));
            startTime.set(Calendar.YEAR, time.get(Calendar.YEAR));
            endTime.set(Calendar.DAY_OF_YEAR, time.get(Calendar.DAY_OF_YEAR));
            endTime.set(Calendar.YEAR, time.get(Calendar.YEAR));

            // If end-time is before start-time, assume it's the next day
            if (endTime.before(startTime)) {
                // Example: start 22:00 and end 06:00 both moved onto the same day leave end before
                // start, so end moves to 06:00 of the following day.
                endTime.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }

    /**
     * Compares the current instant with endTime; for a recurring schedule endTime carries whatever
     * date the last updateDate call set.
     */
    public boolean isExpired() {
        return Calendar.getInstance(Locale.US).after(endTime);
    }

    @Override
    public String toString() {
        // Labels come from the cipher routines; days prints through List.toString.
        return decryptPrimary(decryptFallback("")) + dateFormat.format(startTime.getTime()) + decryptPrimary(decryptFallback("")) +
                dateFormat.format(endTime.getTime()) + decryptPrimary(decryptFallback("")) + days + decryptPrimary(decryptFallback(""));
    }

    /* String decryption */
    private static Object[] primaryCipher;
    /**
     * Both arrays share one layout: slot 0 the S-box, slots 1 to 4 four lookup tables, slot 5 the
     * 44 round keys, slot 6 a seed array and slot 7 a boxed stack depth. Each stays null until its
     * routine's first call builds it.
     */
    private static Object[] fallbackCipher;

    /**
     * Runs an AES-style block cipher in output-feedback fashion: the four-int state is encrypted
     * once per eight characters and its sixteen-bit halves are XORed into the text. Because XOR
     * undoes itself, the same call both hides and reveals a string.
     */
    static final String decryptPrimary(String encrypted)
    {
        Object[] cipher = primaryCipher;
        if (cipher == null) {
            initPrimaryCipher();
            cipher = primaryCipher;
        }
        // Works on a copy of the characters; the argument string is not changed.
        char[] chars = encrypted.toCharArray();
        try {
        // The keystream is seeded with the class and method name of the stack frame picked by compare()
        StackTraceElement trace[] = Thread.currentThread().getStackTrace();
        // cipher[7] is the depth stored by compare(); reading that depth from this call's own
        // stack makes the keystream depend on where the call is made, so moving a call site
        // changes the output.
        int frameHash = (trace[(int)cipher[7]].getClassName() +
                         trace[(int)cipher[7]].getMethodName()).hashCode();
        int[] seed = (int[])cipher[6];
        // All four state words start from the same frame hash, each mixed with its own seed word.
        int state0 = frameHash ^ seed[0];
        int state1 = frameHash ^ seed[1];
        int state2 = frameHash ^ seed[2];
        int state3 = frameHash ^ seed[3];
        int[] roundKeys = (int[])cipher[5];
        int[] table0 = (int[])cipher[1];
        int[] table1 = (int[])cipher[2];
        int[] table2 = (int[])cipher[3];
        int[] table3 = (int[])cipher[4];
        byte[] sBox = (byte[])cipher[0];
            // A new block is produced at indexes 0, 8, 16 and so on, so a string of 9 characters
            // takes two blocks.
            for (int index = 0, length = chars.length; index < length; ++index) {
                if ((index % 8 == 0)) {
                    // Encrypt the state to get the keystream for the next eight characters
                    int x0 = state0 ^ roundKeys[0];
                    int x1 = state1 ^ roundKeys[1];
                    int x2 = state2 ^ roundKeys[2];
                    int x3 = state3 ^ roundKeys[3];
                    int round = 4;
                    // Each pass does two table rounds, with round keys at round and at round plus
                    // 4; round takes 4, 12, 20 and 28, giving eight rounds, and the loop exits
                    // with round at 36.
                    for (; round < 36; round += 4) {
                        int y0 = table0[x0 & 0xff] ^ table1[(x1 >> 8) & 0xff] ^
                                 table2[(x2 >> 16) & 0xff] ^ table3[x3 >>> 24] ^
                                 roundKeys[round];
                        int y1 = table0[x1 & 0xff] ^ table1[(x2 >> 8) & 0xff] ^
                                 table2[(x3 >> 16) & 0xff] ^ table3[x0 >>> 24] ^
                                 roundKeys[round + 1];
                        int y2 = table0[x2 & 0xff] ^ table1[(x3 >> 8) & 0xff] ^
                                 table2[(x0 >> 16) & 0xff] ^ table3[x1 >>> 24] ^
                                 roundKeys[round + 2];
                        int y3 = table0[x3 & 0xff] ^ table1[(x0 >> 8) & 0xff] ^
                                 table2[(x1 >> 16) & 0xff] ^ table3[x2 >>> 24] ^
                                 roundKeys[round + 3];
                        round = round + 4;
                        x0 = table0[y0 & 0xff] ^ table1[(y1 >> 8) & 0xff] ^
                             table2[(y2 >> 16) & 0xff] ^ table3[y3 >>> 24] ^
                             roundKeys[round];
                        x1 = table0[y1 & 0xff] ^ table1[(y2 >> 8) & 0xff] ^
                             table2[(y3 >> 16) & 0xff] ^ table3[y0 >>> 24] ^
                             roundKeys[round + 1];
                        x2 = table0[y2 & 0xff] ^ table1[(y3 >> 8) & 0xff] ^
                             table2[(y0 >> 16) & 0xff] ^ table3[y1 >>> 24] ^
                             roundKeys[round + 2];
                        x3 = table0[y3 & 0xff] ^ table1[(y0 >> 8) & 0xff] ^
                             table2[(y1 >> 16) & 0xff] ^ table3[y2 >>> 24] ^
                             roundKeys[round + 3];
                    }
                    // The ninth table round uses round keys 36 to 39.
                    int y0 = table0[x0 & 0xff] ^ table1[(x1 >> 8) & 0xff] ^
                             table2[(x2 >> 16) & 0xff] ^ table3[x3 >>> 24] ^
                             roundKeys[round];
                    int y1 = table0[x1 & 0xff] ^ table1[(x2 >> 8) & 0xff] ^
                             table2[(x3 >> 16) & 0xff] ^ table3[x0 >>> 24] ^
                             roundKeys[round + 1];
                    int y2 = table0[x2 & 0xff] ^ table1[(x3 >> 8) & 0xff] ^
                             table2[(x0 >> 16) & 0xff] ^ table3[x1 >>> 24] ^
                             roundKeys[round + 2];
                    int y3 = table0[x3 & 0xff] ^ table1[(x0 >> 8) & 0xff] ^
                             table2[(x1 >> 16) & 0xff] ^ table3[x2 >>> 24] ^
                             roundKeys[round + 3];
                    round = round + 4;
                    // The last round uses the S-box alone, with no mixing tables, and keys 40 to
                    // 43; its output becomes the new state and so the keystream for the next eight
                    // characters.
                    state0 = ((sBox[y0 & 0xff] & 0xff) ^
                              ((sBox[(y1 >> 8) & 0xff] & 0xff) << 8) ^
                              ((sBox[(y2 >> 16) & 0xff] & 0xff) << 16) ^
                              (sBox[y3 >>> 24] << 24)) ^ roundKeys[round + 0];
                    state1 = ((sBox[y1 & 0xff] & 0xff) ^
                              ((sBox[(y2 >> 8) & 0xff] & 0xff) << 8) ^
                              ((sBox[(y3 >> 16) & 0xff] & 0xff) << 16) ^
                              (sBox[y0 >>> 24] << 24)) ^ roundKeys[round + 1];
                    state2 = ((sBox[y2 & 0xff] & 0xff) ^
                              ((sBox[(y3 >> 8) & 0xff] & 0xff) << 8) ^
                              ((sBox[(y0 >> 16) & 0xff] & 0xff) << 16) ^
                              (sBox[y1 >>> 24] << 24)) ^ roundKeys[round + 2];
                    state3 = ((sBox[y3 & 0xff] & 0xff) ^
                              ((sBox[(y0 >> 8) & 0xff] & 0xff) << 8) ^
                              ((sBox[(y1 >> 16) & 0xff] & 0xff) << 16) ^
                              (sBox[y2 >>> 24] << 24)) ^ roundKeys[round + 3];
                }
                // Each state word yields two characters, high half first: index 9 gives 9 mod 8 =
                // 1, so it takes the low sixteen bits of state0 from the second block.
                switch (index % 8) {
                    case 0:
                        chars[index] ^= (char)(state0 >> 16);
                        break;
                    case 1:
                        chars[index] ^= (char)state0;
                        break;
                    case 2:
                        chars[index] ^= (char)(state1 >> 16);
                        break;
                    case 3:
                        chars[index] ^= (char)state1;
                        break;
                    case 4:
                        chars[index] ^= (char)(state2 >> 16);
                        break;
                    case 5:
                        chars[index] ^= (char)state2;
                        break;
                    case 6:
                        chars[index] ^= (char)(state3 >> 16);
                        break;
                    case 7:
                        chars[index] ^= (char)state3;
                        break;
                }
            }
        } catch (Exception exc) {
            // Return what has been decoded so far
        }
        return new String(chars);
    }

    /**
     * Same algorithm as decryptPrimary but with its own tables and stack depth. Call sites pass
     * its result into decryptPrimary, so the two layers are undone in that order.
     */
    static final String decryptFallback(String encrypted)
    {
        Object[] cipher = fallbackCipher;
        if (cipher == null) {
            initFallbackCipher();
            cipher = fallbackCipher;
        }
        char[] chars = encrypted.toCharArray();
        try {
        // The keystream is seeded with the class and method name of the stack frame picked by verifyFallbackCaller()
        StackTraceElement trace[] = Thread.currentThread().getStackTrace();
        // Depth from verifyFallbackCaller(); if that method never set slot 7, the unboxing here
        // throws inside the try and the characters come back unchanged.
        int frameHash = (trace[(int)cipher[7]].getClassName() +
                         trace[(int)cipher[7]].getMethodName()).hashCode();
        int[] seed = (int[])cipher[6];
        int state0 = frameHash ^ seed[0];
        int state1 = frameHash ^ seed[1];
        int state2 = frameHash ^ seed[2];
        int state3 = frameHash ^ seed[3];
        int[] roundKeys = (int[])cipher[5];
        int[] table0 = (int[])cipher[1];
        int[] table1 = (int[])cipher[2];
        int[] table2 = (int[])cipher[3];
        int[] table3 = (int[])cipher[4];
        byte[] sBox = (byte[])cipher[0];
            for (int index = 0, length = chars.length; index < length; ++index) {
                if ((index % 8 == 0)) {
                    // Encrypt the state to get the keystream for the next eight characters
                    int x0 = state0 ^ roundKeys[0];
                    int x1 = state1 ^ roundKeys[1];
                    int x2 = state2 ^ roundKeys[2];
                    int x3 = state3 ^ roundKeys[3];
                    int round = 4;
                    for (; round < 36; round += 4) {
                        int y0 = table0[x0 & 0xff] ^ table1[(x1 >> 8) & 0xff] ^
                                 table2[(x2 >> 16) & 0xff] ^ table3[x3 >>> 24] ^
                                 roundKeys[round];
                        int y1 = table0[x1 & 0xff] ^ table1[(x2 >> 8) & 0xff] ^
                                 table2[(x3 >> 16) & 0xff] ^ table3[x0 >>> 24] ^
                                 roundKeys[round + 1];
                        int y2 = table0[x2 & 0xff] ^ table1[(x3 >> 8) & 0xff] ^
                                 table2[(x0 >> 16) & 0xff] ^ table3[x1 >>> 24] ^
                                 roundKeys[round + 2];
                        int y3 = table0[x3 & 0xff] ^ table1[(x0 >> 8) & 0xff] ^
                                 table2[(x1 >> 16) & 0xff] ^ table3[x2 >>> 24] ^
                                 roundKeys[round + 3];
                        round = round + 4;
                        x0 = table0[y0 & 0xff] ^ table1[(y1 >> 8) & 0xff] ^
                             table2[(y2 >> 16) & 0xff] ^ table3[y3 >>> 24] ^
                             roundKeys[round];
                        x1 = table0[y1 & 0xff] ^ table1[(y2 >> 8) & 0xff] ^
                             table2[(y3 >> 16) & 0xff] ^ table3[y0 >>> 24] ^
                             roundKeys[round + 1];
                        x2 = table0[y2 & 0xff] ^ table1[(y3 >> 8) & 0xff] ^
                             table2[(y0 >> 16) & 0xff] ^ table3[y1 >>> 24] ^
                             roundKeys[round + 2];
                        x3 = table0[y3 & 0xff] ^ table1[(y0 >> 8) & 0xff] ^
                             table2[(y1 >> 16) & 0xff] ^ table3[y2 >>> 24] ^
                             roundKeys[round + 3];
                    }
                    int y0 = table0[x0 & 0xff] ^ table1[(x1 >> 8) & 0xff] ^
                             table2[(x2 >> 16) & 0xff] ^ table3[x3 >>> 24] ^
                             roundKeys[round];
                    int y1 = table0[x1 & 0xff] ^ table1[(x2 >> 8) & 0xff] ^
                             table2[(x3 >> 16) & 0xff] ^ table3[x0 >>> 24] ^
                             roundKeys[round + 1];
                    int y2 = table0[x2 & 0xff] ^ table1[(x3 >> 8) & 0xff] ^
                             table2[(x0 >> 16) & 0xff] ^ table3[x1 >>> 24] ^
                             roundKeys[round + 2];
                    int y3 = table0[x3 & 0xff] ^ table1[(x0 >> 8) & 0xff] ^
                             table2[(x1 >> 16) & 0xff] ^ table3[x2 >>> 24] ^
                             roundKeys[round + 3];
                    round = round + 4;
                    state0 = ((sBox[y0 & 0xff] & 0xff) ^
                              ((sBox[(y1 >> 8) & 0xff] & 0xff) << 8) ^
                              ((sBox[(y2 >> 16) & 0xff] & 0xff) << 16) ^
                              (sBox[y3 >>> 24] << 24)) ^ roundKeys[round + 0];
                    state1 = ((sBox[y1 & 0xff] & 0xff) ^
                              ((sBox[(y2 >> 8) & 0xff] & 0xff) << 8) ^
                              ((sBox[(y3 >> 16) & 0xff] & 0xff) << 16) ^
                              (sBox[y0 >>> 24] << 24)) ^ roundKeys[round + 1];
                    state2 = ((sBox[y2 & 0xff] & 0xff) ^
                              ((sBox[(y3 >> 8) & 0xff] & 0xff) << 8) ^
                              ((sBox[(y0 >> 16) & 0xff] & 0xff) << 16) ^
                              (sBox[y1 >>> 24] << 24)) ^ roundKeys[round + 2];
                    state3 = ((sBox[y3 & 0xff] & 0xff) ^
                              ((sBox[(y0 >> 8) & 0xff] & 0xff) << 8) ^
                              ((sBox[(y1 >> 16) & 0xff] & 0xff) << 16) ^
                              (sBox[y2 >>> 24] << 24)) ^ roundKeys[round + 3];
                }
                switch (index % 8) {
                    case 0:
                        chars[index] ^= (char)(state0 >> 16);
                        break;
                    case 1:
                        chars[index] ^= (char)state0;
                        break;
                    case 2:
                        chars[index] ^= (char)(state1 >> 16);
                        break;
                    case 3:
                        chars[index] ^= (char)state1;
                        break;
                    case 4:
                        chars[index] ^= (char)(state2 >> 16);
                        break;
                    case 5:
                        chars[index] ^= (char)state2;
                        break;
                    case 6:
                        chars[index] ^= (char)(state3 >> 16);
                        break;
                    case 7:
                        chars[index] ^= (char)state3;
                        break;
                }
            }
        } catch (Exception exc) {
            // Return what has been decoded so far
        }
        return new String(chars);
    }

    /**
     * Builds the S-box, four mixing tables and round constants, expands a 16-byte key into 44
     * round-key words, stores them in fallbackCipher and then records the stack depth. The order
     * matters: verifyFallbackCaller writes into fallbackCipher, so the array must exist first.
     */
    private static final void initFallbackCipher() {
        int powers[] = new int[256];
        byte sBox[] = new byte[256];
        int table0[] = new int[256];
        int table1[] = new int[256];
        int table2[] = new int[256];
        int table3[] = new int[256];
        int roundConstants[] = new int[30];
        int power = 1;
        // Each step multiplies by 3 in the byte field: power 1 gives doubled 2 and next power 3,
        // then doubled 6 and power 5. The XOR with 283 when bit 7 is set clears bit 8, so every
        // value stays below 256.
        for (int i = 0; i < 256; i = i + 1) {
            powers[i] = power;
            int doubled = power << 1 ^ (power >>> 7) * 283;
            power = power ^ doubled;
        }
        // Zero never appears in powers, so its S-box entry is set directly instead of in the loop.
        sBox[0] = 99;
        try {
            // powers[255 - i] is the field inverse of powers[i]; copying the byte into bits 8 to
            // 15 lets the right shifts act as rotations for the affine step.
            for (int i = 0; i < 255; i = i + 1) {
                int inverse = powers[255 - i];
                inverse = inverse | inverse << 8;
                sBox[powers[i]] = (byte)(inverse ^
                                         ((inverse >> 4) ^ (inverse >> 5) ^
                                          (inverse >> 6) ^ (inverse >> 7)) ^ 0x63);
            }
            // Each table word packs the entry, twice the entry and three times the entry as the
            // mixing step needs; table1 to table3 hold the same word rotated left by 8, 16 and 24
            // bits.
            for (int i = 0; i < 256; i = i + 1) {
                int entry = sBox[i] & 0xff;
                int doubled = entry << 1 ^ (entry >>> 7) * 283;
                int word = (entry ^ doubled) << 24 ^
                           entry << 16 ^ entry << 8 ^ doubled;
                table0[i] = word;
                // A negative shift count is taken modulo 32, so >>> -8 is >>> 24.
                table1[i] = word << 8 | word >>> -8;
                table2[i] = word << 16 | word >>> -16;
                table3[i] = word >>> -24 | word << 24;
            }
            // Successive doublings in the field; key expansion reads entries 0 through 9 only.
            int roundConstant = 1;
            for (int i = 0; i < 30; i++) {
                roundConstants[i] = roundConstant;
                roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
        } catch (Exception exc) {
            // Go on with the tables built so far
        }
        // Placeholder key
        byte key[] = new byte[16];
        int roundKeys[] = new int[44];
        try {
            // Packs the key four bytes per word, low byte first; for word 0 to 3 the slot
            // expression reduces to word itself.
            for (int offset = 0, word = 0; offset < 16;) {
                int slot = ((word >> 2) * 4 + word) & 3;
                roundKeys[slot] = (key[offset] & 0xff) |
                                  ((key[offset + 1] & 0xff) << 8) |
                                  ((key[offset + 2] & 0xff) << 16) |
                                  key[offset + 3] << 24;
                offset = offset + 4;
                word = word + 1;
            }
            // Each word is the one four places back XORed with the previous word, which on every
            // fourth index is first rotated, passed through the S-box and mixed with a round
            // constant. Example: index 8 takes roundKeys[7] transformed with roundConstants[1],
            // then XORs roundKeys[4]. The index expressions equal index itself: 13 gives 3 * 4 +
            // 1.
            for (int index = 4; index < 44; index = index + 1) {
                int previous = (((index - 1) >> 2) * 4) + ((index - 1) & 3);
                int temp = roundKeys[previous];
                if ((index % 4 == 0)) {
                    temp = substituteWord(sBox, rotateRight(temp, 8)) ^ roundConstants[index / 4 - 1];
                }
                roundKeys[((index >> 2) * 4) + (index & 3)] =
                        temp ^ roundKeys[(((index - 4) >> 2) * 4) + ((index - 4) & 3)];
            }
        } catch (Exception exc) {
            // Go on with the round keys built so far
        }
        // Slot 7 is left null here and filled by verifyFallbackCaller.
        fallbackCipher = new Object[] {
                sBox, table0, table1, table2, table3,
                roundKeys, new int[] {}, null };
        verifyFallbackCaller();
    }

    /**
     * Scans the current stack from index 1 for the first frame whose class name plus method name
     * has a fixed hash, stores that index in primaryCipher[7] and stops. A name lookup that throws
     * stores 4 and the scan goes on; a failure of the whole scan stores 3.
     */
    private static final void compare() {
        try {
            final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            for (int index = 1, length = trace.length; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(trace[index].getClassName()).append(trace[index].getMethodName());
                } catch (Exception e) {
                    primaryCipher[7] = 4;
                }
                if (builder.toString().hashCode() == -1266620780) {
                    primaryCipher[7] = index;
                    return;
                }
            }
        } catch (Exception e) {
            primaryCipher[7] = 3;
        }
    }

    /**
     * Does for fallbackCipher[7] what compare does for primaryCipher[7], with a different target
     * hash.
     */
    private static final void verifyFallbackCaller() {
        try {
            final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            for (int index = 1, length = trace.length; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(trace[index].getClassName()).append(trace[index].getMethodName());
                } catch (Exception e) {
                    fallbackCipher[7] = 4;
                }
                if (builder.toString().hashCode() == -831575832) {
                    fallbackCipher[7] = index;
                    return;
                }
            }
        } catch (Exception e) {
            fallbackCipher[7] = 3;
        }
    }

    /**
     * Java masks shift counts to five bits, so << -distance equals << (32 - distance); distance 8
     * moves the low byte to the top.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Passes each of the four bytes of word through the S-box, keeping byte positions; the top
     * byte is shifted without masking, which still works because its sign bits are pushed out past
     * bit 31.
     */
    private static final int substituteWord(byte[] bytes, int word) {
        int fallback = bytes[14] << 16;
        try {
            return bytes[word & 0xff] & 0xff |
                   (bytes[(word >> 8) & 0xff] & 0xff) << 8 |
                   (bytes[(word >> 16) & 0xff] & 0xff) << 16 |
                   (bytes[(word >> 24) & 0xff] << 24);
        } catch (Exception e) {
            try {
                return (bytes[(word & 0x7f)] >> 8);
            } catch (Exception ee) {
                // Fall through to the default value
            }
        }
        return fallback;
    }

    /**
     * Same construction as initFallbackCipher, writing primaryCipher and then calling compare to
     * record its stack depth.
     */
    private static final void initPrimaryCipher() {
        int powers[] = new int[256];
        byte sBox[] = new byte[256];
        int table0[] = new int[256];
        int table1[] = new int[256];
        int table2[] = new int[256];
        int table3[] = new int[256];
        int roundConstants[] = new int[30];
        int power = 1;
        for (int i = 0; i < 256; i = i + 1) {
            powers[i] = power;
            int doubled = power << 1 ^ (power >>> 7) * 283;
            power = power ^ doubled;
        }
        sBox[0] = 99;
        try {
            for (int i = 0; i < 255; i = i + 1) {
                int inverse = powers[255 - i];
                inverse = inverse | inverse << 8;
                sBox[powers[i]] = (byte)(inverse ^
                                         ((inverse >> 4) ^ (inverse >> 5) ^
                                          (inverse >> 6) ^ (inverse >> 7)) ^ 0x63);
            }
            for (int i = 0; i < 256; i = i + 1) {
                int entry = sBox[i] & 0xff;
                int doubled = entry << 1 ^ (entry >>> 7) * 283;
                int word = (entry ^ doubled) << 24 ^
                           entry << 16 ^ entry << 8 ^ doubled;
                table0[i] = word;
                table1[i] = word << 8 | word >>> -8;
                table2[i] = word << 16 | word >>> -16;
                table3[i] = word >>> -24 | word << 24;
            }
            int roundConstant = 1;
            for (int i = 0; i < 30; i++) {
                roundConstants[i] = roundConstant;
                roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
        } catch (Exception exc) {
            // Go on with the tables built so far
        }
        // Placeholder key
        byte key[] = new byte[16];
        int roundKeys[] = new int[44];
        try {
            for (int offset = 0, word = 0; offset < 16;) {
                int slot = ((word >> 2) * 4 + word) & 3;
                roundKeys[slot] = (key[offset] & 0xff) |
                                  ((key[offset + 1] & 0xff) << 8) |
                                  ((key[offset + 2] & 0xff) << 16) |
                                  key[offset + 3] << 24;
                offset = offset + 4;
                word = word + 1;
            }
            for (int index = 4; index < 44; index = index + 1) {
                int previous = (((index - 1) >> 2) * 4) + ((index - 1) & 3);
                int temp = roundKeys[previous];
                if ((index % 4 == 0)) {
                    temp = substituteWord(sBox, rotateRight(temp, 8)) ^ roundConstants[index / 4 - 1];
                }
                roundKeys[((index >> 2) * 4) + (index & 3)] =
                        temp ^ roundKeys[(((index - 4) >> 2) * 4) + ((index - 4) & 3)];
            }
        } catch (Exception exc) {
            // Go on with the round keys built so far
        }
        primaryCipher = new Object[] {
                sBox, table0, table1, table2, table3,
                roundKeys, new int[] {}, null };
        // compare writes into primaryCipher, so it runs only after the array above is assigned.
        compare();
    }
}
