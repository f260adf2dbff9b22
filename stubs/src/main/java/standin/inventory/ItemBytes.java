// Stand-in for the Paper server API, written from the plugin's callers: the byte form of an item stack.
package standin.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Encodes type, amount and meta (name and lore as MiniMessage, model data, unbreakable, flags,
 * enchantments, persistent data) and reads them back.
 */
public final class ItemBytes {

    private static final int MAGIC = 0x47564931; // "GVI1"
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private ItemBytes() {
    }

    public static byte[] encode(ItemStack stack) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The layout written here is this stub's own, so its bytes don't match what Paper's
            // ItemStack.serializeAsBytes writes (compressed NBT) and can't be exchanged with it.
            out.writeInt(MAGIC);
            writeString(out, stack.getType().name());
            out.writeInt(stack.getAmount());
            out.writeBoolean(stack.hasItemMeta());
            if (stack.hasItemMeta()) {
                writeMeta(out, (SimpleItemMeta) stack.getItemMeta());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack decode(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not an encoded item stack");
            Material type = Material.valueOf(readString(in));
            ItemStack stack = new ItemStack(type, in.readInt());
            if (in.readBoolean()) {
                ItemMeta meta = SimpleItemMeta.forType(type);
                readMeta(in, (SimpleItemMeta) meta);
                stack.setItemMeta(meta);
            }
            return stack;
        } catch (IOException e) {
            throw new IllegalArgumentException("Corrupt item bytes", e);
        }
    }

    private static void writeMeta(DataOutputStream out, SimpleItemMeta meta) throws IOException {
        out.writeBoolean(meta.displayName != null);
        if (meta.displayName != null) writeString(out, MINI.serialize(meta.displayName));
        out.writeInt(meta.lore == null ? -1 : meta.lore.size());
        if (meta.lore != null) {
            for (Component line : meta.lore) writeString(out, MINI.serialize(line));
        }
        out.writeBoolean(meta.customModelData != null);
        if (meta.customModelData != null) out.writeInt(meta.customModelData);
        out.writeBoolean(meta.unbreakable);
        out.writeByte(meta.glint == null ? -1 : meta.glint ? 1 : 0);
        out.writeInt(meta.flags.size());
        for (ItemFlag flag : meta.flags) writeString(out, flag.name());
        out.writeInt(meta.enchants.size());
        for (Map.Entry<Enchantment, Integer> e : meta.enchants.entrySet()) {
            writeString(out, e.getKey().getKey().toString());
            out.writeInt(e.getValue());
        }
        Map<NamespacedKey, Object> raw = meta.data.raw();
        out.writeInt(raw.size());
        for (Map.Entry<NamespacedKey, Object> e : raw.entrySet()) {
            writeString(out, e.getKey().toString());
            Object v = e.getValue();
            // Only byte, int, long and string persistent values can be encoded, and any other type
            // throws, whereas Paper's byte form keeps every persistent data type, such as doubles,
            // arrays and nested containers.
            if (v instanceof Byte b) { out.writeByte(0); out.writeByte(b); }
            else if (v instanceof Integer i) { out.writeByte(2); out.writeInt(i); }
            else if (v instanceof Long l) { out.writeByte(3); out.writeLong(l); }
            else if (v instanceof String s) { out.writeByte(6); writeString(out, s); }
            else throw new IllegalArgumentException("Unsupported data value " + v);
        }
    }

    private static void readMeta(DataInputStream in, SimpleItemMeta meta) throws IOException {
        if (in.readBoolean()) meta.displayName = MINI.deserialize(readString(in));
        int loreSize = in.readInt();
        if (loreSize >= 0) {
            List<Component> lore = new ArrayList<>(loreSize);
            for (int i = 0; i < loreSize; i++) lore.add(MINI.deserialize(readString(in)));
            meta.lore = lore;
        }
        if (in.readBoolean()) meta.customModelData = in.readInt();
        meta.unbreakable = in.readBoolean();
        byte glint = in.readByte();
        meta.glint = glint < 0 ? null : glint == 1;
        for (int i = in.readInt(); i > 0; i--) meta.flags.add(ItemFlag.valueOf(readString(in)));
        for (int i = in.readInt(); i > 0; i--) {
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(readString(in)));
            int level = in.readInt();
            if (enchantment != null) meta.enchants.put(enchantment, level);
        }
        for (int i = in.readInt(); i > 0; i--) {
            NamespacedKey key = NamespacedKey.fromString(readString(in));
            Object value = switch (in.readByte()) {
                case 0 -> in.readByte();
                case 2 -> in.readInt();
                case 3 -> in.readLong();
                case 6 -> readString(in);
                default -> throw new IOException("Unknown data tag");
            };
            meta.data.raw().put(key, value);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
