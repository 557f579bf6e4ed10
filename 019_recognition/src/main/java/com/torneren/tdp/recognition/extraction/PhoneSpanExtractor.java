package com.torneren.tdp.recognition.extraction;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.torneren.tdp.recognition.SpanExtractor;
import com.torneren.tdp.recognition.model.AtomicSpan;
import com.torneren.tdp.recognition.model.InspectionSkip;
import com.torneren.tdp.recognition.model.RecognitionContext;
import com.torneren.tdp.recognition.model.SpanDefinition;
import com.torneren.tdp.recognition.model.SpanSearch;
import com.torneren.tdp.recognition.model.TextSpan;
import com.torneren.tdp.recognition.model.ValueEvidence;
import com.torneren.tdp.recognition.recognizers.contact.PhoneRegionLengths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.regex.Pattern;

/**
 * Locates phone number spans in text.
 */
public final class PhoneSpanExtractor implements SpanExtractor {
  private static final PhoneNumberUtil PHONE = PhoneNumberUtil.getInstance();
  private static final Map<String, String> EXCLUSIONS = Map.of(
      "uuid_value", "VALIDATED_UUID",
      "date", "VALIDATED_DATE",
      "timestamp", "VALIDATED_TIMESTAMP",
      "url", "VALIDATED_URL",
      "email_address", "VALIDATED_EMAIL",
      "ip_address", "VALIDATED_IP");
  private static final Comparator<AtomicSpan> OUTER_SPANS_FIRST =
      Comparator.comparingInt((AtomicSpan span) -> span.span().start())
          .thenComparing(Comparator.comparingInt((AtomicSpan span) -> span.span().end()).reversed())
          .thenComparing(span -> span.type().mainType());
  private static final Pattern EXTENSION =
      Pattern.compile("^\\p{Zs}*(?i:ext\\.?|x|#)\\p{Zs}*\\p{Nd}{1,6}");

  private final SpanDefinition definition;

  public PhoneSpanExtractor(SpanDefinition definition) {
    this.definition = Objects.requireNonNull(definition);
  }

  @Override public SpanDefinition definition() {
    return definition;
  }

  @Override public SpanSearch locate(String text, RecognitionContext context, int maximumCandidates) {
    return locate(text, context, maximumCandidates, List.of());
  }

  @Override public SpanSearch locate(
      String text, RecognitionContext context, int maximumCandidates, List<TextSpan> atomicValues) {
    return locate(text, context, maximumCandidates, atomicValues, List.of());
  }

