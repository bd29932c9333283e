/*
 * Turns amount strings given in hundredths into short display text, and maps currency codes to
 * symbols. A static block fills two shared maps: one from each currency to a locale that uses it,
 * and one small table of symbols. formatAmount abbreviates amounts of a million whole units or
 * more to one decimal with an M or B suffix. It sends smaller amounts through formatCurrency,
 * which reads the locale map. getCurrencySymbol reads only the symbol table.
 */
package garritra.com.osiris.config;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class CurrencyFormatter {
    // Find all available locales
    private static SortedMap<Currency, Locale> currencyLocales =
            new TreeMap<Currency, Locale>(new Comparator<Currency>() {
                public int compare(Currency o1, Currency o2) {
                    return o1.getCurrencyCode().compareTo(o2.getCurrencyCode());
                }
            });
    /**
     * Holds the codes filled in by the static block. getCurrencySymbol falls back to the trimmed
     * code for any code not in this table.
     */
    private static HashMap<String, String> currencySymbols = null;

    static {
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                Currency currency = Currency.getInstance(locale);
                currencyLocales.put(currency, locale);
            } catch (Exception exc) {
                // Locale without a currency. ignore
            }
        }

        currencySymbols = new HashMap<>();
        currencySymbols.put("EUR", "\u20ac");
        currencySymbols.put("USD", "$");
        currencySymbols.put("GBP", "£");
        currencySymbols.put("PLN", "zł");
    }

    /**
     * Commas are dropped and only the text before the first dot counts. Both branches read that
     * part as hundredths, so "123,456.99" gives whole part 123456, which is 1234 units. Any
     * failure is caught: non-numeric text, a whole part outside int range, or an unknown currency
     * code. Its stack trace is printed and value is returned unchanged.
     */
    public static String formatAmount(String value, String currencyCode) {
        try {
            String wholePart = value.replace(",", "").split("\\.")[0];
            // Integer division drops the last two digits, so 123456789 becomes "1234567".
            String units = Integer.parseInt(wholePart) / (100) + "";


            // Seven or more digits, the sign aside (at least 1,000,000 units), are abbreviated.
            // Smaller amounts go to locale formatting below.
            if (units.replace("-", "").length() > 6) {
                long amount = Long.parseLong(units);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(units);
                //lets reverse string
                stringBuilder = stringBuilder.reverse();
                String numericValue;
                if (amount < 999999999) {
                    int numVal;
                    // After reversing, the ones digit sits at index 0. So index 4 is the
                    // ten-thousands digit, which decides whether the hundred-thousands digit at
                    // index 5 rounds up. For "1234567" the reversed text is "7654321" and index 4
                    // holds 3, so there is no rounding.
                    if (Character.getNumericValue(stringBuilder.toString().charAt(4)) >= 5) {
                        numVal = Character.getNumericValue(stringBuilder.toString().charAt(5));
                        if (numVal >= 9) {
                            // A 9 cannot be raised in place, so the dot goes between the millions
                            // and the lower six digits and the value is rounded to a whole number.
                            // For "1950000" this gives 1.95, which rounds to "2M".
                            numericValue = stringBuilder.toString().substring(0, 6) + "."
                                    + stringBuilder.toString().substring(6, stringBuilder.toString().length());
                            StringBuilder stringBuilder1 = new StringBuilder();
                            stringBuilder1.append(numericValue);
                            stringBuilder1 = stringBuilder1.reverse();
                            return Math.round(Double.parseDouble(stringBuilder1.toString())) + "M";
                        } else {
                            // Raises the hundred-thousands digit by one. For "1257000", index 4
                            // holds 5 and index 5 holds 2, so the digit becomes 3 and the result
                            // is "1.3M".
                            numVal = numVal + 1;
                            numericValue = "M" + numVal + stringBuilder.toString().substring(6,
                                    stringBuilder.toString().length());
                            StringBuilder stringBuilder1 = new StringBuilder();
                            stringBuilder1.append(numericValue.substring(0, 2));
                            stringBuilder1.append(".");
                            stringBuilder1.append(numericValue.substring(2, numericValue.length()));
                            numericValue = stringBuilder1.toString();
                        }

                    } else {
                        // Keeps the reversed digits from the hundred-thousands place up, with M in
                        // front. A dot goes after the first two characters, and reversing again
                        // gives one decimal: "M21" becomes "M2.1" and then "1.2M".
                        numericValue = "M" + stringBuilder.toString().substring(5,
                                stringBuilder.toString().length());
                        StringBuilder stringBuilder1 = new StringBuilder();
                        stringBuilder1.append(numericValue.substring(0, 2));
                        stringBuilder1.append(".");
                        stringBuilder1.append(numericValue.substring(2, numericValue.length()));
                        numericValue = stringBuilder1.toString();
                    }
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(numericValue);
                    stringBuilder = stringBuilder.reverse();
                    return stringBuilder.toString();
                } else if (amount == 999999999) {
                    return "1B";
                } else {


                    int numVal;
                    // Same steps as the million branch, shifted three places. Index 7 is the
                    // ten-millions digit and index 8 the hundred-millions digit, and the suffix is
                    // B.
                    if (Character.getNumericValue(stringBuilder.toString().charAt(7)) >= 5) {
                        numVal = Character.getNumericValue(stringBuilder.toString().charAt(8));
                        if (numVal >= 9) {
                            numericValue = stringBuilder.toString().substring(0, 9) + "."
                                    + stringBuilder.toString().substring(9, stringBuilder.toString().length());
                            StringBuilder stringBuilder1 = new StringBuilder();
                            stringBuilder1.append(numericValue);
                            stringBuilder1 = stringBuilder1.reverse();
                            return Math.round(Double.parseDouble(stringBuilder1.toString())) + "B";
                        } else {
                            numVal = numVal + 1;
                            numericValue = "B" + numVal + stringBuilder.toString().substring(9,
                                    stringBuilder.toString().length());
                            StringBuilder stringBuilder1 = new StringBuilder();
                            stringBuilder1.append(numericValue.substring(0, 2));
                            stringBuilder1.append(".");
                            stringBuilder1.append(numericValue.substring(2, numericValue.length()));
                            numericValue = stringBuilder1.toString();
                        }

                    } else {
                        numericValue = "B" + stringBuilder.toString().substring(8,
                                stringBuilder.toString().length());
                        StringBuilder stringBuilder1 = new StringBuilder();
                        stringBuilder1.append(numericValue.substring(0, 2));
                        stringBuilder1.append(".");
                        stringBuilder1.append(numericValue.substring(2, numericValue.length()));
                        numericValue = stringBuilder1.toString();
                    }
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(numericValue);
                    stringBuilder = stringBuilder.reverse();
                    return stringBuilder.toString();

                }
            } else {
                // Passes the whole part, not the divided units, so both decimals survive here:
                // "123456" is formatted as 1234.56. The trailing whitespace that the blank symbol
                // can leave is stripped.
                return formatCurrency(Double.parseDouble(wholePart), 2d, currencyCode).replaceAll("\\s+$", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * amount without currency symbol
     */
    private static String formatCurrency(Double amount, Double decimals, String currency) {
        Currency cur = Currency.getInstance(currency);
        double money = 0.0;
        if (amount != null) {
            // decimals is the count of implied decimal places, so 2 turns 123456 into 1234.56. A
            // null amount formats as zero.
            money = amount / (Math.pow(10, decimals));
        }
        // Uses the locale map so that grouping, decimal marks and fraction digits follow a region
        // that uses this currency.
        NumberFormat curFormat = NumberFormat.getCurrencyInstance(currencyLocales.get(cur));
        DecimalFormat decimalFormat = (DecimalFormat) curFormat;
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();

        // Blanks the currency symbol so only the number and separators remain. The symbols object
        // is a copy, so the change only takes effect once it is set back on the format.
        symbols.setCurrencySymbol("");
        decimalFormat.setDecimalFormatSymbols(symbols);

        return curFormat.format(money);
    }

    /**
     * Returns the table symbol for its four codes. Any other code is returned with surrounding
     * whitespace trimmed, so "CHF " becomes "CHF".
     */
    public static String getCurrencySymbol(String currencyCode) {
        if (currencySymbols.containsKey(currencyCode)) {
            return currencySymbols.get(currencyCode);
        }
        return currencyCode.trim();
    }
}
