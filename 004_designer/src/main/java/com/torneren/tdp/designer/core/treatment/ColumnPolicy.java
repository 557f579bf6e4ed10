package com.torneren.tdp.designer.core.treatment;

import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.rules.RuleSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Maps each column's kind and the chosen settings to a treatment, and
 * previews what the settings do to the columns of a model.
 */
public final class ColumnPolicy {

  /**
   * Rule code of the rules built by setNull().
   */
  public static final String NULL = "NULL";

  private ColumnPolicy() {
  }

  /** The preset chosen above the table. */
  public enum Preset {
    MASK_ALL, MASK_FOUND, KEEP_ALL
  }

  /** The kind of a column, which decides the treatments on offer. */
  public enum Kind {
    /** A found column whose proposal comes from a rule. */
    FOUND_RULE,
    /** A found column with a proposal from another source. */
    FOUND_OTHER,
    TEXT,
    CODE_LIST,
    NUMBER,
    DATE,
    /** Other scalar values. */
    OTHER_VALUE,
    /** Large objects and non-scalar values. */
    DOCUMENT,
    /** A column used by more than one check. */
    CHECKED,
    /** A column with an engine rule reason: never changed by the policy. */
    ENGINE,
    ;
  }

  /** What a choice does; each kind only offers those that fit. */
  public enum Choice {
    /** Use the proposed rule. */
    PROPOSAL,
    ENCRYPT_TEXT,
    ENCRYPT_NUMBER,
    SHIFT_DATE,
    SWAP,
    /** Set the value to NULL. */
    SET_NULL,
    /** Keep the original value. */
    KEEP,
    /** Leave the column open. */
    LEAVE_OPEN,
    ;
  }

  /** What happens when the chosen treatment does not fit a column. */
  public enum Misfit {
    /** Fall back to NULL where the column allows it, otherwise leave it open. */
    NULL_OR_OPEN,
    /** Always leave it open. */
    OPEN,
    ;
  }

  /** What the policy results in per column. */
  public enum Result {
    TREATED, TO_NULL, OPEN
  }

  /** The settings together with the chosen template and the type rules. */
  public record Selection(Settings settings, UUID templateId, Integer templateVersion, Map<UUID, RuleSpec> typeRules,
      Map<UUID, UUID> detectedTypes) {

    public Selection {
      Objects.requireNonNull(settings, "settings");
      // Map.copyOf rejects a null map and null keys or values, so both maps must be given, if only
      // empty.
      typeRules = Map.copyOf(typeRules);
      detectedTypes = Map.copyOf(detectedTypes);
    }

    /** The accepted semantic type with the lowest code, otherwise the detected one. */
    public UUID typeOf(Draft draft, UUID columnId) {
      // Ties between several accepted types go to the lowest type code, or to the id's text for
      // types missing from the draft; with none accepted the detected type is used, which may be
      // null.
      return draft.classifications().getOrDefault(columnId, List.of()).stream()
          .filter(Draft.Classification::accepted)
          .map(Draft.Classification::semanticTypeId)
          .sorted(Comparator.comparing((UUID id) -> draft.types().containsKey(id)
              ? draft.types().get(id).code() : id.toString()))
          .findFirst()
          .orElse(detectedTypes.get(columnId));
    }
  }

  /** Whether the rule leaves original values in the output. */
  public static boolean retainsOriginals(RuleSpec spec) {
    // These codes leave original values in the output, whether in place or moved between rows.
    return Set.of("KEEP", "RANDOM_SWAP", "HASH_CIRCLE").contains(spec.code());
  }

  /**
   * The chosen treatment per kind.
   *
   * @param keepTextKeys
   *          whether text keys are kept
   */
  public record Settings(Preset preset, Map<Kind, Choice> choices, Misfit misfit, boolean keepTextKeys) {

    public Settings {
      Objects.requireNonNull(preset, "preset");
      // Starts from the preset's defaults, so a partial map only overrides the kinds it names.
      var all = new EnumMap<>(defaults(preset));
      if (choices != null) {
        choices.forEach((kind, choice) -> {
          if (kind == null || choice == null) {
            throw new IllegalArgumentException("Give a kind and a treatment");
          }
          // ENGINE offers no choices, so any choice given for it is rejected here.
          if (!allowed(kind).contains(choice)) {
            throw new IllegalArgumentException(choice + " does not fit the kind " + kind);
          }
          all.put(kind, choice);
        });
      }
      // A fresh copy behind a read-only view: later changes to the caller's map do not show
      // through.
      choices = Collections.unmodifiableMap(all);
      misfit = misfit == null ? Misfit.NULL_OR_OPEN : misfit;
    }

