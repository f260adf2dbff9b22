package com.garvevel.stat;

/** Where a stat modifier comes from, so that each source can be cleared and re-applied alone. */
public enum ModifierSource {
    CLASS,
    EQUIPMENT,
    PASSIVE,
    PET,
    GUILD,
    BUFF,
    DEBUFF
}
