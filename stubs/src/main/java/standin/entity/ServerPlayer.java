// Stand-in for the Paper server API, written from the plugin's callers.
package standin.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import standin.inventory.SimpleInventory;
import standin.inventory.SimpleInventoryView;
import standin.inventory.SimplePlayerInventory;

/** A player driven from the console; what it is shown is printed with its name and kept for tests. */
public final class ServerPlayer extends LivingImpl implements Player {
    private final String name;
    private final Predicate<String> permissions;
    private final PlayerInventory inventory = new SimplePlayerInventory(this);
    private final InventoryView craftingView;
    private final List<String> received = new ArrayList<>();
    private InventoryView view;
    private boolean op;
    private boolean online;
    private boolean sneaking;

    /** @param permissions answers whether a non-op holds a node */
    public ServerPlayer(String name, WorldImpl world, Predicate<String> permissions) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                EntityType.PLAYER, world.spawn());
        this.name = name;
        this.permissions = permissions;
        craftingView = new SimpleInventoryView(new SimpleInventory(this, 5, Component.text("Crafting")), inventory, this);
        view = craftingView;
    }

    /** Shows a line to the player: printed with its name and kept. */
    public void receive(String line) {
        synchronized (received) {
            received.add(line);
        }
        System.out.println("[" + name + "] " + line);
    }

    /** Every line the player was shown so far. */
    public List<String> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    /** Puts the player into its world (join). */
    public void connect(Location at) {
        online = true;
        teleport(at);
        ((WorldImpl) getWorld()).add(this);
    }

    /** Takes the player out of its world (quit). */
    public void disconnect() {
        closeInventory();
        online = false;
        ((WorldImpl) getWorld()).remove(this);
    }

    public void setOp(boolean op) { this.op = op; }

    /** Set by the console for the duration of a use. */
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    @Override public String getName() { return name; }

    @Override public boolean hasPermission(String permission) { return op || permissions.test(permission); }

    @Override public boolean isOnline() { return online; }

    @Override public Player getPlayer() { return online ? this : null; }

    @Override public boolean isValid() { return online && !isDead(); }

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (view != craftingView) closeInventory();
        view = new SimpleInventoryView(inventory, this.inventory, this);
        receive("[opened] " + (inventory instanceof SimpleInventory simple ? plain(simple.title()) : ""));
        return view;
    }

    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == craftingView) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        view = craftingView;
        ItemStack cursor = closing.getCursor();
        closing.setCursor(null);
        if (cursor != null) inventory.addItem(cursor).values().forEach(left -> getWorld().dropItemNaturally(getLocation(), left));
        receive("[closed]");
    }

    /**
     * Does nothing here; on Paper this resends the player's inventory to the client.
     */
    @Override public void updateInventory() { }

    /**
     * Always survival in this stub, unlike Paper, which returns the game mode the player is
     * actually in.
     */
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }

    @Override public boolean isSneaking() { return sneaking; }

    /**
     * Both playSound methods ignore every argument and play nothing, unlike Paper, which plays the
     * sound for this player at the location.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { }

    @Override public void playSound(Location location, String sound, float volume, float pitch) { }

    @Override public void sendMessage(String message) { receive(plain(LegacyComponentSerializer.legacySection().deserialize(message))); }

    @Override public void sendMessage(Component message) { receive(plain(message)); }

    @Override public void sendActionBar(Component message) { receive("[action bar] " + plain(message)); }

    @Override
    public void showTitle(Title title) {
        receive("[title] " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    protected void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack stack : inventory.getContents()) if (stack != null) drops.add(stack);
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, Component.text(name + " died"));
        markDead();
        Bukkit.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) {
            inventory.clear();
            for (ItemStack drop : event.getDrops()) if (drop != null) getWorld().dropItemNaturally(getLocation(), drop);
        }
        if (event.deathMessage() != null) Bukkit.getServer().sendMessage(event.deathMessage());
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, ((WorldImpl) getWorld()).spawn());
        // The stub respawns the player at once inside die(), firing the respawn event and
        // teleporting right away, whereas on Paper a dead player stays on the death screen until
        // the client asks to respawn.
        respawn();
        Bukkit.getPluginManager().callEvent(respawn);
        teleport(respawn.getRespawnLocation());
    }
}
