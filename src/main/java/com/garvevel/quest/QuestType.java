package com.garvevel.quest;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Optional;

/**
 * How a quest behaves over time.
 *
 * <p>DAILY and WEEKLY quests reset on a fixed schedule, measured in UTC so the
 * boundary is the same for every player regardless of where in the world they
 * live. REPEATABLE quests have no schedule but may be taken again immediately
 * after claiming.</p>
 */
public enum QuestType {
    /** A one-off quest line. */
    MAIN(false, false),
    /** An optional one-off quest. */
    SIDE(false, false),
    /** Resets every UTC day. */
    DAILY(true, false),
    /** Resets every UTC week, on Monday. */
    WEEKLY(false, true),
    /** Can be taken again as soon as it is claimed. */
    REPEATABLE(false, false);

    private final boolean daily;
    private final boolean weekly;

    /**
     * At most one of the two flags is true for each constant.
     */
    QuestType(boolean daily, boolean weekly) {
        this.daily = daily;
        this.weekly = weekly;
    }

    public boolean isDaily() {
        return daily;
    }

    public boolean isWeekly() {
        return weekly;
    }

    public boolean resets() {
        return daily || weekly;
    }

    public boolean isRepeatable() {
        return this == REPEATABLE;
    }

    /**
     * The instant this quest next becomes available after the given time.
     *
     * <p>Returns {@link Long#MAX_VALUE} for quests that are never available
     * again, and {@code 0} for quests available immediately.</p>
     *
     * @param now epoch milliseconds
     */
    public long nextResetAfter(long now) {
        // 0 is never in the future, so check() finds a claimed REPEATABLE quest available straight
        // away.
        if (this == REPEATABLE) {
            return 0L;
        }
        // MAIN and SIDE never reset, and Long.MAX_VALUE keeps them awaiting reset for good.
        if (!resets()) {
            return Long.MAX_VALUE;
        }

        // The calendar date is taken in UTC, so the boundary is the same for every player.
        ZonedDateTime moment = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneOffset.UTC);
        LocalDate date = moment.toLocalDate();

        LocalDate target;
        if (daily) {
            // For example, any time on a Tuesday in UTC gives Wednesday 00:00 UTC.
            target = date.plusDays(1);
        } else {
            // Weekly quests reset on Monday; if today is Monday the week has
            // only just turned over, so the quest is a full week away.
            int daysUntilMonday = DayOfWeek.MONDAY.getValue() - date.getDayOfWeek().getValue();
            // For example, Wednesday (3) gives 1 − 3 = −2, plus 7 makes 5 days. Sunday (7) gives
            // −6 + 7 = 1, and Monday gives 0 + 7 = 7.
            if (daysUntilMonday <= 0) {
                daysUntilMonday += 7;
            }
            target = date.plusDays(daysUntilMonday);
        }
        // Midnight at the start of the target day in UTC, as epoch milliseconds.
        return target.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /**
     * The lower-case constant name, a form that byId accepts back.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<QuestType> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        try {
            // The input is trimmed and upper-cased, so " Daily " resolves to DAILY. Any unknown
            // name gives an empty result.
            return Optional.of(valueOf(id.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
