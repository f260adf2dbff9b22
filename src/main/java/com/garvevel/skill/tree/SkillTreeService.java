package com.garvevel.skill.tree;

import com.garvevel.classes.ClassService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.skill.SkillDefinition;
import com.garvevel.skill.SkillService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Discovers and indexes {@link SkillTree skill trees} and resolves which trees are
 * playable for a given class.
 *
 * <p>Trees are not configured explicitly — they are synthesised from the
 * {@link com.garvevel.skill.SkillDefinition#treeId()} carried by every enabled skill.
 * {@link #treesFor(String)} returns the trees containing at least one skill the class
 * may learn, ordered so the class's own tree comes first and the shared
 * {@code general} tree last.
 */
public final class SkillTreeService implements Service, Reloadable {

    private final SkillService skills;
    private final ClassService classes;

    /**
     * Insertion order is the order in which trees were first seen in the skill registry, and all()
     * and ids() report that order.
     */
    private final Map<String, SkillTree> trees = new LinkedHashMap<>();

    /**
     * @param skills  the skill registry to group
     * @param classes used to resolve tree display names and each class's own tree
     */
    public SkillTreeService(SkillService skills, ClassService classes) {
        this.skills = skills;
        this.classes = classes;
    }

    @Override
    public void start() {
        reload();
    }

    /** Re-groups enabled skills into their trees. */
    @Override
    public void reload() {
        // Cleared first so that a tree whose skills were all disabled or removed since the last
        // load disappears.
        trees.clear();

        // Group every enabled skill by its tree id.
        Map<String, List<SkillDefinition>> byTree = new LinkedHashMap<>();
        for (SkillDefinition skill : skills.all()) {
            if (skill.enabled()) {
                // Trees are keyed by the tree id exactly as given, while byId lower-cases its
                // argument, so only lower-case ids are reachable through byId.
                byTree.computeIfAbsent(skill.treeId(), key -> new ArrayList<>()).add(skill);
            }
        }

        byTree.forEach((id, members) -> {
            List<SkillDefinition> ordered = skills.inTree(id);
            trees.put(id, new SkillTree(id, displayNameFor(id), ordered, buildConnections(ordered)));
        });
    }

    /** Uses the matching class's display name, or the capitalised tree id. */
    private String displayNameFor(String treeId) {
        // A tree that shares its id with a class takes that class's display name; for example, an
        // id "archery" with no matching class becomes "Archery".
        return classes.byId(treeId)
                .map(definition -> definition.displayName())
                .orElseGet(() -> Character.toUpperCase(treeId.charAt(0)) + treeId.substring(1));
    }

    /**
     * Builds the connector wiring for one tree: for each skill, the menu slots of its
     * prerequisites. Prerequisites outside this tree (or skills without a fixed slot)
     * are simply omitted.
     */
    private Map<String, List<Integer>> buildConnections(List<SkillDefinition> members) {
        Map<String, Integer> slotById = new LinkedHashMap<>();
        for (SkillDefinition member : members) {
            // A negative slot means the skill has no fixed menu position, so it can never be drawn
            // as a parent.
            if (member.menuSlot() >= 0) {
                slotById.put(member.id(), member.menuSlot());
            }
        }

        Map<String, List<Integer>> connections = new LinkedHashMap<>();
        for (SkillDefinition member : members) {
            List<Integer> parentSlots = new ArrayList<>(2);
            for (String prerequisite : member.prerequisites()) {
                Integer slot = slotById.get(prerequisite);
                if (slot != null) {
                    parentSlots.add(slot);
                }
            }
            // Skills whose prerequisites all fall outside the tree or lack a slot get no entry at
            // all, rather than an empty list.
            if (!parentSlots.isEmpty()) {
                connections.put(member.id(), List.copyOf(parentSlots));
            }
        }
        return Map.copyOf(connections);
    }

    /** @param treeId tree id, lower-cased before lookup */
    public Optional<SkillTree> byId(String treeId) {
        return treeId == null ? Optional.empty() : Optional.ofNullable(trees.get(treeId.toLowerCase(Locale.ROOT)));
    }

    /**
     * Resolves the trees a class may browse: a tree is included when at least one of
     * its skills is available to the class. The result is ordered with the class's own
     * tree first, the shared {@code general} tree last, and the rest by id between.
     *
     * @param classId the player's class id
     * @return ordered trees the class can learn from (may be empty)
     */
    public List<SkillTree> treesFor(String classId) {
        List<SkillTree> applicable = new ArrayList<>();
        for (SkillTree tree : trees.values()) {
            boolean reachable = tree.skills().stream()
                    .anyMatch(skill -> skill.isAvailableTo(classId));
            if (reachable) {
                applicable.add(tree);
            }
        }

        // Rank: the class's own tree first, the shared "general" tree last, rest between.
        // The class's own tree is its declared skill tree id, falling back to the class id.
        String classTree = classes.byId(classId).map(cls -> cls.skillTreeId()).orElse(classId);
        // Example with class tree "mage": [general, combat, mage, archery] sorts to [mage,
        // archery, combat, general].
        applicable.sort((left, right) -> {
            int leftRank = rank(left.id(), classTree);
            int rightRank = rank(right.id(), classTree);
            // Ranks compare ignoring case, but the tie-break on id is case-sensitive.
            return leftRank != rightRank ? Integer.compare(leftRank, rightRank) : left.id().compareTo(right.id());
        });
        return List.copyOf(applicable);
    }

    private int rank(String treeId, String classTree) {
        if (treeId.equalsIgnoreCase(classTree)) {
            return 0;
        }
        return treeId.equalsIgnoreCase("general") ? 2 : 1;
    }

    /**
     * The primary tree opened for a class — its first applicable tree, or the
     * {@code general} tree when none applies.
     *
     * @param classId the player's class id
     */
    public Optional<SkillTree> forClass(String classId) {
        List<SkillTree> applicable = treesFor(classId);
        if (!applicable.isEmpty()) {
            return Optional.of(applicable.get(0));
        }
        // Falls back to the general tree even when the class can learn nothing in it, and returns
        // empty when no general tree exists.
        return byId("general");
    }

    /** Immutable view of every tree. */
    public List<SkillTree> all() {
        return List.copyOf(trees.values());
    }

    /** Immutable list of tree ids in discovery order. */
    public List<String> ids() {
        return List.copyOf(trees.keySet());
    }

    @Override
    public void stop() {
        trees.clear();
    }
}