    /** A preset with its default choices. */
    public static Settings of(Preset preset) {
      // Text keys are kept by default only under KEEP_ALL.
      return new Settings(preset, null, null, preset == Preset.KEEP_ALL);
    }

    /**
     * Saved settings: the preset's defaults, with code lists and other values
     * set to NULL under {@link Preset#MASK_ALL}, overridden by the given choices.
     */
    public static Settings standing(Preset preset, Map<Kind, Choice> choices, Misfit misfit, Boolean keepTextKeys) {
      var general = new EnumMap<>(defaults(preset));
      // These two differ from defaults(MASK_ALL), which swaps them, so custom() is true for such
      // settings unless the given choices set SWAP back.
      if (preset == Preset.MASK_ALL) {
        general.put(Kind.CODE_LIST, Choice.SET_NULL);
        general.put(Kind.OTHER_VALUE, Choice.SET_NULL);
      }
      if (choices != null) {
        // Given choices win over the above and are still checked against the kind in the
        // constructor.
        general.putAll(choices);
      }
      return new Settings(
          preset,
          general,
          misfit,
          keepTextKeys == null ? preset == Preset.KEEP_ALL : keepTextKeys);
    }

    public Choice choice(Kind kind) {
      // Only ENGINE is missing from the map, so it always reads as LEAVE_OPEN.
      return choices.getOrDefault(kind, Choice.LEAVE_OPEN);
    }

    /** Whether the settings differ from the preset's defaults. */
    public boolean custom() {
      // Compares against the plain preset defaults, not the standing ones.
      return !choices.equals(defaults(preset)) || misfit != Misfit.NULL_OR_OPEN
          || keepTextKeys != (preset == Preset.KEEP_ALL);
    }
  }

  /** The kinds a choice can be made for. */
  public static final List<Kind> CHOOSABLE = List.of(
      Kind.FOUND_RULE, Kind.FOUND_OTHER, Kind.TEXT, Kind.CODE_LIST, Kind.NUMBER,
      Kind.DATE, Kind.OTHER_VALUE, Kind.DOCUMENT, Kind.CHECKED);

  /** The choices each kind offers. */
  private static final Map<Kind, List<Choice>> ALLOWED = new EnumMap<>(Kind.class);

  static {
    // Both found kinds share one list; ENGINE gets no entry at all.
    var found = List.of(Choice.PROPOSAL, Choice.SET_NULL, Choice.KEEP, Choice.LEAVE_OPEN);
    ALLOWED.put(Kind.FOUND_RULE, found);
    ALLOWED.put(Kind.FOUND_OTHER, found);
    ALLOWED.put(Kind.TEXT, List.of(Choice.ENCRYPT_TEXT, Choice.SWAP, Choice.SET_NULL, Choice.KEEP, Choice.LEAVE_OPEN));
    ALLOWED.put(Kind.CODE_LIST, List.of(Choice.SWAP, Choice.SET_NULL, Choice.KEEP, Choice.LEAVE_OPEN));
    ALLOWED.put(
        Kind.NUMBER,
        List.of(Choice.ENCRYPT_NUMBER, Choice.SWAP, Choice.SET_NULL, Choice.KEEP, Choice.LEAVE_OPEN));
    ALLOWED.put(Kind.DATE, List.of(Choice.SHIFT_DATE, Choice.SWAP, Choice.SET_NULL, Choice.KEEP, Choice.LEAVE_OPEN));
    ALLOWED.put(Kind.OTHER_VALUE, List.of(Choice.SWAP, Choice.SET_NULL, Choice.KEEP, Choice.LEAVE_OPEN));
    ALLOWED.put(Kind.DOCUMENT, List.of(Choice.SET_NULL, Choice.KEEP, Choice.LEAVE_OPEN));
    ALLOWED.put(Kind.CHECKED, List.of(Choice.LEAVE_OPEN, Choice.SET_NULL, Choice.KEEP));
  }

  public static List<Choice> allowed(Kind kind) {
    // Empty for ENGINE, which the policy never changes.
    return ALLOWED.getOrDefault(kind, List.of());
  }