  @Override public SpanSearch locate(
      String text, RecognitionContext context, int maximumCandidates,
      List<TextSpan> atomicValues, List<AtomicSpan> evidence) {
    LinkedHashSet<TextSpan> spans = new LinkedHashSet<>();
    var skips = new ArrayList<InspectionSkip>();
    var excluded = new ArrayList<TextSpan>();
    char[] maskedBuilder = null;
    var atoms = evidence.size() < 2 ? evidence : evidence.stream().sorted(OUTER_SPANS_FIRST).toList();
    for (var atom : atoms) {
      var specialized = atom.type().mainType();
      var reason = EXCLUSIONS.get(specialized);
      if (reason == null || atom.evidence().outcome() != ValueEvidence.Outcome.MATCH) continue;
      var hiddenPart = atom.span();
      if (!hasDigits(text, hiddenPart) || excluded.stream().anyMatch(hidden -> contains(hidden, hiddenPart))) continue;
      if (specialized.equals("date") && (joinsPhoneDigits(text, hiddenPart.start() - 1, -1)
          || joinsPhoneDigits(text, hiddenPart.end(), 1))) continue;
      var fullValue = text.substring(0, hiddenPart.start()).isBlank() && text.substring(hiddenPart.end()).isBlank();
      skips.add(new InspectionSkip(definition.id(), definition.version(), specialized, reason, fullValue));
      if (fullValue) return new SpanSearch(List.of(), false, List.of(skips.getLast()), false);
      if (maskedBuilder == null) maskedBuilder = text.toCharArray();
      Arrays.fill(maskedBuilder, hiddenPart.start(), hiddenPart.end(), '\u0000');
      excluded.add(hiddenPart);
    }
    var searchable = text;
    if (!atomicValues.isEmpty()) {
      if (maskedBuilder == null) maskedBuilder = text.toCharArray();
      for (var atom : atomicValues) {
        if (excluded.stream().anyMatch(hiddenPart -> overlaps(hiddenPart, atom))
            || hasInternationalPrefix(text, atom.start())) continue;
        if (EXTENSION.matcher(text.substring(atom.end())).find()) {
          continue;
        }
        Arrays.fill(maskedBuilder, atom.start(), atom.end(), ' ');
        if (!phoneSyntax(text, atom)) continue;
        if (spans.size() == maximumCandidates) return result(text, spans, true, skips);
        var fullNumber = atom.start() > 0 && atom.end() < text.length()
            && text.charAt(atom.start() - 1) == '(' && text.charAt(atom.end()) == ')'
            ? new TextSpan(atom.start() - 1, atom.end() + 1) : atom;
        spans.add(fullNumber);
      }
    }
    if (maskedBuilder != null) searchable = new String(maskedBuilder);
    if (!mayContainFreeNumber(searchable)) return result(text, spans, false, skips);
    if (searchable.indexOf('+') >= 0 || searchable.indexOf('\uFF0B') >= 0) {
      // Keep masked structured hits, then add international numbers written
      // with a plus sign when they cover every remaining digit.
      var all = new LinkedHashSet<>(spans);
      boolean international = false;
      for (var match : PHONE.findNumbers(
          searchable, "ZZ", PhoneNumberUtil.Leniency.VALID, Long.MAX_VALUE)) {
        if (all.size() == maximumCandidates) { international = true; break; }
        all.add(new TextSpan(match.start(), match.end()));
      }
      if (!international && all.size() > spans.size() && !hasUncoveredDigits(searchable, all)) {
        return result(text, all, false, skips);
      }
    }
    var shortRun = isolatedShortRun(searchable);
    var plausibleShortRun = shortRun == null ? null : PhoneRegionLengths.isolatedRunRegions(shortRun);
    var regions = new LinkedHashSet<String>();
    if (context.countryHint() != null) {
      regions.add(context.countryHint());
    } else {
      regions.addAll(context.phoneRegions());
    }
    if (regions.isEmpty()) regions.add("ZZ");
    for (var region : regions) {
      if (Thread.currentThread().isInterrupted()) {
        throw new CancellationException("Text recognition cancelled");
      }
      if (plausibleShortRun != null && !plausibleShortRun.test(region)) continue;
      var beforeRegion = spans.size();
      for (var match : PHONE.findNumbers(
          searchable, region, PhoneNumberUtil.Leniency.VALID, Long.MAX_VALUE)) {
        var candidate = new TextSpan(match.start(), match.end());
        if (spans.contains(candidate)) continue;
        if (spans.size() == maximumCandidates) return result(text, spans, true, skips);
        spans.add(candidate);
      }
      // Stop once a region found new numbers and every digit is covered.
      if (spans.size() > beforeRegion && !hasUncoveredDigits(searchable, spans)) break;
    }
    return result(text, spans, false, skips);
  }

  private static boolean contains(TextSpan outer, TextSpan inner) {
    return outer.start() <= inner.start() && outer.end() >= inner.end();
  }

  private static boolean hasDigits(String text, TextSpan span) {
    for (int index = span.start(); index < span.end();) {
      int code = text.codePointAt(index);
      if (Character.isDigit(code)) return true;
      index += Character.charCount(code);
    }
    return false;
  }

  private static boolean overlaps(TextSpan left, TextSpan right) {
    return left.start() < right.end() && right.start() < left.end();
  }

  private static boolean joinsPhoneDigits(String text, int start, int direction) {
    // Looks up to five characters away, across separators, for a digit or plus sign.
    for (int cursor = start, inspected = 0; inspected <= 4 && cursor >= 0 && cursor < text.length();
        cursor += direction, inspected++) {
      char current = text.charAt(cursor);
      if (Character.isDigit(current) || current == '+' || current == '\uFF0B') return true;
      if (!Character.isSpaceChar(current) && "./-()".indexOf(current) < 0) return false;
    }
    return false;
  }

