package com.garvevel.quest;

import java.util.Arrays;

/**
 * One player's state in one quest: status, a counter per objective, the
 * timestamps and how many times it was claimed. Changes mark it dirty for the
 * autosave.
 */
public final class QuestProgress {

    /** Persisted by name. */
    public enum Status {
        /** Accepted, objectives open. */
        ACTIVE,
        /** Every objective done, reward not yet claimed. */
        COMPLETED,
        /** Reward taken. */
        CLAIMED
    }

    private final String questId;
    private int[] counters;
    private Status status = Status.ACTIVE;
    private long startedAt = System.currentTimeMillis();
    private long completedAt;
    private long resetsAt;
    private int completions;
    private boolean dirty;

    public QuestProgress(String questId, int objectiveCount) {
        this.questId = questId;
        this.counters = new int[Math.max(0, objectiveCount)];
    }

    public String questId() {
        return questId;
    }

    public int objectiveCount() {
        return counters.length;
    }

    /** 0 for an index outside the counters, e.g. an objective added by a reload. */
    public int progress(int index) {
        return index >= 0 && index < counters.length ? counters[index] : 0;
    }

    /** Adds to a counter, capped at the required amount; returns whether it changed. */
    public boolean advance(int index, int amount, int required) {
        return set(index, progress(index) + amount, required);
    }

    /** Holds a counter at the value, capped at the required amount; returns whether it changed. */
    public boolean set(int index, int value, int required) {
        if (index < 0) {
            return false;
        }
        if (index >= counters.length) {
            counters = Arrays.copyOf(counters, index + 1);
        }
        int updated = Math.max(0, Math.min(required, value));
        if (updated == counters[index]) {
            return false;
        }
        counters[index] = updated;
        dirty = true;
        return true;
    }

    /** Comma-separated counters, e.g. {@code 3,0,1}. */
    public String encodeCounters() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < counters.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(counters[i]);
        }
        return builder.toString();
    }

    /** Reads what encodeCounters wrote; unreadable or missing values read as 0, extra ones are dropped. */
    public void decodeCounters(String encoded) {
        Arrays.fill(counters, 0);
        if (encoded == null || encoded.isBlank()) {
            return;
        }
        String[] parts = encoded.split(",");
        for (int i = 0; i < parts.length && i < counters.length; i++) {
            try {
                counters[i] = Math.max(0, Integer.parseInt(parts[i].trim()));
            } catch (NumberFormatException ignored) {
                counters[i] = 0;
            }
        }
    }

    public Status status() {
        return status;
    }

    /** Stamps the completion time on the first move to COMPLETED. */
    public void status(Status status) {
        if (status == Status.COMPLETED && this.status != Status.COMPLETED && completedAt == 0L) {
            completedAt = System.currentTimeMillis();
        }
        this.status = status;
        dirty = true;
    }

    public boolean isActive() {
        return status == Status.ACTIVE;
    }

    public boolean isCompleted() {
        return status == Status.COMPLETED;
    }

    public boolean isClaimed() {
        return status == Status.CLAIMED;
    }

    public long startedAt() {
        return startedAt;
    }

    public void startedAt(long startedAt) {
        this.startedAt = startedAt;
        dirty = true;
    }

    public long completedAt() {
        return completedAt;
    }

    public void completedAt(long completedAt) {
        this.completedAt = completedAt;
        dirty = true;
    }

    /** Epoch ms the quest opens again; 0 at once, {@link Long#MAX_VALUE} never. */
    public long resetsAt() {
        return resetsAt;
    }

    public void resetsAt(long resetsAt) {
        this.resetsAt = resetsAt;
        dirty = true;
    }

    public int completions() {
        return completions;
    }

    public void completions(int completions) {
        this.completions = completions;
        dirty = true;
    }

    public void incrementCompletions() {
        completions++;
        dirty = true;
    }

    /** A claimed daily or weekly quest whose reset time has passed. */
    public boolean isResetDue(long now) {
        return status == Status.CLAIMED && resetsAt > 0L && resetsAt != Long.MAX_VALUE && now >= resetsAt;
    }

    /** Back to a fresh ACTIVE run; the completion count is kept. */
    public void reset() {
        Arrays.fill(counters, 0);
        status = Status.ACTIVE;
        startedAt = System.currentTimeMillis();
        completedAt = 0L;
        resetsAt = 0L;
        dirty = true;
    }

    public void markDirty() {
        dirty = true;
    }

    public void clearDirty() {
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }
}
