/*
 * A record pairing a config key name with its formula string.
 */
package com.garvevel.entity;

record FormulaField(String name, String formula) {}
