/*
 * Static formatting and parsing helpers for number text, comma lists of floats, joined integers,
 * user display names, schema labels, durations and dates. The shared English-locale number formats
 * are guarded by synchronizing every method that uses them, while the temperature and current
 * formatters build a fresh NumberFormat per call. Conversions between Date or Instant and local
 * dates or times use the system default time zone. Most helpers map null input to null or an empty
 * string instead of throwing.
 */
package com.dorsalin.sb2.support;

import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.device.PositionType;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;

public class FormatTool {

    /**
     * Russian locale used as the default UI locale, for example by ContainerTypeNamer.
     */
    public static final Locale UI = new Locale("ru");


    /**
     * The "INV" formats use the English locale, so the decimal point is '.'. Grouping is turned
     * off in the static block. They are not thread-safe, so the methods that use them are
     * synchronized.
     */
    private static final NumberFormat INTEGER_INV = NumberFormat.getIntegerInstance(Locale.ENGLISH);

    private static final NumberFormat DOUBLE_INV = NumberFormat.getNumberInstance(Locale.ENGLISH);

    /**
     * Like DOUBLE_INV but limited to one fraction digit, so 2.46 formats as "2.5".
     */
    private static final NumberFormat DOUBLE1_INV;


    private static final Pattern COMMA_DELIMITER = Pattern.compile(",");

    /**
     * Whole numbers or decimals written with a point and at least one digit after it, such as
     * "12", ".5" or "3.25"; signs, exponents and a trailing point like "3." do not match.
     */
    private static final Pattern FLOAT_EXACT = Pattern.compile("(\\d+|\\d*\\.\\d+)");

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter
            .ofPattern("dd.MM.yyyy HH:mm");

    private static final DateTimeFormatter LOCAL_DATE_RU_FORMATTER = DateTimeFormatter
            .ofPattern("dd.MM.yyyy");

    private static final DateTimeFormatter DATE_YMD_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy.MM.dd");

    private static final DateTimeFormatter DATE_DMY_FORMATTER = DateTimeFormatter
            .ofPattern("dd.MM.yyyy");

    private static final DateTimeFormatter DATE_HMS_FORMATTER = DateTimeFormatter
            .ofPattern("HH:mm:ss");

    private static final DateTimeFormatter BROWSER_DATEPICKER_DATE_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd");





    static {
        // Assigned here rather than inline so its fraction limit is set before any use.
        DOUBLE1_INV = NumberFormat.getNumberInstance(Locale.ENGLISH);
        DOUBLE1_INV.setMaximumFractionDigits(1);

        for (NumberFormat f : List.of(INTEGER_INV, DOUBLE_INV, DOUBLE1_INV)) {
            // Without this, 12345 would format as "12,345" in the English locale.
            f.setGroupingUsed(false);
        }
    }




    public static synchronized String intInv(int n) {
        return INTEGER_INV.format(n);
    }


    public static synchronized String intInv(Integer n) {
        return (n == null) ? "" : INTEGER_INV.format(n);
    }


    public static synchronized String floatInv(Float n) {
        // DOUBLE_INV keeps the NumberFormat default of at most three fraction digits, so 1.23456
        // gives "1.235".
        return (n == null) ? "" : DOUBLE_INV.format(n);
    }


    public static synchronized String floatInv1(Float n) {
        return (n == null) ? "" : DOUBLE1_INV.format(n);
    }


    public static synchronized String doubleInv(Double n) {
        return (n == null) ? "" : DOUBLE_INV.format(n);
    }


    /**
     * Synchronized because DOUBLE_INV.parse uses the same shared formatter as the format methods.
     */
    public static synchronized List<Float> parseFloatCommaList(String text) throws ParseException {
        if (text == null || text.isBlank()) {
            return Collections.emptyList();
        }


        var out = new ArrayList<Float>();
        // Blank items between commas are skipped, so "1, ,2.5" yields [1.0, 2.5].
        for (String part : COMMA_DELIMITER.split(text)) {
            String number = part.trim();

            if (!number.isBlank()) {

                // The regex check is needed because NumberFormat.parse accepts a valid prefix and
                // ignores the rest, so "1.5abc" would otherwise parse as 1.5.
                if (!FLOAT_EXACT.matcher(number).matches()) {
                    throw new ParseException(number, 0);
                }

                out.add(DOUBLE_INV.parse(number).floatValue());
            }

        }

        return out;
    }