  /**
   * Holds exactly the CHOOSABLE kinds, never ENGINE.
   */
  public static Map<Kind, Choice> defaults(Preset preset) {
    var out = new EnumMap<Kind, Choice>(Kind.class);
    for (var kind : CHOOSABLE) {
      out.put(kind, switch (preset) {
        case MASK_ALL -> switch (kind) {
          case FOUND_RULE, FOUND_OTHER -> Choice.PROPOSAL;
          case TEXT -> Choice.ENCRYPT_TEXT;
          case CODE_LIST, OTHER_VALUE -> Choice.SWAP;
          case NUMBER -> Choice.ENCRYPT_NUMBER;
          case DATE -> Choice.SHIFT_DATE;
          case DOCUMENT -> Choice.SET_NULL;
          // Checked columns are never treated without a choice.
          default -> Choice.LEAVE_OPEN;
        };
        case MASK_FOUND -> kind == Kind.FOUND_RULE || kind == Kind.FOUND_OTHER ? Choice.PROPOSAL : Choice.KEEP;
        case KEEP_ALL -> Choice.KEEP;
      });
    }
    return Collections.unmodifiableMap(out);
  }

  /**
   * The order of the checks decides ties: an engine reason beats found, found beats checked,
   * checked beats the value type. A found column used by two checks is still FOUND_RULE or
   * FOUND_OTHER.
   */
  public static Kind kind(
      SourceFacts.Column column,
      boolean found,
      String proposalSource,
      String ruleReason,
      FormatProposal.Stats stats,
      boolean tableHasRowKey,
      boolean key,
      int checkColumns) {
    if (ruleReason != null) {
      return Kind.ENGINE;
    }
    if (found) {
      return "RULE".equals(proposalSource) ? Kind.FOUND_RULE : Kind.FOUND_OTHER;
    }
    // A column used by only one check is still classified by its type.
    if (checkColumns > 1) {
      return Kind.CHECKED;
    }
    var type = column.valueType();
    // Large objects count as documents even when their type is scalar.
    if (column.largeObject() || !SCALAR.contains(type)) {
      return Kind.DOCUMENT;
    }
    // Enumerated columns, or few distinct values in a table with a row key, count as code lists.
    if (!key && FormatProposal.SWAPPABLE.contains(type)
        && (column.enumerated() || tableHasRowKey && stats.fewDistinct())) {
      // Key columns never become code lists. stats is only read for non-key, non-enumerated
      // swappable columns in tables with a row key; pass Stats.NONE if there are none.
      return Kind.CODE_LIST;
    }
    // FLOAT, BOOLEAN, TIME, UUID and the like end up as OTHER_VALUE.
    return switch (type) {
      case TEXT -> Kind.TEXT;
      case INTEGER, DECIMAL -> Kind.NUMBER;
      case DATE, TIMESTAMP, TIMESTAMP_TZ -> Kind.DATE;
      default -> Kind.OTHER_VALUE;
    };
  }

  /**
   * Holds the same types as FormatProposal.SWAPPABLE.
   */
  private static final Set<ValueType> SCALAR = EnumSet.of(
      ValueType.TEXT, ValueType.INTEGER, ValueType.DECIMAL, ValueType.FLOAT, ValueType.BOOLEAN,
      ValueType.DATE, ValueType.TIME, ValueType.TIME_TZ, ValueType.TIMESTAMP, ValueType.TIMESTAMP_TZ,
      ValueType.UUID, ValueType.DURATION, ValueType.INTERVAL);

  /** A column's treatment: the rule to apply, if any, and what it results in. */
  public record Outcome(RuleSpec spec, Result result) {
  }

  /**
   * The treatment of a column according to the setting for its kind.
   *
   * @param fits
   *          whether a rule fits the column; a rule that does not fit is not applied
   */
  public static Outcome outcome(
      Settings settings,
      Kind kind,
      RuleSpec proposal,
      SourceFacts.Column column,
      boolean hasRowKey,
      boolean key,
      Predicate<RuleSpec> fits) {
    var choice = settings.choice(kind);
    // Returns before fits is ever tested.
    if (choice == Choice.LEAVE_OPEN) {
      return new Outcome(null, Result.OPEN);
    }
    // A choice that does not suit the value type yields no rule.
    var type = column.valueType();
    var text = switch (choice) {
      case PROPOSAL -> proposal;
      case ENCRYPT_TEXT -> type == ValueType.TEXT ? FormatProposal.encryptText(column) : null;
      // Can be empty for keys whose scale is not 0.
      case ENCRYPT_NUMBER -> (type == ValueType.INTEGER || type == ValueType.DECIMAL)
          ? FormatProposal.encryptNumber(column, key).orElse(null) : null;
      case SHIFT_DATE -> (type == ValueType.DATE || type == ValueType.TIMESTAMP || type == ValueType.TIMESTAMP_TZ)
          ? FormatProposal.shiftDate() : null;
      // Swapping needs a row key, whatever the kind.
      case SWAP -> (hasRowKey && FormatProposal.SWAPPABLE.contains(type)) ? FormatProposal.swap(column) : null;
      case SET_NULL -> ColumnPolicy.setNull();
      case KEEP -> RuleSpec.keep();
      case LEAVE_OPEN -> null;
    };
    // A rule that may produce a new enum label, or does not fit, falls back to the misfit setting.
    if (text != null && !column.mayGenerateNewEnumLabel(text.code()) && fits.test(text)) {
      return new Outcome(text, Result.TREATED);
    }
    // NULL is no fallback for SET_NULL, which has just failed. Otherwise it needs a nullable
    // column and a fitting null rule; under Misfit.OPEN the column always stays open.
    if (settings.misfit() == Misfit.NULL_OR_OPEN && choice != Choice.SET_NULL
        && column.nullable() && fits.test(setNull())) {
      return new Outcome(setNull(), Result.TO_NULL);
    }
    return new Outcome(null, Result.OPEN);
  }

