/*
 * Answers PlaceholderAPI requests for a player's values from the plugin's services: the inner
 * expansion forwards each request to resolve, which picks the answering service by name and falls
 * through to profileValue for the profile names. Names are matched without regard to case, and a
 * name no branch recognises yields null rather than an empty string. Display names held as
 * MiniMessage markup and the progress bar are turned into legacy section-sign text before they are
 * returned. The bar's symbols and length are plain fields that configureBar may change between
 * requests.
 */
package com.garvevel.hook;

import com.garvevel.core.service.Service;
import com.garvevel.core.util.Numbers;
import com.garvevel.dungeon.DungeonInstance;
import com.garvevel.dungeon.DungeonService;
import com.garvevel.economy.BankService;
import com.garvevel.pet.PetInstance;
import com.garvevel.pet.PetService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;
import com.garvevel.quest.QuestService;
import com.garvevel.social.Guild;
import com.garvevel.social.GuildService;
import com.garvevel.social.Party;
import com.garvevel.social.PartyService;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * The {@code %garvevel_<name>%} placeholders of PlaceholderAPI. Built only when PlaceholderAPI is
 * installed; the expansion is registered on start and removed on stop.
 *
 * <p>Names: level, max_level, experience, required, progress, progress_bar, class, skill_points,
 * attribute_points, playtime; guild, guild_tag, guild_level, guild_progress; party_size,
 * party_leader, party_max; pet, pet_level, pet_progress; quests, quests_max; dungeon,
 * dungeon_stage, dungeon_lives, dungeon_time; bank. Display names come out as legacy text.
 * A player without a loaded profile gets empty values for the profile ones.</p>
 */
public final class PlaceholderHook implements Service {

    /**
     * Serialises with section-sign colour codes, so colours survive in plain-string placeholder
     * output.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    /**
     * Acts as the gate in profileValue: a name in this set but without its own case there falls to
     * the playtime branch, so each entry needs a matching case.
     */
    private static final Set<String> PROFILE_NAMES = Set.of("level", "experience", "required", "progress",
            "progress_bar", "class", "skill_points", "attribute_points", "playtime");

    private final Plugin plugin;
    private final ProfileService profiles;
    private final LevelService levels;
    private final GuildService guilds;
    private final PartyService parties;
    private final PetService pets;
    private final QuestService quests;
    private final DungeonService dungeons;
    private final BankService bank;
    /**
     * Created with the hook and registered only in start, so nothing reaches resolve before then.
     */
    private final Expansion expansion = new Expansion();

    /**
     * Both symbols default to the same character; bar tells the two parts apart by colour alone.
     */
    private String barFilled = "|";
    private String barEmpty = "|";
    private int barLength = 20;