  private static SpanSearch result(
      String text, Set<TextSpan> spans, boolean limited, List<InspectionSkip> skips) {
    boolean explicitlyFormatted = false;
    for (var span : spans) {
      var length = span.end() - span.start();
      var first = text.codePointAt(span.start());
      if (length > 5 || first == '+' || first == '\uFF0B') {
        explicitlyFormatted = true;
        break;
      }
    }
    return new SpanSearch(List.copyOf(spans), limited, skips, explicitlyFormatted);
  }

  private static String isolatedShortRun(String value) {
    int start = -1;
    int length = 0;
    for (int index = 0; index < value.length();) {
      int code = value.codePointAt(index);
      if ("+\uFF0B([\uFF08\uFF3B".indexOf(code) >= 0) return null;
      if (Character.isDigit(code)) {
        if (code < '0' || code > '9' || length == 5) return null;
        if (start < 0) start = index;
        if (index != start + length) return null;
        length++;
      }
      index += Character.charCount(code);
    }
    return length < 2 ? null : value.substring(start, start + length);
  }

  static boolean mayContainFreeNumber(String text) {
    boolean sawDigit = false;
    boolean freeStart = false;
    boolean validStart = false;
    for (int index = 0; index < text.length();) {
      int code = text.codePointAt(index);
      if (!Character.isDigit(code)) { index += Character.charCount(code); continue; }
      boolean doubledDigit = false;
      int first = index;
      for (index += Character.charCount(code); index < text.length()
          && Character.isDigit(code = text.codePointAt(index)); index += Character.charCount(code)) {
        doubledDigit = true;
      }
      sawDigit |= doubledDigit;
      freeStart |= freeStart(text, first);
      validStart |= freeStart && (index == text.length() || !blocks(text.charAt(index)));
      if (sawDigit && validStart) return true;
    }
    return false;
  }

  private static boolean freeStart(String text, int first) {
    if (first == 0 || !blocks(text.charAt(first - 1))) return true;
    // A blocked start is still free when a plus sign or opening bracket comes first.
    for (int index = first - 1; index >= 0 && first - index <= 16; index--) {
      char current = text.charAt(index);
      if ("+\uFF0B([\uFF08\uFF3B".indexOf(current) >= 0) return true;
      if (Character.isDigit(current) || Character.isLetter(current) && current != 'x' && current != 'X') {
        return false;
      }
    }
    return false;
  }

  private static boolean blocks(char value) {
    if (value == '%' || Character.getType(value) == Character.CURRENCY_SYMBOL) return true;
    if (!Character.isLetter(value) && Character.getType(value) != Character.NON_SPACING_MARK) {
      return false;
    }
    var block = Character.UnicodeBlock.of(value);
    return block == Character.UnicodeBlock.BASIC_LATIN
        || block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT
        || block == Character.UnicodeBlock.LATIN_EXTENDED_A
        || block == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL
        || block == Character.UnicodeBlock.LATIN_EXTENDED_B
        || block == Character.UnicodeBlock.COMBINING_DIACRITICAL_MARKS;
  }

  private static boolean phoneSyntax(String text, TextSpan span) {
    for (int index = span.start(); index < span.end();) {
      int value = text.codePointAt(index);
      index += Character.charCount(value);
      if (!Character.isDigit(value) && !Character.isSpaceChar(value)
          && "+\uFF0B()./-".indexOf(value) < 0) return false;
    }
    return true;
  }

  private static boolean hasInternationalPrefix(String text, int start) {
    for (int index = start; index > 0 && start - index < 45;) {
      int value = text.codePointBefore(index);
      index -= Character.charCount(value);
      if (value == '+' || value == '\uFF0B') return true;
      if (!Character.isDigit(value) && !Character.isSpaceChar(value)
          && "()./-".indexOf(value) < 0) return false;
    }
    return false;
  }

  private static boolean hasUncoveredDigits(String text, Set<TextSpan> spans) {
    for (int index = 0; index < text.length();) {
      int value = text.codePointAt(index);
      int code = index;
      index += Character.charCount(value);
      if (!Character.isDigit(value)) continue;
      boolean covered = false;
      for (var span : spans) if (code >= span.start() && code < span.end()) { covered = true; break; }
      if (!covered) return true;
    }
    return false;
  }
}
