package com.garvevel.classes;

import java.util.Set;

/**
 * The armour and weapon kinds a class is meant to use, as listed under
 * {@code equipment:} in {@code classes.yml} (lower-case ids such as
 * {@code iron} or {@code sword}). The class info menu shows how many of each
 * a class has.
 *
 * @param allowedArmor   armour kinds
 * @param allowedWeapons weapon kinds
 */
public record EquipmentProfile(Set<String> allowedArmor, Set<String> allowedWeapons) {
}