    public PlaceholderHook(Plugin plugin, ProfileService profiles, LevelService levels, GuildService guilds,
                           PartyService parties, PetService pets, QuestService quests,
                           DungeonService dungeons, BankService bank) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.levels = levels;
        this.guilds = guilds;
        this.parties = parties;
        this.pets = pets;
        this.quests = quests;
        this.dungeons = dungeons;
        this.bank = bank;
    }

    /** The progress bar's symbols and its number of segments (at least one). */
    public void configureBar(String filled, String empty, int length) {
        this.barFilled = filled;
        this.barEmpty = empty;
        // A length of zero or less would leave bar with nothing to draw, so it is raised to one
        // segment.
        this.barLength = Math.max(1, length);
    }

    @Override
    public void start() {
        // A refused registration is only logged; the hook keeps running and answers nothing.
        if (!expansion.register()) {
            plugin.getLogger().warning("PlaceholderAPI refused the garvevel placeholders.");
        }
    }

    @Override
    public void stop() {
        expansion.unregister();
    }

    /** The value of one placeholder, or {@code null} for a name this hook does not know. */
    String resolve(OfflinePlayer player, String params) {
        // PlaceholderAPI may ask without a player, for example from the console, and that gets an
        // empty value for every name.
        if (player == null) {
            return "";
        }
        UUID id = player.getUniqueId();
        // Lowercased once here, so every case label and the PROFILE_NAMES lookup compare against
        // lower-case names.
        String name = params.toLowerCase(Locale.ROOT);
        switch (name) {
            // Each grouped case looks its source up once and returns an empty value when the
            // player has none, before the inner switch picks the field.
            case "guild", "guild_tag", "guild_level", "guild_progress" -> {
                Optional<Guild> guild = guilds.guildOf(id);
                if (guild.isEmpty()) {
                    return "";
                }
                return switch (name) {
                    case "guild" -> guild.get().name();
                    case "guild_tag" -> guild.get().tag();
                    case "guild_level" -> String.valueOf(guild.get().level());
                    default -> guilds.progressOf(guild.get());
                };
            }
            case "party_size", "party_leader" -> {
                Optional<Party> party = parties.partyOf(id);
                if (party.isEmpty()) {
                    // A player outside any party counts as a party of zero, so numeric uses of
                    // party_size still get a number.
                    return name.equals("party_size") ? "0" : "";
                }
                if (name.equals("party_size")) {
                    return String.valueOf(party.get().size());
                }
                // The leader may never have joined this server, in which case no name is known and
                // the value is empty.
                String leader = Bukkit.getOfflinePlayer(party.get().leader()).getName();
                return leader == null ? "" : leader;
            }
            case "party_max" -> {
                return String.valueOf(parties.maximumSize());
            }
            case "pet", "pet_level", "pet_progress" -> {
                Optional<PetInstance> pet = pets.activePet(id);
                if (pet.isEmpty()) {
                    return "";
                }
                return switch (name) {
                    case "pet" -> legacy(pets.displayNameOf(pet.get()));
                    case "pet_level" -> String.valueOf(pet.get().level());
                    default -> pets.progressOf(pet.get());
                };
            }
            case "quests" -> {
                return String.valueOf(quests.activeCount(id));
            }
            case "quests_max" -> {
                return String.valueOf(quests.maximumActiveQuests());
            }
            // Run-wide values come from the player's current run, so they are empty whenever
            // dungeons.runOf finds none.
            case "dungeon", "dungeon_stage", "dungeon_lives", "dungeon_time" -> {
                Optional<DungeonInstance> run = dungeons.runOf(id);
                if (run.isEmpty()) {
                    return "";
                }
                DungeonInstance instance = run.get();
                return switch (name) {
                    case "dungeon" -> legacy(instance.definition().displayName());
                    case "dungeon_stage" -> instance.currentStage() == null ? "-" : instance.currentStage().name();
                    case "dungeon_lives" -> String.valueOf(instance.livesRemaining());
                    // A negative remaining time marks a run with no time limit and is shown as an
                    // infinity sign rather than a duration.
                    default -> instance.remainingSeconds() < 0 ? "∞" : Numbers.duration(instance.remainingSeconds());
                };
            }
            case "bank" -> {
                return bank.describe(id);
            }
            case "max_level" -> {
                return String.valueOf(levels.maxLevel());
            }
            // Every remaining name, known or not, goes to profileValue, which decides between a
            // value and null.
            default -> {
                return profileValue(id, name);
            }
        }
    }

    private String profileValue(UUID id, String name) {
        // Returning null here, before any profile lookup, keeps unknown names apart from known
        // names whose profile is not loaded.
        if (!PROFILE_NAMES.contains(name)) {
            return null;
        }
        PlayerProfile profile = profiles.find(id).orElse(null);
        // A known profile name whose profile is not in memory gives an empty value, as the class
        // comment promises.
        if (profile == null) {
            return "";
        }
        return switch (name) {
            case "level" -> String.valueOf(profile.level());
            case "experience" -> Numbers.compact(profile.experience());
            case "required" -> Numbers.compact(levels.requiredFor(profile.level()));
            case "progress" -> Numbers.percent(levels.progress(profile));
            case "progress_bar" -> bar(levels.progress(profile));
            case "class" -> profile.hasClass() ? profile.classId() : "";
            case "skill_points" -> String.valueOf(profile.skillPoints());
            case "attribute_points" -> String.valueOf(profile.attributePoints());
            // Only playtime reaches this branch, because the gate above admits just the set's
            // names.
            default -> Numbers.duration(profile.playtimeSeconds());
        };
    }

    /** The filled part in green and the rest in dark gray, as both symbols may be the same. */
    private String bar(double progress) {
        // Progress is clamped to 0..1 before scaling, so filled stays within 0..barLength and the
        // empty repeat count never goes negative; with barLength 20 and progress 0.37, 7.4 rounds
        // to 7 filled and 13 empty, while progress 1.2 gives 20 filled and 0 empty.
        int filled = (int) Math.round(Math.max(0.0D, Math.min(1.0D, progress)) * barLength);
        return LEGACY.serialize(Component.text(barFilled.repeat(filled), NamedTextColor.GREEN)
                .append(Component.text(barEmpty.repeat(barLength - filled), NamedTextColor.DARK_GRAY)));
    }

    private static String legacy(String markup) {
        // Parses the markup with MiniMessage first, so its tags become legacy colour codes instead
        // of appearing as text.
        return LEGACY.serialize(MiniMessage.miniMessage().deserialize(markup));
    }

    /** The registered expansion; every request goes back to the hook. */
    private final class Expansion extends PlaceholderExpansion {

        @Override
        public String getIdentifier() {
            // Gives the prefix of every placeholder name, as in %garvevel_level%.
            return "garvevel";
        }

        @Override
        public String getAuthor() {
            return "GarveVel";
        }

        @Override
        public String getVersion() {
            return plugin.getDescription().getVersion();
        }

        @Override
        public boolean persist() {
            // Asks PlaceholderAPI to keep the expansion registered across its own expansion
            // reloads, since the hook registers it only once in start.
            return true;
        }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            // Delegates so the outer hook's services and bar settings serve every request; a null
            // result reaches PlaceholderAPI unchanged.
            return resolve(player, params);
        }
    }
}