    public static String join(Collection<Integer> integers, String delimiter) {
        return join(integers, delimiter, "");
    }


    /**
     * Null elements are skipped without leaving an empty slot, and the suffix is added only after
     * at least one number was written: [1, null, 3] with "," and "mm" gives "1,3mm", while [null]
     * gives "".
     */
    public static String join(Collection<Integer> integers, String delimiter, String suffix) {
        if (integers == null || integers.isEmpty()) {
            return "";

        } else {
            var text = new StringBuilder();
            integers.forEach((n) -> {
                if (n != null) {
                    if (!text.isEmpty()) {
                        text.append(delimiter);
                    }

                    text.append(n);
                }
            });

            if (!text.isEmpty()) {
                text.append(suffix);
            }

            return text.toString();
        }
    }


    public static String getDisplayName(User user) {
        if (user == null) {
            return "-";

        } else {
            return StringUtils.isBlank(user.getFullName())
                    ? user.getLogin()
                    : user.getFullName();
        }
    }


    public static String toLowerCase(String text) {
        return (text == null) ? null : text.toLowerCase();
    }


    public static String emptyIfBlank(String text) {
        return (text == null || text.isBlank()) ? "" : text;
    }


    public static List<Integer> toBoxedList(int[] values) {
        return (values == null) ? null : Arrays.stream(values).boxed().toList();
    }


    public static String dateTimeString(Date date, Locale locale) {
        if (date == null) {
            return "";
        }

        // The instant is placed in the system default zone before it is formatted as dd.MM.yyyy
        // HH:mm.
        var dateTime = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return DATE_TIME_FORMATTER.withLocale(locale).format(dateTime);
    }


    /**
     * A null operand is treated as absent rather than as zero, so two nulls give null.
     */
    public static Float nonNullAdd(Float a, Float b) {
        if (a == null) {
            return b;

        } else if (b == null) {
            return a;

        } else {
            return a + b;
        }
    }


    public static Long timeOf(Date date) {
        return (date == null) ? null : date.getTime();
    }


    public static String getFirstLine(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }

        // Only '\n' counts as a line break; trimming the first line also drops a '\r' before it.
        int lineDelimiter = name.indexOf('\n');

