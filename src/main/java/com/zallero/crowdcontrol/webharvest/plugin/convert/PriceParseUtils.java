/*
 * Turns a scraped price string into text laid out by a currency pattern such as "C#.##" or "#.##
 * ccccc", where the currency token is replaced by a sign, code or name detected in the input.
 * parsePrice checks the pattern first. getFormattedPattern then picks the affix from the
 * lowercased input and a DecimalFormat is built from the result. formatInput converts between
 * major and minor units when the input's unit and the pattern's case disagree, and the currency
 * words are stripped before the bare number goes to NumberParseUtils. Currency detection is a
 * chain of substring tests whose order settles overlaps, and the affix lookup can recurse through
 * the unit converters.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriceParseUtils {


    /**
     * Currency codes used as keys of the affix tables and as unit labels appended by the
     * converters; CENT and GBX label minor units.
     */
    private static final String CAD = "CAD";
    private static final String CENT = "cent";
    private static final String CHF = "CHF";
    private static final String CNY = "CNY";
    private static final String EUR = "EUR";
    private static final String GBP = "GBP";
    private static final String JPY = "JPY";
    private static final String GBX = "GBX";
    private static final String USD = "USD";

    /**
     * Pattern tokens: upper case asks for a major-unit affix, lower case for a minor-unit one, and
     * the letter count chooses sign, three-letter code or full name.
     */
    private static final String PATTERN_C = "C";
    private static final String PATTERN_CCC = "CCC";
    private static final String PATTERN_CCC_LOWER_CASE = "ccc";
    private static final String PATTERN_CCCCC = "CCCCC";
    private static final String PATTERN_CCCCC_LOWER_CASE = "ccccc";
    private static final String PATTERN_C_LOWER_CASE = "c";


    /**
     * Input and defaultCurrency must be non-null. The affix is chosen from the input before
     * formatInput rewrites it. Example: "$3" with "c#.##" gets the affix "¢" and the format
     * "¢#.##", while formatInput turns the input into "300.0 cent", which the removal steps cut
     * down to "300.0".
     */
    public static String parsePrice(String inputPriceString, String pattern, String defaultCurrency) throws Exception {
        if (isInvalidPattern(pattern)) {
            throw new Exception("Unknown price pattern");
        }

        // Every marker test below compares against lower-case words, so case in the input does not
        // matter.
        inputPriceString = inputPriceString.toLowerCase();

        String newPattern = getFormattedPattern(pattern, inputPriceString, defaultCurrency);
        DecimalFormat format = new DecimalFormat(newPattern);
        inputPriceString = formatInput(inputPriceString, pattern);
        // Strips both unit vocabularies, including any code a converter appended, leaving only the
        // number.
        inputPriceString = removeMajorAndMinorCurrencyUnit(inputPriceString);
        inputPriceString = removeCurrencySeparatorIfExist(inputPriceString);
        Number number = NumberParseUtils.parseNumber(inputPriceString);
        return format.format(number);
    }

    private static String removeCurrencySeparatorIfExist(String inputPriceString) {
        // Drops the "|" separator the pattern may allow so it does not reach the number parser.
        return inputPriceString.replaceAll("\\|", "").trim();
    }

    /**
     * A valid pattern is an optional currency token, an optional space, ":" or "|" separator, "#."
     * followed by one or more "#", an optional separator, and an optional currency token.
     */
    private static boolean isInvalidPattern(String outputPattern) {
        // Examples that pass: "C#.##", "CCC #.##", "#.#|ccccc". "#,##0.00" fails because the
        // number part must start with "#.".
        Pattern pattern = Pattern.compile("^(C|CCC|CCCCC|c|ccc|ccccc)?(\\s|:|\\|)?#\\.#+(\\s|:|\\|)?(C|CCC|CCCCC|c|ccc|ccccc)?$");
        return !pattern.matcher(outputPattern).find();
    }

    private static String formatInput(String inputPriceString, String pattern) {
        // Conversion runs only when input and pattern disagree: minor-unit input with no
        // lower-case token goes up to major units, and major-unit input with a lower-case token
        // goes down; all other input passes unchanged.
        if ((isCent(inputPriceString) || isPenny(inputPriceString))
                && !isFullNameCurrencyLowerCase(pattern) && !isSignCurrencyLowerCase(pattern)) {
            //minor to major
            inputPriceString = minorUnitToMajor(inputPriceString);
        } else if ((isDollar(inputPriceString) || isEuro(inputPriceString) || isCanadianDollar(inputPriceString)
                || isPound(inputPriceString))
                && (isFullNameCurrencyLowerCase(pattern) || isSignCurrencyLowerCase(pattern))) {
            //major to minor
            inputPriceString = majorUnitToMinor(inputPriceString);
        }
        return inputPriceString;
    }

    private static String minorUnitToMajor(String price) {
        String priceCurrency = "";

        // A price with no recognised major marker keeps an empty code after its number.
        if (isDollar(price) || isCent(price)) {
            priceCurrency = USD;
        } else if (isCanadianDollar(price)) {
            priceCurrency = CAD;
        } else if (isEuro(price)) {
            priceCurrency = EUR;
        } else if (isPound(price) || isPenny(price)) {
            priceCurrency = GBP;
        }

        // Without this, " and 5 cents" would land in the minor group and leave "and 5" for the
        // number parser.
        price = removeAndWord(price);

        String pattern = getPatternForLongPrice();
        Matcher matcher = Pattern.compile(pattern).matcher(price);
        Double resultNumber;

        // Group 1 is the major amount with its word and group 5 the minor amount with its word.
        // Example: "2 dollars  5 cents" splits into "2 dollars" and " 5 cents", so with 2 and 5
        // parsed the result is 2 + 5/100 = 2.05, giving "2.05 USD".
        if (matcher.matches()) {
            Number majorValue = 0;
            int majorGroup = 1;
            if (matcher.group(majorGroup) != null) {
                String majorValueString = removeMajorCurrency(matcher.group(majorGroup));
                majorValue = NumberParseUtils.parseNumber(majorValueString);
            }

            Number minorValue = 0;
            int minorGroup = 5;
            if (matcher.group(minorGroup) != null) {
                String minorValueString = removeMinorCurrency(matcher.group(minorGroup));
                minorValue = NumberParseUtils.parseNumber(minorValueString);
            }

            resultNumber = majorValue.doubleValue() + minorValue.doubleValue() / 100;

        } else {
            // A price is read as minor only with a minor marker and no major word, so "50 cents"
            // gives 0.5 while "3 dollars" stays 3.
            if (isMinorUnit(price) && !isMajorUnit(price)) {
                String minorValueString = removeMinorCurrency(price);
                Number minorValue = NumberParseUtils.parseNumber(minorValueString);
                resultNumber = minorValue.doubleValue() / 100;
            } else {
                String majorValueString = removeMajorCurrency(price);
                Number majorValue = NumberParseUtils.parseNumber(majorValueString);
                resultNumber = majorValue.doubleValue();
            }
        }

        // Passing through BigDecimal keeps large values out of scientific notation: 1.0E7 becomes
        // "10000000.0".
        return new BigDecimal(String.valueOf(resultNumber)).toPlainString() + " " + priceCurrency;
    }

    private static String removeAndWord(String price) {
        // Removes every occurrence, also inside longer words.
        return price.replace("and", "").trim();
    }

    /**
     * Dollar, Canadian dollar and euro amounts get the "cent" label; the pound test runs second,
     * so it wins when both match.
     */
    private static String majorUnitToMinor(String price) {
        String priceCurrency = "";
        if (isDollar(price) || isCent(price) || isCanadianDollar(price) || isEuro(price)) {
            priceCurrency = CENT;
        }

        if (isPound(price) || isPenny(price)) {
            priceCurrency = GBX;
        }

        price = removeAndWord(price);

        String pattern = getPatternForLongPrice();
        Matcher matcher = Pattern.compile(pattern).matcher(price);
        Double resultNumber;

        if (matcher.matches()) {
            Number majorValue = 0;
            int majorGroup = 1;
            if (matcher.group(majorGroup) != null) {
                String majorValueString = removeMajorCurrency(matcher.group(majorGroup));
                majorValue = NumberParseUtils.parseNumber(majorValueString);
            }

            Number minorValue = 0;
            int minorGroup = 5;
            if (matcher.group(minorGroup) != null) {
                String minorValueString = removeMinorCurrency(matcher.group(minorGroup));
                minorValue = NumberParseUtils.parseNumber(minorValueString);
            }

            // Example: "4 pounds 20 pence" gives 4 * 100 + 20 = 420, returned as "420.0 GBX".
            resultNumber = majorValue.doubleValue() * 100 + minorValue.doubleValue();

        } else {
            // Without a minor part the whole text is a major amount, so "$3" becomes "300.0 cent".
            String majorValueString = removeMajorCurrency(price);
            Number majorValue = NumberParseUtils.parseNumber(majorValueString);
            resultNumber = majorValue.doubleValue() * 100;
        }

        return new BigDecimal(String.valueOf(resultNumber)).toPlainString() + " " + priceCurrency;
    }

    private static String removeMajorAndMinorCurrencyUnit(String inputPriceString) {
        // Major words must go first: removing the minor "p" earlier would turn "pound" and "gbp"
        // into text the major pass no longer recognises.
        inputPriceString = removeMajorCurrency(inputPriceString);
        inputPriceString = removeMinorCurrency(inputPriceString);
        return inputPriceString;
    }

    /**
     * Rebuilt on every call: pattern token, then currency code, then affix. Lower-case tables hold
     * only CENT and GBX, so looking up a major code there gives null, which getAffixByPattern
     * answers by converting units.
     */
    private static Map<String, Map<String, String>> getPatterns() {
        Map<String, Map<String, String>> patternMaps = new HashMap<>();
        Map<String, String> fullNameMap = new HashMap<>();
        fullNameMap.put(USD, "dollar");
        fullNameMap.put(EUR, "euro");
        fullNameMap.put(CNY, "yuan");
        fullNameMap.put(JPY, "yen");
        fullNameMap.put(CAD, "canadian dollar");
        fullNameMap.put(CHF, "franc");
        fullNameMap.put(GBP, "pound");
        patternMaps.put(PATTERN_CCCCC, fullNameMap);

        Map<String, String> abbreviatedMap = new HashMap<>();
        abbreviatedMap.put(USD, USD);
        abbreviatedMap.put(EUR, EUR);
        abbreviatedMap.put(JPY, JPY);
        abbreviatedMap.put(CNY, CNY);
        abbreviatedMap.put(CAD, CAD);
        abbreviatedMap.put(CHF, CHF);
        abbreviatedMap.put(GBP, GBP);
        patternMaps.put(PATTERN_CCC, abbreviatedMap);

        Map<String, String> signMap = new HashMap<>();
        signMap.put(USD, "$");
        signMap.put(EUR, "\u20AC");
        signMap.put(JPY, "\u00A5");
        signMap.put(CNY, "\u00A5");
        signMap.put(CAD, "C$");
        signMap.put(CHF, "\u20A3");
        signMap.put(GBP, "\u00A3");
        patternMaps.put(PATTERN_C, signMap);

        Map<String, String> lowerSignMap = new HashMap<>();
        lowerSignMap.put(CENT, "\u00A2");
        lowerSignMap.put(GBX, "p");
        patternMaps.put(PATTERN_C_LOWER_CASE, lowerSignMap);

        Map<String, String> lowerAbbreviatedMap = new HashMap<>();
        lowerAbbreviatedMap.put(GBX, GBX);
        patternMaps.put(PATTERN_CCC_LOWER_CASE, lowerAbbreviatedMap);

        Map<String, String> lowerFullNameMap = new HashMap<>();
        lowerFullNameMap.put(CENT, CENT);
        lowerFullNameMap.put(GBX, "pence");
        patternMaps.put(PATTERN_CCCCC_LOWER_CASE, lowerFullNameMap);
        return patternMaps;

    }

    private static boolean isDollar(String price) {
        // Canadian markers are excluded because "c$", "ca$" and "canadian dollar" also contain the
        // US dollar markers.
        return !price.contains("canadian") && !price.contains("c$") && !price.contains("ca$") && (price.contains("dollars")
                || price.contains("dollar") || price.contains("$") || price.contains("usd"));
    }

    private static boolean isEuro(String price) {
        return price.contains("euros") || price.contains("euro") || price.contains("\u20AC") || price.contains("eur");
    }

    private static boolean isYuan(String price) {
        return price.contains("yuan") || price.contains("\u00A5") || price.contains("cny");
    }

    /**
     * The "¥" sign also counts as yuan; getAffixByPattern tests yen first, so "¥" resolves to JPY.
     */
    private static boolean isYen(String price) {
        return price.contains("yens") || price.contains("yen") || price.contains("\u00A5") || price.contains("jpy");
    }

    private static boolean isCanadianDollar(String price) {
        return price.contains("ca$") || price.contains("c$") || price.contains("cad") || price.contains("canadian dollar");
    }

    private static boolean isPound(String price) {
        return price.contains("\u00A3") || price.contains("gbp") || price.contains("british pound") || price.contains("british pounds") || price.contains("pounds")
                || price.contains("pound");
    }

    private static boolean isCent(String price) {
        return price.contains("cents") || price.contains(CENT) || price.contains("\u00A2");
    }

    private static boolean isPenny(String price) {
        return price.contains("penny") || price.contains("pence") || price.contains("gbx");
    }

    /**
     * The short markers "fs" and "sfr" match anywhere, also inside other words.
     */
    private static boolean isFranc(String price) {
        return price.contains("francs") || price.contains("franc") || price.contains("\u20A3") || price.contains("sfr")
                || price.contains("fs") || price.contains("chf");
    }


    /**
     * Tokens are tested longest first because "CCCCC" contains "CCC" and "C"; upper-case tests
     * precede lower-case ones. Example: "CCC #.##" with input "12 eur" gives "EUR #.##". If no
     * token matches, token and affix both stay empty and the pattern comes back as it is.
     */
    private static String getFormattedPattern(String pattern, String price, String defaultCurrency) throws Exception {
        Map<String, Map<String, String>> patterns = getPatterns();
        String currencyAffix = "";
        String patternToReplace = "";

        if (isFullNameCurrency(pattern)) {
            Map<String, String> patternsMap = patterns.get(PATTERN_CCCCC);
            patternToReplace = PATTERN_CCCCC;
            currencyAffix = getAffixByPattern(patternsMap, price, defaultCurrency);
        } else if (isAbbreviatedCurrency(pattern)) {
            Map<String, String> patternsMap = patterns.get(PATTERN_CCC);
            patternToReplace = PATTERN_CCC;
            currencyAffix = getAffixByPattern(patternsMap, price, defaultCurrency);
        } else if (isSignCurrency(pattern)) {
            Map<String, String> patternsMap = patterns.get(PATTERN_C);
            patternToReplace = PATTERN_C;
            currencyAffix = getAffixByPattern(patternsMap, price, defaultCurrency);
        } else if (isFullNameCurrencyLowerCase(pattern)) {
            Map<String, String> patternsMap = patterns.get(PATTERN_CCCCC_LOWER_CASE);
            patternToReplace = PATTERN_CCCCC_LOWER_CASE;
            currencyAffix = getAffixByPattern(patternsMap, price, defaultCurrency);
        } else if (isAbbreviatedCurrencyLowerCase(pattern)) {
            Map<String, String> patternsMap = patterns.get(PATTERN_CCC_LOWER_CASE);
            patternToReplace = PATTERN_CCC_LOWER_CASE;
            currencyAffix = getAffixByPattern(patternsMap, price, defaultCurrency);
        } else if (isSignCurrencyLowerCase(pattern)) {
            Map<String, String> patternsMap = patterns.get(PATTERN_C_LOWER_CASE);
            patternToReplace = PATTERN_C_LOWER_CASE;
            currencyAffix = getAffixByPattern(patternsMap, price, defaultCurrency);

        }
        // A null affix means the chosen table has no entry for the detected currency, such as yen
        // with a lower-case token, or a default code the table lacks.
        if (currencyAffix == null) {
            throw new Exception("Cannot parse price");
        }
        pattern = pattern.replace(patternToReplace, currencyAffix);
        return pattern;
    }

    /**
     * Lowercasing again is needed because the converters append upper-case codes such as "USD"
     * before recursing. Tests run in a fixed order, so a price with both dollar and cent markers
     * resolves as dollars. When a major currency is missing from the table, the price is rewritten
     * in minor units and looked up again: "$3" with the "c" table becomes "300.0 cent" and yields
     * "¢".
     */
    private static String getAffixByPattern(Map<String, String> patternMap, String price, String defaultCurrency) {
        price = price.toLowerCase();
        String affix;
        if (isDollar(price)) {
            affix = patternMap.get(USD);
            if (affix == null) {
                return getAffixByPattern(patternMap, majorUnitToMinor(price), defaultCurrency);
            }
            return affix;
        }

        if (isEuro(price)) {
            affix = patternMap.get(EUR);
            if (affix == null) {
                return getAffixByPattern(patternMap, majorUnitToMinor(price), defaultCurrency);
            }
            return affix;
        }
        if (isYen(price)) {
            return patternMap.get(JPY);
        }
        if (isYuan(price)) {
            return patternMap.get(CNY);
        }
        if (isCanadianDollar(price)) {
            affix = patternMap.get(CAD);
            if (affix == null) {
                return getAffixByPattern(patternMap, majorUnitToMinor(price), defaultCurrency);
            }
            return affix;
        }
        if (isFranc(price)) {
            return patternMap.get(CHF);
        }
        if (isPound(price)) {
            affix = patternMap.get(GBP);
            if (affix == null) {
                return getAffixByPattern(patternMap, majorUnitToMinor(price), defaultCurrency);
            }
            return affix;
        }
        if (isCent(price)) {
            affix = patternMap.get(CENT);
            if (affix == null && patternMap.containsKey(USD)) {
                // The reverse case: minor units are converted to a major-unit string carrying a
                // code such as USD or GBP, then looked up again in the map. Only the major-unit
                // maps hold USD; a minor-unit map without a cent entry gives null, as converting
                // back and forth would never end.
                return getAffixByPattern(patternMap, minorUnitToMajor(price), defaultCurrency);
            }
            return affix;
        }
        // Only the upper-case tables lack GBX; there "30 pence" becomes "0.3 GBP" and then "£" in
        // the sign table.
        if (isPenny(price)) {
            affix = patternMap.get(GBX);
            if (affix == null) {
                return getAffixByPattern(patternMap, minorUnitToMajor(price), defaultCurrency);
            }
            return affix;
        }
        // With no marker found, a non-empty default code is looked up directly and may give null;
        // an empty default yields an empty affix, so the token is removed from the pattern.
        if (!defaultCurrency.isEmpty()) {
            return patternMap.get(defaultCurrency);
        }

        return "";
    }

    private static boolean isMajorUnit(String price) {
        return price.contains("dollar") || price.contains("euro") || price.contains("pound");
    }

    private static boolean isMinorUnit(String price) {
        // The bare "p" makes any text containing that letter count as minor, "pound" included;
        // minorUnitToMajor offsets this by also requiring no major word.
        return price.contains(CENT) || price.contains("\u00A2") || price.contains("pound") || price.contains("gbx") || price.contains("p");
    }

    private static String removeMajorCurrency(String price) {
        // Plural and longer forms go before singular ones and "eur" goes last, so "dollars" leaves
        // no "s" behind and "c$" or "ca$" are removed whole before a lone "$".
        return price.toLowerCase().replaceAll
                ("(dollars|canadian|yens|yuan|euros|francs|\u20A3|fs|sfr|ca\\u0024|c\\u0024|\\u00A3|usd|\\u20AC|\\u00A5|jpy|cad|cny|chf|gbp|british|pounds|sterling|\u00A3)", "")
                .replaceAll("(dollar|yen|euro|franc|pound|\\u0024)", "").replaceAll("eur", "").trim();
    }

    private static String removeMinorCurrency(String price) {
        // Every remaining "p" is removed last, after "penny" and "pence", so "30p" becomes "30".
        return price.toLowerCase().replaceAll("cents|\u00A2|penny|pence|gbx|sterling", "").replaceAll(CENT, "")
                .replaceAll("p", "").trim();
    }

    private static String getPatternForLongPrice() {
        // The whole text must be a major amount with its word followed by a minor amount with its
        // word; the minor word list ends with the bare "p".
        return "([\\w\\s\\.,]+((canadian\\s)?dollars?|euros?|(british\\s)?pounds?))([\\w\\s\\.,]+(cents?|penny|pence|gbx|p))";
    }

    private static boolean isFullNameCurrency(String pattern) {
        // This is a containment test, so "CCCCC" also passes the shorter-token tests; callers
        // therefore test the longer token first.
        return pattern.contains(PATTERN_CCCCC);
    }

    private static boolean isAbbreviatedCurrency(String pattern) {
        return pattern.contains(PATTERN_CCC);
    }

    private static boolean isAbbreviatedCurrencyLowerCase(String pattern) {
        return pattern.contains(PATTERN_CCC_LOWER_CASE);
    }

    private static boolean isSignCurrency(String pattern) {
        return pattern.contains(PATTERN_C);
    }

    private static boolean isFullNameCurrencyLowerCase(String pattern) {
        return pattern.contains(PATTERN_CCCCC_LOWER_CASE);
    }

    private static boolean isSignCurrencyLowerCase(String pattern) {
        // Every lower-case token contains "c", so this is true for "c", "ccc" and "ccccc" alike,
        // and formatInput's checks cover all three.
        return pattern.contains(PATTERN_C_LOWER_CASE);
    }
}
