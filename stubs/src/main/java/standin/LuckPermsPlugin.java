// Stand-in for the LuckPerms plugin, written from the plugin's callers: an in-memory LuckPerms API
// holding only the calls LuckPermsHook makes (users' inheritance nodes); every other API method
// throws UnsupportedOperationException.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The LuckPerms plugin: registers its API in the services manager; users' saved groups live in memory. */
final class LuckPermsPlugin extends JavaPlugin {
    /** The saved groups of each user; a loaded user edits a copy until it is saved. */
    private final Map<UUID, Set<String>> saved = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        LuckPerms api = proxy(LuckPerms.class, (name, args) -> switch (name) {
            case "getUserManager" -> proxy(UserManager.class, this::users);
            case "getNodeBuilderRegistry" -> proxy(NodeBuilderRegistry.class, (n, a) -> n.equals("forInheritance") ? inheritanceBuilder() : null);
            default -> null;
        });
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
    }

    /** The groups saved for a player, sorted by name. */
    List<String> groupsOf(UUID id) { return saved.getOrDefault(id, Set.of()).stream().sorted().toList(); }

    private Object users(String name, Object[] args) {
        return switch (name) {
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) args[0], new LinkedHashSet<>(saved.getOrDefault((UUID) args[0], Set.of()))));
            case "saveUser" -> {
                User user = (User) args[0];
                Set<String> groups = new LinkedHashSet<>();
                for (Node node : user.data().toCollection()) groups.add(((InheritanceNode) node).getGroupName());
                saved.put(user.getUniqueId(), groups);
                yield CompletableFuture.completedFuture(null);
            }
            default -> null;
        };
    }

    private static User user(UUID id, Set<String> groups) {
        NodeMap data = proxy(NodeMap.class, (name, args) -> switch (name) {
            case "add" -> groups.add(group(args[0])) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
            case "remove" -> groups.remove(group(args[0])) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
            case "toCollection" -> groups.stream().map(LuckPermsPlugin::node).toList();
            default -> null;
        });
        return proxy(User.class, (name, args) -> switch (name) {
            case "getUniqueId" -> id;
            case "data" -> data;
            default -> null;
        });
    }

    private static String group(Object node) {
        if (node instanceof InheritanceNode inheritance) return inheritance.getGroupName();
        // LuckPerms node maps accept any node type, such as permission or meta nodes; this stub
        // rejects all but group nodes, and saveUser likewise casts each node to an inheritance
        // node.
        throw new UnsupportedOperationException("The LuckPerms stand-in holds group nodes only");
    }

    private static InheritanceNode.Builder inheritanceBuilder() {
        String[] group = new String[1];
        InheritanceNode.Builder[] self = new InheritanceNode.Builder[1];
        self[0] = proxy(InheritanceNode.Builder.class, (name, args) -> switch (name) {
            case "group" -> {
                group[0] = (String) args[0];
                yield self[0];
            }
            case "build" -> node(group[0]);
            default -> null;
        });
        return self[0];
    }

    private static InheritanceNode node(String group) {
        return proxy(InheritanceNode.class, (name, args) -> switch (name) {
            case "getGroupName" -> group;
            case "getKey" -> "group." + group;
            // The builder here answers only group and build, so calls that set value, contexts or
            // expiry throw, unlike in LuckPerms, and every node reports value true.
            case "getValue" -> true;
            // Equality here compares group names only, whereas LuckPerms nodes also compare value,
            // contexts and expiry.
            case "equals" -> args[0] instanceof InheritanceNode other && other.getGroupName().equals(group);
            case "hashCode" -> group.hashCode();
            case "toString" -> "group." + group;
            default -> null;
        });
    }

    /** One API object: a call the answer function does not know (it gives null) throws, default methods run as written. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        InvocationHandler handler = (proxy, method, args) -> {
            Object result = answer.apply(method.getName(), args);
            if (result != null) return result;
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            throw new UnsupportedOperationException(type.getSimpleName() + "#" + method.getName() + " is not in the LuckPerms stand-in");
        };
        return (T) Proxy.newProxyInstance(LuckPermsPlugin.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
