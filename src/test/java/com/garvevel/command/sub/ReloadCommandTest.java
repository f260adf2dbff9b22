/*
 * Edits the reload reply in messages.yml, runs the "rl" alias, and expects the edited text, which
 * shows that reload reads the files again. The finally block writes back the original and reloads,
 * so later tests see the normal messages.
 */
package com.garvevel.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvevel.PluginTest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReloadCommandTest extends PluginTest {
    @Test
    void reloadReadsTheEditedFilesAgain() throws IOException {
        Path messages = plugin.getDataFolder().toPath().resolve("messages.yml");
        String original = Files.readString(messages, StandardCharsets.UTF_8);
        try {
            Files.writeString(messages, original.replace("<green>Reloaded in <white><millis></white> ms.",
                    "<green>W1 reload done."), StandardCharsets.UTF_8);
            // The reply lacks the <green> tag, so message markup is removed before sending.
            assertEquals(List.of("W1 reload done."), run("CONSOLE", "rpg rl"));
        } finally {
            Files.writeString(messages, original, StandardCharsets.UTF_8);
            run("CONSOLE", "rpg reload");
        }
    }
}
