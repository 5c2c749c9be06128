// Stand-in for Vault with an economy plugin behind it: registers an in-memory Economy in which
// every balance starts at 0.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Withdrawals are synchronized: each reads the balance, fails without changing it when short, or
 * otherwise stores the reduced balance. getBank exposes the same bank, whose set overwrites any
 * balance directly.
 */
public final class VaultPlugin extends JavaPlugin {
    private final Bank bank = new Bank();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal);
    }

    public Bank getBank() {
        return bank;
    }

    public static final class Bank implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public String getName() {
            return "StandInBank";
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return getBalance(player) >= amount;
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (balance < amount) {
                return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            }
            set(player, balance - amount);
            return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        public void set(OfflinePlayer player, double balance) {
            balances.put(player.getUniqueId(), balance);
        }
    }
}
