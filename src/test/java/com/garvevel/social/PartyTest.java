/*
 * Takes one party through its life. A creates it and invites B and C, who accept. The test then
 * checks chat, info and teleport, then promotion, kick and leave, and finally disband, all through
 * PartyService lookups by player id.
 */
package com.garvevel.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class PartyTest extends PluginTest {

    private static UUID id(String name) {
        return Bukkit.getPlayerExact(name).getUniqueId();
    }

    @Test
    void formsLeadsAndDisbandsAParty() {
        join("W6PartyA");
        join("W6PartyB");
        join("W6PartyC");
        PartyService parties = service(PartyService.class);
        run("W6PartyA", "W6PartyA: /rpg party create", "W6PartyA: /rpg party invite W6PartyB",
                "W6PartyA: /rpg party invite W6PartyC", "W6PartyB: /rpg party accept", "W6PartyC: /rpg party accept");
        // The same Party object is checked again after A leaves, so it survives its first leader
        // leaving.
        Party party = parties.partyOf(id("W6PartyA")).orElseThrow();
        assertEquals(3, party.size());
        assertTrue(run("W6PartyC", "W6PartyB: /rpg party chat hello all").stream().anyMatch(line -> line.contains("hello all")));
        assertTrue(run("W6PartyA", "W6PartyA: /rpg party info").stream().anyMatch(line -> line.contains("W6PartyC")));

        // C is sent far away, and after party tp the two end up within one block.
        run("W6PartyA", "tp W6PartyC 200 64 200", "W6PartyA: /rpg party tp");
        assertTrue(Bukkit.getPlayerExact("W6PartyC").getLocation().distance(Bukkit.getPlayerExact("W6PartyA").getLocation()) < 1);

        // A must promote B first so that B may kick C. When A leaves, B is the only member and the
        // leader.
        run("W6PartyA", "W6PartyA: /rpg party promote W6PartyB", "W6PartyB: /rpg party kick W6PartyC", "W6PartyA: /rpg party leave");
        assertEquals(id("W6PartyB"), party.leader());
        assertTrue(parties.partyOf(id("W6PartyC")).isEmpty());
        assertEquals(List.of(id("W6PartyB")), List.copyOf(party.memberIds()));

        // Disbanding leaves B with no party.
        run("W6PartyB", "W6PartyB: /rpg party disband");
        assertTrue(parties.partyOf(id("W6PartyB")).isEmpty());
    }
}
