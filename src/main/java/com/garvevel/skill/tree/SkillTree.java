package com.garvevel.skill.tree;

import com.garvevel.skill.SkillDefinition;

import java.util.List;
import java.util.Map;

/**
 * A fully-materialised skill tree: every skill of one tree grouped together, along
 * with its display title and the wiring between skills and their prerequisites.
 *
 * <p>The {@code connections} map is keyed by skill id and lists the menu slots of the
 * skill's prerequisites.
 *
 * @param id          tree identifier
 * @param displayName human friendly tree title shown in menus
 * @param skills      every skill belonging to this tree
 * @param connections skill id -> menu slots of its prerequisites
 */
public record SkillTree(
        String id,
        String displayName,
        List<SkillDefinition> skills,
        Map<String, List<Integer>> connections
) {

    /** @return {@code true} when the tree has no skills */
    public boolean isEmpty() {
        // Connections hold entries only for skills with at least one slotted prerequisite in the
        // same tree, so a missing key means the skill has no connectors.
        return skills.isEmpty();
    }

    /** @return the number of skills in the tree */
    public int size() {
        return skills.size();
    }
}
