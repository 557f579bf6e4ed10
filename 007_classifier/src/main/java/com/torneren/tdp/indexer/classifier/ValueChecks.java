/*
 * Builds the table of per-domain value tests for the column classifier and grades single string
 * values against it. Each domain maps to a DomainCheck that holds a Strength factor, a Reason, a
 * value-only rate, a minimum distinct count and a function that turns one value into a Match. A
 * Match is NONE, a strong or weak MATCH, or CHECKSUM_FAILED when the shape fits but the check
 * digits do not. The constructor fills the instance map once, and forDomain reads it. The static
 * test methods share compiled patterns and code sets that are built when the class loads.
 */
package com.torneren.tdp.indexer.classifier;

import com.torneren.tdp.indexer.classifier.metadata.NameTokens;
import com.torneren.tdp.recognition.BuiltInRecognizers;
import com.torneren.tdp.recognition.ValueRecognizer;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.ValueEvidence;

import java.net.Inet6Address;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/// Per-domain value checks for the column classifier.
final class ValueChecks {

  /**
   * Per-check weight, exposed as factor; the three levels are fixed at 0.95, 0.85 and 0.5.
   */
  enum Strength {
    STRONG(0.95),
    MEDIUM(0.85),
    WEAK(0.5);

    final double factor;

    Strength(double factor) {
      this.factor = factor;
    }
  }

  /**
   * CHECKSUM_FAILED keeps a value that has the right shape but bad check digits apart from NONE.
   */
  enum Kind {NONE, MATCH, CHECKSUM_FAILED}

  /**
   * Result of one test; variant names the national format that matched (such as "CH_AHV" or "DE")
   * and is null in the shared constants, while weak flags lower-confidence evidence.
   */
  record Match(Kind kind, String variant, boolean weak) {
    static final Match NONE = new Match(Kind.NONE, null, false);
    static final Match STRONG = new Match(Kind.MATCH, null, false);
    static final Match WEAK = new Match(Kind.MATCH, null, true);
    static final Match CHECKSUM_FAILED = new Match(Kind.CHECKSUM_FAILED, null, false);

    /**
     * Plain boolean tests can only yield STRONG or NONE, never WEAK.
     */
    static Match of(boolean matches) {
      return matches ? STRONG : NONE;
    }

    static Match variant(String variant, boolean weak) {
      return new Match(Kind.MATCH, variant, weak);
    }
  }

  /**
   * valueOnlyRate and minDistinct are stored exactly as the constructor table passes them to put.
   */
  record DomainCheck(Strength strength, Reason reason, double valueOnlyRate, int minDistinct,
                     Function<String, Match> test) {
  }

  /**
   * The local part is runs of atom characters joined by single dots; the host is labels of up to
   * 63 characters that neither start nor end with a hyphen, followed by a 2–63 letter top-level
   * part. Overall length limits are checked in email().
   */
  static final Pattern EMAIL = Pattern.compile(
      "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
          + "@(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}");

