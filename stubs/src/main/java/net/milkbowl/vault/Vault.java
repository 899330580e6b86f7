// Stand-in for the Vault plugin: built into the stand-in server, it registers an in-memory
// Economy with the ServicesManager when enabled. Balances start at 0 and last until the stop.
package net.milkbowl.vault;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {

    @Override
    public void onEnable() {
        // Vault itself brings no economy and only bridges economy plugins; this stub serves an
        // in-memory one of its own.
        getServer().getServicesManager().register(Economy.class, new Balances());
    }

    private static final class Balances implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();

        @Override
        public String getName() {
            return "Stand-in economy";
        }

        @Override
        public String format(double amount) {
            return String.format("$%.2f", amount);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return getBalance(player) >= amount;
        }

        /**
         * Gives a boolean where Vault's Economy gives an EconomyResponse.
         */
        @Override
        public boolean withdrawPlayer(OfflinePlayer player, double amount) {
            if (!has(player, amount)) {
                return false;
            }
            balances.put(player.getUniqueId(), getBalance(player) - amount);
            return true;
        }

        @Override
        public boolean depositPlayer(OfflinePlayer player, double amount) {
            balances.put(player.getUniqueId(), getBalance(player) + amount);
            return true;
        }
    }
}
