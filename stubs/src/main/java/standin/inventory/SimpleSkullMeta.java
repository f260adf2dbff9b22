// Stand-in for the Paper server API, written from the plugin's callers: a player head's meta.
package standin.inventory;

import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** Item meta plus the owning player. */
public final class SimpleSkullMeta extends SimpleItemMeta implements SkullMeta {

    private OfflinePlayer owner;

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public SimpleSkullMeta clone() {
        return (SimpleSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(owner, ((SimpleSkullMeta) o).owner);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(owner);
    }
}
