package com.garvevel.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Job 34 (/rpg guild) and the rank permissions it rests on. */
class GuildTest extends PluginTest {

    @Test
    void guildJob() {
        join("W7GLead");
        join("W7GMate");
        run("CONSOLE", "close W7GLead", "close W7GMate", "money W7GLead 100000");
        assertTrue(run("W7GLead", "W7GLead: /rpg guild create Stone Hounds SH")
                .contains("Guild Stone Hounds [SH] founded for $50,000.00."));
        run("W7GLead", "W7GLead: /rpg guild invite W7GMate");
        assertTrue(run("W7GLead", "W7GMate: /rpg guild accept").contains("W7GMate joined the guild."));
        Guild guild = service(GuildService.class).guildOf(Bukkit.getPlayerExact("W7GMate").getUniqueId()).orElseThrow();

        // Upgrades are paid from the guild bank and raise every member's stats.
        double health = Bukkit.getPlayerExact("W7GMate").getMaxHealth();
        run("W7GLead", "W7GLead: /rpg guild deposit 30000");
        assertTrue(run("W7GMate", "W7GLead: /rpg guild upgrade vitality", "wait 5")
                .contains("W7GLead bought Vitality level 1 for $10,000.00."));
        assertEquals(health + 5, Bukkit.getPlayerExact("W7GMate").getMaxHealth(), 0.01);
        assertEquals(20000, guild.bank(), 0.01);

        // The menu opens the upgrades and the shared storage, which keeps what is put in.
        run("W7GLead", "W7GLead: /rpg guild", "click W7GLead 23");
        assertTrue(run("CONSOLE", "view W7GLead").stream().anyMatch(line -> line.contains("'Vitality (1/5)'")));
        run("W7GLead", "close W7GLead", "give W7GLead DIAMOND 2", "W7GLead: /rpg guild", "click W7GLead 19",
                "click W7GLead 54 shift_left", "close W7GLead");
        assertTrue(guild.storage().stream().anyMatch(stack -> stack != null && stack.getType() == Material.DIAMOND));

        // Kill experience goes to the guild.
        run("CONSOLE", "tp W7GLead 500 64 500");
        String zombie = run("CONSOLE", "spawn ZOMBIE 502 64 500").get(0).split("#")[1].split(" ")[0];
        for (int hit = 0; hit < 40 && !run("CONSOLE", "attack W7GLead " + zombie).get(0).endsWith("(dead)"); hit++) { }
        run("CONSOLE", "wait 2");
        assertEquals(10, guild.experience(), 0.01);
        assertTrue(run("W7GMate", "W7GMate: /rpg guild info").contains("Level: 1 (10/1k)"));
    }

    /** The last member to leave takes the storage back before the guild is dissolved. */
    @Test
    void lastMemberLeavingTakesTheStorageBack() {
        join("W7LLone");
        run("CONSOLE", "wait 30", "close W7LLone", "money W7LLone 60000", "give W7LLone DIAMOND 2");
        run("W7LLone", "W7LLone: /rpg guild create Lone Wolves LW", "W7LLone: /rpg guild", "click W7LLone 19",
                "click W7LLone 54 shift_left", "close W7LLone");
        assertEquals(Material.DIAMOND, service(GuildService.class).byName("Lone Wolves").orElseThrow().storage().get(0).getType());
        run("W7LLone", "W7LLone: /rpg guild leave");
        assertTrue(service(GuildService.class).byName("Lone Wolves").isEmpty());
        assertTrue(Arrays.stream(Bukkit.getPlayerExact("W7LLone").getInventory().getStorageContents())
                .anyMatch(stack -> stack != null && stack.getType() == Material.DIAMOND && stack.getAmount() == 2));
    }

    /** What each rank may do: members deposit and store, officers also withdraw and kick, only the leader disbands. */
    @Test
    void rankPermissions() {
        for (String name : List.of("W7RLead", "W7ROfficer", "W7RMember")) {
            join(name);
            run("CONSOLE", "wait 30", "close " + name, "money " + name + " 60000");
        }
        run("W7RLead", "W7RLead: /rpg guild create Ranked RK", "W7RLead: /rpg guild invite W7ROfficer",
                "W7ROfficer: /rpg guild accept", "W7RLead: /rpg guild invite W7RMember", "W7RMember: /rpg guild accept");
        String refused = "Your rank may not do that.";
        for (String attempt : List.of("kick W7RLead", "withdraw 10", "upgrade vitality", "rank W7ROfficer officer",
                "motd hello", "invite W7GLead", "disband")) {
            assertEquals(List.of(refused), said("W7ROfficer", "W7ROfficer: /rpg guild " + attempt), attempt);
        }
        assertTrue(run("W7ROfficer", "W7ROfficer: /rpg guild deposit 100").contains("W7ROfficer deposited $100.00. Guild bank: $100.00."));

        assertTrue(run("W7RLead", "W7RLead: /rpg guild rank W7ROfficer officer").contains("W7ROfficer is now Officer."));
        assertTrue(run("W7ROfficer", "W7ROfficer: /rpg guild withdraw 50").contains("W7ROfficer withdrew $50.00. Guild bank: $50.00."));
        // An officer cannot raise anyone to their own rank, nor touch the leader.
        assertEquals(List.of(refused), said("W7ROfficer", "W7ROfficer: /rpg guild rank W7RMember officer"));
        assertEquals(List.of(refused), said("W7ROfficer", "W7ROfficer: /rpg guild kick W7RLead"));
        assertEquals(List.of(refused), said("W7ROfficer", "W7ROfficer: /rpg guild disband"));

        // A member may put items into the storage but not take them out. The leader has the storage
        // open meanwhile and closes it last, which keeps the member's deposit.
        run("W7RLead", "W7RLead: /rpg guild", "click W7RLead 19");
        run("W7RMember", "give W7RMember EMERALD 1", "W7RMember: /rpg guild", "click W7RMember 19",
                "click W7RMember 54 shift_left");
        assertTrue(run("W7RMember", "click W7RMember 0 shift_left").contains("Your rank may only deposit into the storage of Ranked."));
        run("W7RMember", "close W7RMember", "close W7RLead");
        Guild guild = service(GuildService.class).byName("Ranked").orElseThrow();
        assertEquals(Material.EMERALD, guild.storage().get(0).getType());

        assertTrue(run("W7ROfficer", "W7ROfficer: /rpg guild kick W7RMember").contains("W7RMember was kicked from the guild."));
        run("W7RLead", "W7RLead: /rpg guild disband");
        assertTrue(service(GuildService.class).byName("Ranked").isEmpty());
    }
}
