// Stand-in for the Paper server API, written from the plugin's callers.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;
import standin.entity.BaseEntity;
import standin.entity.ServerPlayer;
import standin.entity.WorldImpl;
import standin.inventory.SimpleInventory;

/** The console verbs (one line each); they act only as a player or the console would. */
final class Console {
    private static final Pattern SAY = Pattern.compile("^([A-Za-z0-9_]{1,16}): (.*)$");
    private final StandInServer server;

    Console(StandInServer server) { this.server = server; }

    private void print(String line) { ((StandInServer.ConsoleSender) server.getConsoleSender()).print(line); }

    /** Runs one line on the main thread. */
    void run(String line) {
        if (line.isEmpty()) return;
        Matcher say = SAY.matcher(line);
        if (say.matches()) {
            ServerPlayer player = online(say.group(1));
            if (player != null) chat(player, say.group(2));
            return;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(w[1]);
                case "quit" -> quit(w[1]);
                case "op" -> {
                    server.playerFor(w[1]).setOp(true);
                    print("Made " + w[1] + " a server operator");
                }
                case "click" -> click(w);
                case "view" -> view(w[1]);
                case "close" -> { ServerPlayer p = online(w[1]); if (p != null) p.closeInventory(); }
                case "hold" -> hold(w[1], Integer.parseInt(w[2]));
                case "use" -> use(w);
                case "swap" -> swap(w[1]);
                case "give" -> give(w);
                case "inv" -> inv(w[1]);
                case "wear" -> wear(w[1], Integer.parseInt(w[2]));
                case "spawn" -> spawn(w);
                case "entities" -> entities();
                case "attack" -> attack(w[1], w[2]);
                case "target" -> target(w[1], w[2]);
                case "shoot" -> shoot(w[1], w[2]);
                case "kill" -> kill(w[1]);
                case "tp" -> tp(w);
                case "money" -> money(w);
                case "papi" -> papi(line);
                case "groups" -> groups(w[1]);
                default -> server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            print("Bad line '" + line + "': " + (e.getMessage() == null ? "missing arguments" : e.getMessage()));
        }
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = server.player(name);
        if (player == null || !player.isOnline()) {
            print("No player " + name + " is online");
            return null;
        }
        return player;
    }

    private void chat(ServerPlayer player, String text) {
        if (text.startsWith("/")) {
            server.dispatchCommand(player, text.substring(1));
        } else {
            server.sendMessage(Component.text("<" + player.getName() + "> " + text));
        }
    }

    private void join(String name) {
        ServerPlayer player = server.playerFor(name);
        if (player.isOnline()) {
            print(name + " is already online");
            return;
        }
        player.connect(player.getLocation());
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game"));
        Bukkit.getPluginManager().callEvent(event);
        if (event.joinMessage() != null) server.sendMessage(event.joinMessage());
    }