  static final Pattern URL = Pattern.compile(
      "(?i)(?:(?:https?|ftp)://[^\\s/?#]+|www\\.[^\\s/?#]+\\.[a-z]{2,63})(?:[/?#][^\\s]*)?");
  static final Pattern IPV4 = Pattern.compile(
      "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
  /**
   * Cheap character filter run before the full IPv6 parse; dots are allowed for IPv4-style tails.
   */
  private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:.]+");
  private static final Pattern UUID_DASHED = Pattern.compile(
      "\\{?[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}}?");
  private static final Pattern HEX32 = Pattern.compile("[0-9A-Fa-f]{32}");
  /**
   * A word starts with a letter and may go on with letters, straight or curly apostrophes, dots
   * and hyphens, so "O'Neil", "J." and "Anne-Marie" pass while anything with digits fails.
   */
  private static final Pattern NAME_WORD = Pattern.compile("\\p{L}[\\p{L}'’.-]*");
  /**
   * Uppercase only; alternatives cover 4–5 digits with an optional letter prefix ("CH-8001"),
   * "12345-6789", letter-digit forms like "SW1A 1AA" and "K1A 0B1", 4 digits plus 2 letters, and
   * the dashed 3-4 and 2-3 digit forms.
   */
  private static final Pattern POSTAL = Pattern.compile(
      "(?:[A-Z]{1,2}-)?\\d{4,5}|\\d{5}-\\d{4}"
          + "|[A-Z]{1,2}\\d[A-Z\\d]? ?\\d[A-Z]{2}|\\d{4} ?[A-Z]{2}|[A-Z]\\d[A-Z] ?\\d[A-Z]\\d"
          + "|\\d{3}-\\d{4}|\\d{2}-\\d{3}");
  /**
   * The whole-value match succeeds if a standalone street keyword appears anywhere, or a compound
   * suffix follows a letter, as in "Bahnhofstrasse". The (?<=\.) branch lets "Ave. 5" count,
   * because \b does not hold between a dot and a space.
   */
  private static final Pattern STREET_WORD = Pattern.compile(
      "(?iu).*(?:\\b(?:street|st\\.|road|rd\\.?|avenue|ave\\.?|boulevard|blvd\\.?|lane|drive|dr\\.|way|place|"
          + "square|str\\.|rue|chemin|ch\\.|route|av\\.|allee|via|viale|piazza|corso|vicolo|strada|largo)(?:\\b|(?<=\\.))"
          + "|\\p{L}(?:strasse|straße|weg|gasse|platz|allee|ring|rain|halde)\\b).*");
  /**
   * Starts with a letter, then 1–59 letters, apostrophes, dots, spaces or hyphens, so 2–60
   * characters and no digits.
   */
  private static final Pattern CITY_SHAPE = Pattern.compile("[\\p{L}][\\p{L}'’. -]{1,59}");
  /**
   * Group 1 holds characters five and six, which bic() checks against the alpha-2 country set; the
   * optional three-character tail makes the total either 8 or 11.
   */
  private static final Pattern BIC = Pattern.compile("[A-Z]{4}([A-Z]{2})[A-Z0-9]{2}(?:[A-Z0-9]{3})?");
  private static final Pattern SSN = Pattern.compile("(\\d{3})-(\\d{2})-(\\d{4})");
  /**
   * 16 characters: the numeric positions also accept the letters L–V listed, and position nine is
   * limited to twelve letters.
   */
  private static final Pattern FISCAL_CODE = Pattern.compile(
      "[A-Z]{6}[0-9LMNPQRSTUV]{2}[ABCDEHLMPRST][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]");
  private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._@-]{3,64}");
  /**
   * Case-insensitive; the legal-form token must start at a word boundary and be followed by
   * whitespace, a comma or the end, so "Muster AG" and "Foo Ltd, Bern" match but "AGENT" does not.
   */
  private static final Pattern LEGAL_FORM = Pattern.compile(
      "(?iu).*\\b(?:AG|GmbH|SA|S\\.A\\.|S[àa]rl|Sarl|Ltd\\.?|Limited|Inc\\.?|LLC|LLP|plc|Corp\\.?|Corporation|"
          + "SpA|S\\.p\\.A\\.|Srl|S\\.r\\.l\\.|KG|OHG|e\\.V\\.|BV|B\\.V\\.|NV|N\\.V\\.|SAS|Co\\.|Genossenschaft|"
          + "Stiftung|Holding|Group)(?:\\s|$|,).*");
  /**
   * ISO 4217 codes that the running JDK knows; money() uses them to reject three-capital tokens
   * that are not currencies.
   */
  private static final Set<String> CURRENCY_CODES = Currency.getAvailableCurrencies().stream()
      .map(Currency::getCurrencyCode).collect(Collectors.toUnmodifiableSet());
  /**
   * The currency marker comes either before or after the number, and ".-" is allowed only after
   * it. The named groups capture a three-letter code when one is used: "CHF 12.50" sets before to
   * CHF, while "12.-" sets neither group.
   */
  private static final Pattern MONEY_CURRENCY = Pattern.compile(
      "(?:(?<before>[A-Z]{3})|[$€£¥]|Fr\\.)\\s?-?\\d[\\d',. ]*|-?\\d[\\d',. ]*\\s?(?:(?<after>[A-Z]{3})|[$€£¥]|Fr\\.|\\.-)");
  /**
   * Up to 15 integer digits with an optional 1–4 decimals after a dot or comma; no thousands
   * separators.
   */
  private static final Pattern MONEY_PLAIN = Pattern.compile("-?\\d{1,15}(?:[.,]\\d{1,4})?");
  private static final Pattern COORDINATE = Pattern.compile("-?\\d{1,3}\\.\\d{4,}");
  /**
   * Two numbers with at least three decimals each, split by a comma, a semicolon or a space, with
   * optional whitespace around it.
   */
  private static final Pattern COORDINATE_PAIR = Pattern.compile(
      "(-?\\d{1,3}\\.\\d{3,})\\s*[,; ]\\s*(-?\\d{1,3}\\.\\d{3,})");
  private static final Pattern WKT_POINT = Pattern.compile(
      "(?i)(?:SRID=\\d+;)?POINT\\s*\\(\\s*-?\\d{1,3}(?:\\.\\d+)?\\s+-?\\d{1,3}(?:\\.\\d+)?\\s*\\)");
  /**
   * Recognized password-hash encodings: a 2-series "$2…$" prefix with a two-digit cost and 53
   * trailing characters, argon2, "$1$", "$5$" and "$6$" crypt forms, pbkdf2_ prefixes,
   * {SHA}/{SSHA} style prefixes and "scrypt:".
   */
  private static final Pattern HASH_FORMAT = Pattern.compile(
      "\\$2[abxy]?\\$\\d{2}\\$[./A-Za-z0-9]{53}|\\$argon2(?:id|i|d)\\$.+|\\$[156]\\$.+"
          + "|pbkdf2_\\w+\\$.+|\\{S?SHA(?:256|512)?}.+|scrypt:.+");
  /**
   * 20 or more characters from the base64 and base64url alphabets.
   */
  private static final Pattern TOKEN_LIKE = Pattern.compile("[A-Za-z0-9+/=_-]{20,}");
  /**
   * Entries are lowercase and multi-word forms use a space, because gender() compares the folded,
   * lowercased value against them.
   */
  private static final Set<String> GENDER_WORDS = Set.of(
      "m", "f", "w", "d", "x", "u",
      "male", "female", "man", "woman", "mann", "frau",
      "maennlich", "weiblich", "divers", "diverse", "homme", "femme",
      "masculin", "feminin", "maschio", "femmina", "maschile", "femminile",
      "uomo", "donna", "other", "unknown", "nonbinary", "non binary",
      "andere", "autre", "altro", "unbekannt", "inconnu", "sconosciuto");
  /**
   * Numeric codes only ever give a weak match in gender().
   */
  private static final Set<String> GENDER_CODES = Set.of("0", "1", "2", "9");
  private static final Set<String> COUNTRIES_2 = Set.copyOf(Locale.getISOCountries(Locale.IsoCountryCode.PART1_ALPHA2));
  private static final Set<String> COUNTRIES_3 = Set.copyOf(Locale.getISOCountries(Locale.IsoCountryCode.PART1_ALPHA3));

  /**
   * Held per instance rather than statically because the phone test is bound to the PhoneNumbers
   * object given to the constructor.
   */
  private final Map<Domain, DomainCheck> checks = new EnumMap<>(Domain.class);
  /**
   * Resolved once at class load; only recognizers whose main type equals "business_identifier" are
   * tried.
   */
  private static final List<ValueRecognizer> BUSINESS =
      BuiltInRecognizers.registry().recognizers().stream()
          .filter(recognizer -> recognizer.definition().type().mainType().equals("business_identifier"))
          .toList();

  /**
   * Each put supplies strength, reason, value-only rate, minimum distinct count and the test, in
   * that order. Domains not listed here have no entry.
   */
  ValueChecks(PhoneNumbers phones) {
    put(Domain.EMAIL_ADDRESS, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1, ValueChecks::email);
    put(Domain.PHONE_NUMBER, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1, phones::test);
    put(Domain.PERSON_FIRST_NAME, Strength.WEAK, Reason.VALUE_SHAPE, 1.0, 1,
        value -> nameWords(value, 1, 2));
    put(Domain.PERSON_LAST_NAME, Strength.WEAK, Reason.VALUE_SHAPE, 1.0, 1,
        value -> nameWords(value, 1, 3));
    put(Domain.PERSON_FULL_NAME, Strength.WEAK, Reason.VALUE_SHAPE, 1.0, 1,
        value -> nameWords(value, 2, 5));
    put(Domain.BIRTH_DATE, Strength.WEAK, Reason.VALUE_PATTERN, 1.0, 1, ValueChecks::birthDate);
    put(Domain.STREET_ADDRESS, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.6, 3, ValueChecks::street);
    put(Domain.POSTAL_CODE, Strength.WEAK, Reason.VALUE_PATTERN, 1.0, 1,
        value -> Match.of(POSTAL.matcher(value).matches()));
    put(Domain.CITY, Strength.WEAK, Reason.VALUE_SHAPE, 1.0, 1, ValueChecks::city);
    put(Domain.COUNTRY_CODE, Strength.MEDIUM, Reason.VALUE_DICTIONARY, 0.9, 3, ValueChecks::country);
    put(Domain.IBAN, Strength.STRONG, Reason.VALUE_CHECKSUM, 0.8, 1, ValueChecks::iban);
    put(Domain.BIC, Strength.WEAK, Reason.VALUE_PATTERN, 1.0, 1, ValueChecks::bic);
    put(Domain.PAYMENT_CARD_NUMBER, Strength.STRONG, Reason.VALUE_CHECKSUM, 0.8, 1, ValueChecks::card);
    put(Domain.NATIONAL_ID, Strength.STRONG, Reason.VALUE_CHECKSUM, 0.8, 1, ValueChecks::nationalId);
    put(Domain.VAT_NUMBER, Strength.STRONG, Reason.VALUE_CHECKSUM, 0.8, 1, ValueChecks::vat);
    put(Domain.BUSINESS_IDENTIFIER, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1,
        ValueChecks::businessIdentifier);
    put(Domain.IP_ADDRESS, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1, ValueChecks::ip);
    put(Domain.URL, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1,
        value -> Match.of(URL.matcher(value).matches()));
    put(Domain.UUID_VALUE, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1, ValueChecks::uuid);
    put(Domain.GENDER, Strength.MEDIUM, Reason.VALUE_DICTIONARY, 0.95, 2, ValueChecks::gender);
    put(Domain.USERNAME, Strength.WEAK, Reason.VALUE_SHAPE, 1.0, 1, ValueChecks::username);
    put(Domain.ORGANIZATION_NAME, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.5, 3, ValueChecks::organization);
    put(Domain.FREE_TEXT, Strength.MEDIUM, Reason.VALUE_SHAPE, 0.5, 3, ValueChecks::freeText);
    put(Domain.DATE_VALUE, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1, ValueChecks::date);
    put(Domain.TIMESTAMP_VALUE, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1, ValueChecks::timestamp);
    put(Domain.MONETARY_AMOUNT, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1, ValueChecks::money);
    put(Domain.GEO_COORDINATE, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1, ValueChecks::coordinate);
    put(Domain.SECRET, Strength.MEDIUM, Reason.VALUE_PATTERN, 0.8, 1, ValueChecks::secret);
  }

  /**
   * Returns null for a domain the constructor did not register.
   */
  DomainCheck forDomain(Domain domain) {
    return checks.get(domain);
  }

  /**
   * The first recognizer match whose reasons include CHECKSUM_VALID ends the loop with STRONG. Any
   * other match only raises the result to WEAK, and later recognizers are still tried.
   */
  private static Match businessIdentifier(String value) {
    Match best = Match.NONE;
    for (ValueRecognizer recognizer : BUSINESS) {
      ValueEvidence evidence = recognizer.recognize(value, RecognitionContext.DEFAULT);
      if (evidence.outcome() == ValueEvidence.Outcome.MATCH) {
        if (evidence.reasons().contains("CHECKSUM_VALID")) {
          return Match.STRONG;
        }
        best = Match.WEAK;
      }
    }
    // Matches without a valid checksum stay weak
    return best;
  }

  /**
   * A second put for the same domain replaces the earlier entry.
   */
  private void put(Domain domain, Strength strength, Reason reason, double valueOnlyRate,
                   int minDistinct, Function<String, Match> test) {
    checks.put(domain, new DomainCheck(strength, reason, valueOnlyRate, minDistinct, test));
  }

  static Match email(String value) {
    if (value.length() > 254) {
      return Match.NONE;
    }
    int at = value.indexOf('@');
    if (at < 1 || at > 64) {
      return Match.NONE;
    }
    return Match.of(EMAIL.matcher(value).matches());
  }

  /**
   * Splits on runs of spaces and commas, so "Muller, Anna" counts as two words, and a leading
   * separator gives an empty first word that fails NAME_WORD. The callers allow 1–2 words for
   * first names, 1–3 for last names and 2–5 for full names.
   */
  private static Match nameWords(String value, int min, int max) {
    if (value.length() < 2 || value.length() > 60) {
      return Match.NONE;
    }
    String[] words = value.split("[ ,]+");
    if (words.length < min || words.length > max) {
      return Match.NONE;
    }
    for (String word : words) {
      if (!NAME_WORD.matcher(word).matches()) {
        return Match.NONE;
      }
    }
    return Match.STRONG;
  }

  /**
   * A date-only parse comes first. A timestamp parse is used only if that fails, and its year is
   * kept only when the one-element midnight array comes back true. Any year from 1880 to 2030 then
   * passes.
   */
  private static Match birthDate(String value) {
    int year = DateValues.dateYear(value, true);
    if (year < 0) {
      boolean[] midnight = {false};
      year = DateValues.timestampYear(value, midnight);
      if (!midnight[0]) {
        year = -1;
      }
    }
    return Match.of(year >= 1880 && year <= 2030);
  }

  /**
   * Needs at least one letter and at most eight whitespace-separated tokens. "Main Street 5" has
   * both a keyword and a digit, so it is STRONG; "Park Lane" has only a keyword but a space, so it
   * is WEAK; "Hauptstrasse" alone has no space, so it is NONE.
   */
  private static Match street(String value) {
    if (value.length() < 4 || value.length() > 120) {
      return Match.NONE;
    }
    boolean letters = false;
    boolean digits = false;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isLetter(c)) {
        letters = true;
      } else if (Character.isDigit(c)) {
        digits = true;
      }
    }
    if (!letters || value.split("\\s+").length > 8) {
      return Match.NONE;
    }
    boolean keyword = STREET_WORD.matcher(value).matches();
    if (keyword && digits) {
      return Match.STRONG;
    }
    if (keyword || digits) {
      // A keyword or a number alone counts only weakly, and only in multi-word values
      return value.indexOf(' ') > 0 ? Match.WEAK : Match.NONE;
    }
    return Match.NONE;
  }

  /**
   * Besides the shape, allows at most five space-separated words; hyphenated names count as one
   * word.
   */
  private static Match city(String value) {
    if (!CITY_SHAPE.matcher(value).matches()) {
      return Match.NONE;
    }
    return Match.of(value.split(" ").length <= 5);
  }

  /**
   * The lookup is case-insensitive: "ch" and "CH" both resolve against the alpha-2 set, while
   * "chx" only passes if it is a known alpha-3 code.
   */
  private static Match country(String value) {
    if (value.length() != 2 && value.length() != 3) {
      return Match.NONE;
    }
    String upper = value.toUpperCase(Locale.ROOT);
    boolean known = value.length() == 2 ? COUNTRIES_2.contains(upper) : COUNTRIES_3.contains(upper);
    if (!known) {
      return Match.NONE;
    }
    // Codes not written in uppercase count only weakly
    return upper.equals(value) ? Match.STRONG : Match.WEAK;
  }

  /**
   * Strips spaces and hyphens and uppercases, then requires two letters, two digits and a length
   * of 15–34. The length must also equal the entry in Checksums.IBAN_LENGTHS for the first two
   * letters, and an unknown prefix gives NONE. Only values that pass all of this reach the
   * checksum.
   */
  static Match iban(String value) {
    String s = compact(value).toUpperCase(Locale.ROOT);
    if (s.length() < 15 || s.length() > 34 || !Character.isLetter(s.charAt(0))
        || !Character.isLetter(s.charAt(1)) || !Character.isDigit(s.charAt(2))
        || !Character.isDigit(s.charAt(3))) {
      return Match.NONE;
    }
    Integer length = Checksums.IBAN_LENGTHS.get(s.substring(0, 2));
    if (length == null || length != s.length()) {
      return Match.NONE;
    }
    return Checksums.iban(s) ? Match.STRONG : Match.CHECKSUM_FAILED;
  }

  /**
   * Uppercasing first lets lowercase codes such as "deutdeff" match.
   */
  private static Match bic(String value) {
    Matcher matcher = BIC.matcher(value.toUpperCase(Locale.ROOT));
    return Match.of(matcher.matches() && COUNTRIES_2.contains(matcher.group(1)));
  }

  /**
   * Removes only spaces and hyphens, then needs 13–19 digits and a listed prefix before Luhn
   * decides between STRONG and CHECKSUM_FAILED.
   */
  static Match card(String value) {
    String s = value.replace(" ", "").replace("-", "");
    if (s.length() < 13 || s.length() > 19 || !Checksums.isDigits(s)) {
      return Match.NONE;
    }
    // Only known IIN ranges are checked
    if (!cardPrefix(s)) {
      return Match.NONE;
    }
    return Checksums.luhn(s) ? Match.STRONG : Match.CHECKSUM_FAILED;
  }

  /**
   * The caller guarantees at least 13 digits, so both prefixes parse. For example "2221…" gives
   * four = 2221 and passes, "2000…" fails, and "51…" gives two = 51 and passes.
   */
  private static boolean cardPrefix(String s) {
    int two = Integer.parseInt(s.substring(0, 2));
    int four = Integer.parseInt(s.substring(0, 4));
    return switch (s.charAt(0)) {
      case '4' -> true; // Visa
      case '5' -> two >= 50; // Maestro + Mastercard block
      case '2' -> four >= 2221 && four <= 2720; // Mastercard 2-series
      case '3' -> two == 34 || two == 37 || two == 36 || two == 38
          || two == 39 || two == 30 || two == 35; // Amex + JCB + Diners
      case '6' -> true; // Discover + UnionPay + Maestro
      default -> false;
    };
  }

  /**
   * Formats are tried in order, and the first whose shape fits decides the result, so a checksum
   * failure on an earlier format stops the later ones. For example "756.1234.5678.97" compacts to
   * 13 digits starting with 756 and goes to the EAN-13 check.
   */
  static Match nationalId(String value) {
    String upper = value.toUpperCase(Locale.ROOT);
    String s = compact(upper).replace(".", "");
    if (s.length() == 13 && s.startsWith("756") && Checksums.isDigits(s)) {
      return Checksums.ean13(s) ? Match.variant("CH_AHV", false) : Match.CHECKSUM_FAILED;
    }
    if (s.length() == 16 && FISCAL_CODE.matcher(s).matches()) {
      return Checksums.italianFiscalCode(s) ? Match.variant("IT_FISCAL_CODE", false) : Match.CHECKSUM_FAILED;
    }
    // Positions six and seven are not checked as digits here, only the first five and the last
    // eight.
    if (s.length() == 15 && (s.charAt(0) == '1' || s.charAt(0) == '2')
        && Checksums.isDigits(s.substring(0, 5)) && Checksums.isDigits(s.substring(7))) {
      return Checksums.frenchNir(s) ? Match.variant("FR_NIR", false) : Match.CHECKSUM_FAILED;
    }
    // Matched against the raw value so the dashes are required. A bad area, group or serial gives
    // NONE, not CHECKSUM_FAILED.
    Matcher ssn = SSN.matcher(value);
    if (ssn.matches()) {
      return validSsn(ssn.group(1), ssn.group(2), ssn.group(3))
          ? Match.variant("US_SSN", false) : Match.NONE;
    }
    // A failed check at this length falls through to the following rules instead of returning
    // CHECKSUM_FAILED.
    if (s.length() == 11 && Checksums.germanTaxId(s)) {
      return Match.variant("DE_TAX_ID", true);
    }
    if (s.length() == 9 && Checksums.isDigits(s) && validSsn(s.substring(0, 3), s.substring(3, 5), s.substring(5))) {
      // Undashed nine digits are weak evidence only
      return Match.variant("US_SSN", true);
    }
    return Match.NONE;
  }

  /**
   * Rejects area 000, 666 and 900–999, group "00" and serial "0000"; "123-45-6789" passes.
   */
  private static boolean validSsn(String area, String group, String serial) {
    int areaNumber = Integer.parseInt(area);
    return areaNumber != 0 && areaNumber != 666 && areaNumber < 900
        && !group.equals("00") && !serial.equals("0000");
  }

  /**
   * "CHE-123.456.789 MWST" becomes "CHE123456789MWST" once spaces, hyphens and dots are gone, and
   * removing the suffix leaves the nine digits for the UID check.
   */
  static Match vat(String value) {
    String s = compact(value.toUpperCase(Locale.ROOT)).replace(".", "");
    if (s.startsWith("CHE")) {
      String digits = s.substring(3).replaceFirst("(MWST|TVA|IVA)$", "");
      if (digits.length() != 9 || !Checksums.isDigits(digits)) {
        return Match.NONE;
      }
      return Checksums.swissUid(digits) ? Match.variant("CH_UID", false) : Match.CHECKSUM_FAILED;
    }
    // With at least four characters, rest holds at least two.
    if (s.length() < 4) {
      return Match.NONE;
    }
    String rest = s.substring(2);
    // AT and NL are shape checks only and never produce CHECKSUM_FAILED; IT runs Luhn over its 11
    // digits.
    return switch (s.substring(0, 2)) {
      case "DE" -> rest.length() == 9 && Checksums.isDigits(rest)
          ? (Checksums.iso7064Mod11Ten(rest) ? Match.variant("DE", false) : Match.CHECKSUM_FAILED)
          : Match.NONE;
      case "FR" -> rest.length() == 11 && Checksums.isDigits(rest)
          ? (Checksums.frenchVat(rest) ? Match.variant("FR", false) : Match.CHECKSUM_FAILED)
          : Match.NONE;
      case "AT" -> rest.matches("U\\d{8}") ? Match.variant("AT", false) : Match.NONE;
      case "IT" -> rest.length() == 11 && Checksums.isDigits(rest)
          ? (Checksums.luhn(rest) ? Match.variant("IT", false) : Match.CHECKSUM_FAILED)
          : Match.NONE;
      case "NL" -> rest.matches("\\d{9}B\\d{2}") ? Match.variant("NL", false) : Match.NONE;
      default -> Match.NONE;
    };
  }

  /**
   * A "/n" suffix is split off only when the slash is not the first character, and it must be all
   * digits. IPv4 is tried first. For IPv6 the address must contain a colon, be 2–45 characters
   * long and pass the character filter; Inet6Address.ofLiteral then throws
   * IllegalArgumentException for an invalid literal, which gives NONE.
   */
  static Match ip(String value) {
    int slash = value.indexOf('/');
    String address = slash > 0 ? value.substring(0, slash) : value;
    if (slash > 0 && !Checksums.isDigits(value.substring(slash + 1))) {
      return Match.NONE;
    }
    if (IPV4.matcher(address).matches()) {
      return Match.STRONG;
    }
    if (address.indexOf(':') < 0 || address.length() < 2 || address.length() > 45) {
      return Match.NONE;
    }
    if (!IPV6_CHARS.matcher(address).matches()) {
      return Match.NONE;
    }
    try {
      Inet6Address.ofLiteral(address);
      return Match.STRONG;
    } catch (IllegalArgumentException e) {
      return Match.NONE;
    }
  }

  /**
   * Undashed 32-hex strings are only WEAK, since any 32-digit hex string, such as a hex digest,
   * has that shape.
   */
  private static Match uuid(String value) {
    if (UUID_DASHED.matcher(value).matches()) {
      return Match.STRONG;
    }
    return HEX32.matcher(value).matches() ? Match.WEAK : Match.NONE;
  }

  /**
   * The value is folded and then lowercased, so "F" and "Female" hit GENDER_WORDS, while "1" only
   * hits the weak code set.
   */
  private static Match gender(String value) {
    String folded = NameTokens.fold(value)
        .toLowerCase(Locale.ROOT);
    if (GENDER_WORDS.contains(folded)) {
      return Match.STRONG;
    }
    return GENDER_CODES.contains(folded) ? Match.WEAK : Match.NONE;
  }

  /**
   * Requires at least one letter, so "12345" is NONE and "j.doe" is STRONG.
   */
  private static Match username(String value) {
    if (!USERNAME.matcher(value).matches()) {
      return Match.NONE;
    }
    for (int i = 0; i < value.length(); i++) {
      if (Character.isLetter(value.charAt(i))) {
        return Match.STRONG;
      }
    }
    return Match.NONE;
  }

  /**
   * A legal-form token gives STRONG. Otherwise a value of up to eight whitespace-separated words
   * that starts with a letter gives WEAK.
   */
  private static Match organization(String value) {
    if (value.length() < 2 || value.length() > 160) {
      return Match.NONE;
    }
    if (LEGAL_FORM.matcher(value).matches()) {
      return Match.STRONG;
    }
    int words = value.split("\\s+").length;
    return words <= 8 && Character.isLetter(value.charAt(0)) ? Match.WEAK : Match.NONE;
  }

  /**
   * Words are runs of non-whitespace. "see attached note" has 3 words and 17 characters, so it is
   * WEAK; five or more words together with 30 or more characters make it STRONG.
   */
  static Match freeText(String value) {
    int words = 0;
    boolean inWord = false;
    boolean letters = false;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isLetter(c)) {
        letters = true;
      }
      if (Character.isWhitespace(c)) {
        inWord = false;
      } else if (!inWord) {
        inWord = true;
        words++;
      }
    }
    if (!letters || words < 2) {
      return Match.NONE;
    }
    return words >= 5 && value.length() >= 30 ? Match.STRONG : Match.WEAK;
  }

  /**
   * A negative year means no parse. A value that parses with the flag false is STRONG; one that
   * parses only with true is WEAK.
   */
  private static Match date(String value) {
    if (DateValues.dateYear(value, false) >= 0) {
      return Match.STRONG;
    }
    return DateValues.dateYear(value, true) >= 0 ? Match.WEAK : Match.NONE;
  }

  private static Match timestamp(String value) {
    if (DateValues.timestampYear(value, null) >= 0) {
      return Match.STRONG;
    }
    // Epoch numbers count as weak evidence only
    return DateValues.epoch(value) ? Match.WEAK : Match.NONE;
  }

  /**
   * Values over 40 characters are rejected outright. A currency-marked value is STRONG unless its
   * three-letter code is unknown: "EUR 10" and "$10" pass, "ABC 10" gives NONE. Bare numbers such
   * as "1234.50" are WEAK.
   */
  private static Match money(String value) {
    if (value.length() > 40) {
      return Match.NONE;
    }
    Matcher currency = MONEY_CURRENCY.matcher(value);
    if (currency.matches()) {
      // The two named groups sit in different alternatives, so at most one of them is set.
      String code = currency.group("before") != null ? currency.group("before") : currency.group("after");
      return code == null || CURRENCY_CODES.contains(code) ? Match.STRONG : Match.NONE;
    }
    return MONEY_PLAIN.matcher(value).matches() ? Match.WEAK : Match.NONE;
  }

  /**
   * A pair out of range, for example latitude 95, gives NONE at once and is not retried as a
   * single number. "47.3769, 8.5417" is STRONG, and a lone "8.5417" is WEAK.
   */
  private static Match coordinate(String value) {
    if (WKT_POINT.matcher(value).matches()) {
      return Match.STRONG;
    }
    Matcher pair = COORDINATE_PAIR.matcher(value);
    if (pair.matches()) {
      double lat = Double.parseDouble(pair.group(1));
      double lon = Double.parseDouble(pair.group(2));
      return Match.of(Math.abs(lat) <= 90 && Math.abs(lon) <= 180);
    }
    if (!COORDINATE.matcher(value).matches()) {
      return Match.NONE;
    }
    return Math.abs(Double.parseDouble(value)) <= 180 ? Match.WEAK : Match.NONE;
  }

  /**
   * Besides the token shape, needs at least two character classes among digits, uppercase,
   * lowercase and other; 24 lowercase letters form one class and give NONE.
   */
  private static Match secret(String value) {
    if (HASH_FORMAT.matcher(value).matches()) {
      return Match.STRONG;
    }
    if (!TOKEN_LIKE.matcher(value).matches()) {
      return Match.NONE;
    }
    HashSet<Integer> classes = new HashSet<>();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      classes.add(Character.isDigit(c) ? 0 : Character.isUpperCase(c) ? 1 : Character.isLowerCase(c) ? 2 : 3);
    }
    return classes.size() >= 2 ? Match.WEAK : Match.NONE;
  }

  /**
   * Removes only ASCII spaces and hyphens; dots and other whitespace stay, and callers strip dots
   * themselves where needed.
   */
  private static String compact(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c != ' ' && c != '-') {
        out.append(c);
      }
    }
    return out.toString();
  }
}
