/*
 * Answers the help subcommand, and its "?" alias, by calling the root command's sendHelp for the
 * sender; the root comes in through the constructor.
 */
package com.garvevel.command.sub;

import com.garvevel.command.RootCommand;
import com.garvevel.command.SubCommand;

import org.bukkit.command.CommandSender;

/** Sends the help listing — see {@link RootCommand#sendHelp}. */
public final class HelpCommand extends SubCommand {

    private final RootCommand root;

    public HelpCommand(RootCommand root) {
        super("help", "garvevel.command.use", false, "?");
        this.root = root;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        root.sendHelp(sender);
    }
}