        return (lineDelimiter == -1)
                ? name.trim()
                : name.substring(0, lineDelimiter).trim();
    }


    public static String getSchemaPositionLabel(PositionType type) {

        // An explicit short title wins; otherwise an abbreviation is derived from the name.
        String shortTitle = type.getShortTitle();
        if (shortTitle != null) {
            return shortTitle;
        }

        String label = type.getName();

        Pattern prepositionSeek = Pattern.compile("\\b\\p{Lower}\\b", Pattern.UNICODE_CHARACTER_CLASS);
        Pattern wordSeek = Pattern.compile("(\\d+|\\w)\\w*", Pattern.UNICODE_CHARACTER_CLASS);
        Pattern spaceSeek = Pattern.compile("\\s+", Pattern.UNICODE_CHARACTER_CLASS);

        // Removes single-letter lowercase words that stand alone.
        label = prepositionSeek.matcher(label).replaceAll("");
        // Cuts each word to its first letter but keeps a leading run of digits whole, so "Rinse
        // bath 2a" becomes "R b 2", and after the spaces are removed, "Rb2".
        label = wordSeek.matcher(label).replaceAll((MatchResult m) -> m.group(1));
        label = spaceSeek.matcher(label).replaceAll("");


        // Moves a trailing run of digits and dots that does not start with a dot onto a new line,
        // so "Rb2" ends as "Rb", a line break, then "2".
        Pattern wrapTailSeek = Pattern.compile("(?!\\.)([\\d.]+)$", Pattern.MULTILINE);
        label = wrapTailSeek.matcher(label).replaceAll((MatchResult m) -> "\n" + m.group(1));

        return label.trim();
    }


    public static Duration msToDuration(long ms) {
        return Duration.ofMillis(ms);
    }


    /**
     * Drops the smaller units once the hours part exceeds 1, so 2 h 5 min 30 s becomes 2 h;
     * otherwise it drops the seconds once the minutes part exceeds 1, so 1 h 30 min 10 s becomes 1
     * h 30 min. toHoursPart counts hours within a day, so 25 h is treated like 1 h here.
     */
    public static Duration msToDurationAround(long ms) {
        var duration = msToDuration(ms);

        return (Math.abs(duration.toHoursPart()) > 1)
                ? duration.truncatedTo(ChronoUnit.HOURS)
                : (Math.abs(duration.toMinutesPart()) > 1)
                ? duration.truncatedTo(ChronoUnit.MINUTES)
                : duration;
    }


    public static String durationTextAround(Duration duration, MessageSource messages, Locale locale) {
        var timings = new ArrayList<String>();

        // Zero parts are left out, so 1 h 0 min 5 s lists only hours and seconds; whole days are
        // ignored, and a zero or negative duration gives an empty string.
        if (duration.toHoursPart() > 0) {
            timings.add(messages.getMessage("duration.hours", new Object[]{duration.toHoursPart()}, null, locale));
        }

        if (duration.toMinutesPart() > 0) {
            timings.add(messages.getMessage("duration.minutes", new Object[]{duration.toMinutesPart()}, null, locale));
        }

        if (duration.toSecondsPart() > 0) {
            timings.add(messages.getMessage("duration.seconds", new Object[]{duration.toSecondsPart()}, null, locale));
        }


        return String.join(" ", timings);
    }


    public static LocalDate parseDateRu(String date) {
        // Expects dd.MM.yyyy; any other text throws DateTimeParseException.
        return (date == null || date.isBlank())
                ? null
                : LocalDate.parse(date, LOCAL_DATE_RU_FORMATTER);
    }


    public static Instant systemInstant(LocalDateTime localDateTime) {
        return (localDateTime == null)
                ? null
                : localDateTime.atZone(ZoneId.systemDefault()).toInstant();
    }


    public static Date systemDate(LocalDateTime localDateTime) {
        return (localDateTime == null)
                ? null
                : Date.from(systemInstant(localDateTime));
    }


    public static String dateYMD(Date date) {
        if (date == null) {
            return null;
        }

        LocalDate localDate = LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return DATE_YMD_FORMATTER.format(localDate);
    }


    public static String dateDMY(Date date) {
        if (date == null) {
            return null;
        }

        LocalDate localDate = LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return DATE_DMY_FORMATTER.format(localDate);
    }


    public static String timeHMS(Date time) {
        if (time == null) {
            return null;
        }

        var localDateTime = LocalDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault());
        return DATE_HMS_FORMATTER.format(localDateTime);
    }


    public static String dateYMDHMS(Date date) {
        return dateYMDHMS(date, "-");
    }


    public static String dateYMDHMS(Date date, String delimiter) {
        if (date == null) {
            return null;
        }

        // Joins yyyy.MM.dd, the delimiter and HH:mm:ss, then strips every colon and dot, giving
        // yyyyMMdd, the delimiter, then HHmmss; colons or dots inside the delimiter are stripped
        // too.
        return (dateYMD(date) + delimiter + timeHMS(date))
                .replace(":", "")
                .replace(".", "");
    }


    public static String durationHMS(Duration duration) {
        if (duration == null) {
            return null;
        }

        // Hours are the part within a day, so 26 h formats as 02:00:00.
        return String.format("%02d:%02d:%02d",
                duration.toHoursPart(),
                duration.toMinutesPart(),
                duration.toSecondsPart()
        );
    }


    public static Duration safeDuration(Date start, Date finish) {
        // The result is negative when finish precedes start.
        return (start == null || finish == null)
                ? null
                : Duration.between(start.toInstant(), finish.toInstant());
    }


    public static String temperatureString(float n, Locale locale) {
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setGroupingUsed(false);

        // Values from 0 to 10 keep one decimal, so 7.25 gives "7.2" by half-even rounding; other
        // values are rounded to whole numbers, so 23.6 gives "24" and -3.4 gives "-3".
        if (n >= 0 && n <= 10) {
            nf.setMaximumFractionDigits(1);

        } else {
            nf.setMaximumFractionDigits(0);
        }

        return nf.format(n);
    }


    public static String currentString(float n, Locale locale) {
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setGroupingUsed(false);

        nf.setMaximumFractionDigits(1);

        return nf.format(n);
    }


    public static ZonedDateTime parseBrowserDatepickerDate(String value) {
        // Reads the yyyy-MM-dd value as midnight of that day in the system default zone.
        return (value == null || value.isBlank())
                ? null
                : LocalDate.parse(value, BROWSER_DATEPICKER_DATE_FORMATTER).atStartOfDay(ZoneId.systemDefault());
    }

}