  /** A rule that sets the value to NULL. */
  public static RuleSpec setNull() {
    // Version 1, no parameters and no consistency key, unlike the format rules.
    return new RuleSpec(NULL, 1, Map.of(), null);
  }

  /** How many columns of a kind have a given type name. */
  public record TypeCount(String name, long columns) {
  }

  /**
   * One line of the preview per kind.
   *
   * @param example
   *          the first {@code table.column} of the kind
   * @param types
   *          the three most frequent type names
   * @param otherTypes
   *          how many further type names there are
   */
  public record Line(
      Kind kind, Choice choice, List<Choice> allowed, long columns,
      long treated, long toNull, long open, String example, List<TypeCount> types, long otherTypes) {
  }

  /** What the settings do with how many columns. */
  public record Preview(
      List<Line> lines, long treated, long toNull, long open, long keptSensitive, long stays,
      long engine, long textKeys) {
  }

  /** Counts the policy results of the rows per kind. */
  public static Preview preview(Settings settings, List<ColumnReview.Row> rows) {
    // Per kind: [0] rows counted, [1] treated, [2] set to NULL, [3] left open.
    var counts = new EnumMap<Kind, long[]>(Kind.class);
    var examples = new EnumMap<Kind, String>(Kind.class);
    var types = new EnumMap<Kind, Map<String, Long>>(Kind.class);
    long keptSensitive = 0;
    long stays = 0;
    long engine = 0;
    long textKeys = 0;
    for (var row : rows) {
      // valueOf throws on a null or unknown kind name.
      var kind = Kind.valueOf(row.valueKind());
      if (kind == Kind.ENGINE) {
        engine++;
        // Overridable engine rows are the ones counted as text keys.
        if (row.overridable()) {
          textKeys++;
        }
        continue;
      }
      // Rows without a policy result only count as staying and appear in no line.
      if (row.policyResult() == null) {
        stays++;
        continue;
      }
      var c = counts.computeIfAbsent(kind, k -> new long[4]);
      c[0]++;
      switch (Result.valueOf(row.policyResult())) {
        case TREATED -> c[1]++;
        case TO_NULL -> c[2]++;
        case OPEN -> c[3]++;
      }
      // Sensitive columns whose proposal keeps the original value.
      if (row.sensitive() && row.proposal() != null && "KEEP".equals(row.proposal().code())) {
        keptSensitive++;
      }
      // The first row of the kind in list order.
      examples.putIfAbsent(kind, row.table() + "." + row.column());
      if (row.typeName() != null) {
        types.computeIfAbsent(kind, k -> new HashMap<>())
            .merge(row.typeName(), 1L, Long::sum);
      }
    }
    var lines = new ArrayList<Line>();
    long treated = 0;
    long toNull = 0;
    long open = 0;
    // Lines follow the CHOOSABLE order and skip kinds without counted rows.
    for (var kind : CHOOSABLE) {
      var c = counts.get(kind);
      if (c == null) {
        continue;
      }
      treated += c[1];
      toNull += c[2];
      open += c[3];
      // Most frequent first, ties by name. {VARCHAR=5, INT=5, DATE=2, CLOB=1, XML=1} gives INT,
      // VARCHAR, DATE and 2 further types.
      var byType = types.getOrDefault(kind, Map.of()).entrySet().stream()
          .sorted(Map.Entry.<String, Long>comparingByValue().reversed()
              .thenComparing(Map.Entry.comparingByKey()))
          .map(e -> new TypeCount(e.getKey(), e.getValue()))
          .toList();
      lines.add(new Line(
          kind,
          settings.choice(kind),
          allowed(kind),
          c[0],
          c[1],
          c[2],
          c[3],
          examples.get(kind),
          byType.subList(0, Math.min(3, byType.size())),
          Math.max(0, byType.size() - 3)));
    }
    return new Preview(List.copyOf(lines), treated, toNull, open, keptSensitive, stays, engine, textKeys);
  }
}
