// Stand-in for the Vault plugin's economy API, written from the plugin's callers.
package net.milkbowl.vault.economy;

/** The outcome of a balance change. */
public class EconomyResponse {

    /** Whether the change happened. */
    public enum ResponseType {
        SUCCESS, FAILURE
    }

    private final ResponseType type;

    public EconomyResponse(ResponseType type) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