    private void quit(String name) {
        ServerPlayer player = online(name);
        if (player == null) return;
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(name + " left the game"));
        Bukkit.getPluginManager().callEvent(event);
        player.disconnect();
        if (event.quitMessage() != null) server.sendMessage(event.quitMessage());
    }

    // ------------------------------------------------------------ inventories

    private static boolean empty(ItemStack stack) { return stack == null || stack.getType().isAir() || stack.getAmount() <= 0; }

    private void click(String[] w) {
        ServerPlayer player = online(w[1]);
        if (player == null) return;
        int raw = Integer.parseInt(w[2]);
        String kind = w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "left";
        InventoryView view = player.getOpenInventory();
        Inventory inventory = view.getInventory(raw);
        if (inventory == null) {
            print("No slot " + raw + " in " + player.getName() + "'s open inventory");
            return;
        }
        int slot = view.convertSlot(raw);
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = view.getCursor();
        boolean similar = !empty(current) && !empty(cursor) && current.isSimilar(cursor);
        int key = -1;
        ClickType click;
        InventoryAction action;
        switch (kind) {
            case "left" -> {
                click = ClickType.LEFT;
                // A left click onto a similar stack is always reported as PLACE_ALL here, even
                // when the slot cannot take the whole cursor. The server reports PLACE_SOME then,
                // or NOTHING when the slot is full. The amount moved is capped further down.
                action = empty(current) ? (empty(cursor) ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL)
                        : empty(cursor) ? InventoryAction.PICKUP_ALL : similar ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
            }
            case "right" -> {
                click = ClickType.RIGHT;
                // A right click onto a similar stack that is already full is still reported as
                // PLACE_ONE here, where the server reports NOTHING. The capped move further down
                // then comes to zero.
                action = empty(current) ? (empty(cursor) ? InventoryAction.NOTHING : InventoryAction.PLACE_ONE)
                        : empty(cursor) ? InventoryAction.PICKUP_HALF : similar ? InventoryAction.PLACE_ONE : InventoryAction.SWAP_WITH_CURSOR;
            }
            case "shift_left", "shift_right" -> {
                click = kind.equals("shift_left") ? ClickType.SHIFT_LEFT : ClickType.SHIFT_RIGHT;
                action = empty(current) ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            }
            case "drop" -> {
                click = ClickType.DROP;
                action = empty(current) ? InventoryAction.NOTHING : InventoryAction.DROP_ONE_SLOT;
            }
            case "number" -> {
                click = ClickType.NUMBER_KEY;
                key = Integer.parseInt(w[4]);
                action = empty(current) && empty(view.getBottomInventory().getItem(key)) ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
            }
            default -> throw new IllegalArgumentException("unknown click " + kind);
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, click, action);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) return;
        current = inventory.getItem(slot);
        cursor = view.getCursor();
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(current);
                inventory.setItem(slot, null);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int move = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                if (empty(current)) {
                    ItemStack placed = cursor.clone();
                    placed.setAmount(move);
                    inventory.setItem(slot, placed);
                } else {
                    move = Math.min(move, current.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + move);
                }
                cursor.setAmount(cursor.getAmount() - move);
                view.setCursor(cursor.getAmount() <= 0 ? null : cursor);
            }
            case SWAP_WITH_CURSOR -> {
                inventory.setItem(slot, cursor);
                view.setCursor(current);
            }
            case PICKUP_HALF -> {
                int half = (current.getAmount() + 1) / 2;
                ItemStack taken = current.clone();
                taken.setAmount(half);
                view.setCursor(taken);
                current.setAmount(current.getAmount() - half);
                if (current.getAmount() <= 0) inventory.setItem(slot, null);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = inventory == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                var left = other.addItem(current.clone());
                inventory.setItem(slot, left.isEmpty() ? null : left.values().iterator().next());
            }
            case DROP_ONE_SLOT -> {
                ItemStack one = current.clone();
                one.setAmount(1);
                player.getWorld().dropItemNaturally(player.getLocation(), one);
                current.setAmount(current.getAmount() - 1);
                if (current.getAmount() <= 0) inventory.setItem(slot, null);
            }
            case HOTBAR_SWAP -> {
                ItemStack hotbar = view.getBottomInventory().getItem(key);
                ItemStack moved = empty(current) ? null : current.clone();
                inventory.setItem(slot, empty(hotbar) ? null : hotbar.clone());
                view.getBottomInventory().setItem(key, moved);
            }
            default -> { }
        }
    }

    private static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getType() + " x" + stack.getAmount());
        ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) text.append(" '").append(plain(meta.displayName())).append("'");
        if (meta != null && meta.hasLore()) {
            List<String> lore = new ArrayList<>();
            for (Component line : meta.lore()) lore.add(plain(line));
            text.append(" [").append(String.join(" / ", lore)).append("]");
        }
        return text.toString();
    }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    private void view(String name) {
        ServerPlayer player = online(name);
        if (player == null) return;
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        print(name + " sees '" + (top instanceof SimpleInventory simple ? plain(simple.title()) : "") + "' (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack stack = top.getItem(slot);
            if (!empty(stack)) print("  " + slot + ": " + describe(stack));
        }
        if (!empty(view.getCursor())) print("  cursor: " + describe(view.getCursor()));
    }

    private void inv(String name) {
        ServerPlayer player = online(name);
        if (player == null) return;
        PlayerInventory inventory = player.getInventory();
        print(name + " holds slot " + inventory.getHeldItemSlot());
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!empty(stack)) print("  " + slot + ": " + describe(stack));
        }
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFF_HAND)) {
            ItemStack stack = inventory.getItem(slot);
            if (!empty(stack)) print("  " + slot.name().toLowerCase(Locale.ROOT) + ": " + describe(stack));
        }
    }

    private void hold(String name, int slot) {
        ServerPlayer player = online(name);
        if (player == null) return;
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slots are 0 to 8");
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, slot);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.getInventory().setHeldItemSlot(slot);
    }

    private void use(String[] w) {
        ServerPlayer player = online(w[1]);
        if (player == null) return;
        List<String> options = List.of(w).subList(2, w.length);
        Action action = options.contains("left") ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR;
        ItemStack held = player.getInventory().getItemInMainHand();
        player.setSneaking(options.contains("sneak"));
        try {
            Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(player, action, empty(held) ? null : held, null, EquipmentSlot.HAND));
        } finally {
            player.setSneaking(false);
        }
    }

    private void swap(String name) {
        ServerPlayer player = online(name);
        if (player == null) return;
        PlayerInventory inventory = player.getInventory();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player, inventory.getItemInOffHand(), inventory.getItemInMainHand());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        inventory.setItemInMainHand(event.getMainHandItem());
        inventory.setItemInOffHand(event.getOffHandItem());
    }

    private void give(String[] w) {
        ServerPlayer player = online(w[1]);
        if (player == null) return;
        Material material = Material.matchMaterial(w[2]);
        if (material == null) throw new IllegalArgumentException("unknown material " + w[2]);
        int amount = w.length > 3 ? Integer.parseInt(w[3]) : 1;
        player.getInventory().addItem(new ItemStack(material, amount)).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        print("Gave " + amount + " " + material + " to " + player.getName());
    }

    private void wear(String name, int slot) {
        ServerPlayer player = online(name);
        if (player == null) return;
        PlayerInventory inventory = player.getInventory();
        ItemStack item = inventory.getItem(slot);
        if (empty(item)) throw new IllegalArgumentException("slot " + slot + " is empty");
        String type = item.getType().name();
        PlayerArmorChangeEvent.SlotType armour = type.endsWith("_HELMET") || type.endsWith("_HEAD") || type.endsWith("_SKULL") ? PlayerArmorChangeEvent.SlotType.HEAD
                : type.endsWith("_CHESTPLATE") || type.equals("ELYTRA") ? PlayerArmorChangeEvent.SlotType.CHEST
                : type.endsWith("_LEGGINGS") ? PlayerArmorChangeEvent.SlotType.LEGS
                : type.endsWith("_BOOTS") ? PlayerArmorChangeEvent.SlotType.FEET : null;
        if (armour == null) throw new IllegalArgumentException(type + " is not armour");
        ItemStack old = inventory.getItem(armour.toEquipmentSlot());
        ItemStack worn = item.clone();
        inventory.setItem(armour.toEquipmentSlot(), worn);
        inventory.setItem(slot, empty(old) ? null : old);
        Bukkit.getPluginManager().callEvent(new PlayerArmorChangeEvent(player, worn));
    }

    // ------------------------------------------------------------ entities

    private void spawn(String[] w) {
        EntityType type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
        WorldImpl world = server.mainWorld();
        Location at = w.length >= 5 ? new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])) : world.spawn();
        Entity entity = world.spawnEntity(at, type);
        print("Spawned #" + ((BaseEntity) entity).id() + " " + type);
    }

    private void entities() {
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                Location at = entity.getLocation();
                String health = entity instanceof LivingEntity living ? " " + living.getHealth() + "/" + living.getMaxHealth() : "";
                print("#" + ((BaseEntity) entity).id() + " " + entity.getType() + " '" + entity.getName() + "'" + health
                        + " " + world.getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ()
                        + (entity instanceof Mob mob && mob.getTarget() != null ? " -> #" + ((BaseEntity) mob.getTarget()).id() : ""));
            }
        }
    }

    /** A player by name (online) or an entity by its console id. */
    private BaseEntity resolve(String who) {
        if (who.matches("#\\d+")) who = who.substring(1);
        BaseEntity entity = who.matches("\\d+") ? server.entity(Integer.parseInt(who)) : online(who);
        if (entity == null && who.matches("\\d+")) print("No entity #" + who);
        return entity;
    }

    private void attack(String attackerName, String victimName) {
        BaseEntity attacker = resolve(attackerName);
        BaseEntity victim = resolve(victimName);
        if (attacker == null || victim == null) return;
        if (!(victim instanceof LivingEntity living)) throw new IllegalArgumentException(victim + " cannot be hurt");
        double amount = attacker instanceof LivingEntity hitter ? hitter.getAttribute(Attribute.ATTACK_DAMAGE).getValue() : 1;
        living.damage(amount, attacker);
        print(attacker.getName() + " hit " + victim.getName() + ": " + living.getHealth() + "/" + living.getMaxHealth()
                + (living.isDead() && !(living instanceof ServerPlayer) ? " (dead)" : ""));
    }

    /** The mob picks a target as its AI would; plugins may refuse or change it. */
    private void target(String mobName, String victimName) {
        BaseEntity mob = resolve(mobName);
        BaseEntity victim = resolve(victimName);
        if (!(mob instanceof Mob chooser) || !(victim instanceof LivingEntity living)) return;
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(chooser, living, EntityTargetEvent.TargetReason.CLOSEST_ENTITY);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) chooser.setTarget(event.getTarget());
        print(mob.getName() + (event.isCancelled() ? " may not target " : " targets ") + victim.getName());
    }

    /** The shooter looses an arrow at the victim's middle, as a full bow does (3 blocks a tick); it hits on the next ticks. */
    private void shoot(String shooterName, String victimName) {
        BaseEntity shooter = resolve(shooterName);
        BaseEntity victim = resolve(victimName);
        if (!(shooter instanceof LivingEntity archer) || victim == null) return;
        Vector aim = victim.getLocation().add(0, victim.getHeight() / 2, 0).toVector().subtract(archer.getEyeLocation().toVector());
        archer.launchProjectile(Arrow.class, aim.normalize().multiply(3));
        print(shooter.getName() + " shoots at " + victim.getName());
    }

    private void kill(String who) {
        BaseEntity entity = resolve(who);
        if (entity == null) return;
        if (entity instanceof LivingEntity living) living.setHealth(0); else entity.remove();
        print("Killed " + entity.getName());
    }

    private void tp(String[] w) {
        ServerPlayer player = online(w[1]);
        if (player == null) return;
        World from = player.getWorld();
        World world = w.length > 5 ? server.getWorld(w[5]) : from;
        player.teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
        if (world != from) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(player));
    }

    // ------------------------------------------------------------ Vault, PlaceholderAPI and LuckPerms

    private void money(String[] w) {
        org.bukkit.OfflinePlayer player = server.player(w[1]);
        if (player == null) throw new IllegalArgumentException("unknown player " + w[1]);
        net.milkbowl.vault.economy.Economy economy = server.getServicesManager().load(net.milkbowl.vault.economy.Economy.class);
        if (economy == null) throw new IllegalArgumentException("no economy is registered");
        if (w.length > 2 && economy instanceof MemoryEconomy memory) memory.set(player, Double.parseDouble(w[2]));
        print(player.getName() + " has " + economy.format(economy.getBalance(player)));
    }

    private void papi(String line) {
        String[] parts = line.split("\\s+", 3);
        ServerPlayer player = server.player(parts[1]);
        if (player == null) throw new IllegalArgumentException("unknown player " + parts[1]);
        print(me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, parts.length > 2 ? parts[2] : ""));
    }

    private void groups(String name) {
        org.bukkit.OfflinePlayer player = server.player(name);
        if (player == null) throw new IllegalArgumentException("unknown player " + name);
        List<String> groups = ((LuckPermsPlugin) server.getPluginManager().getPlugin("LuckPerms")).groupsOf(player.getUniqueId());
        print(player.getName() + " is in the LuckPerms groups: " + (groups.isEmpty() ? "(none)" : String.join(", ", groups)));
    }
}
