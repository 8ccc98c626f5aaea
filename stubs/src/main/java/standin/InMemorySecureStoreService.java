// Stand-in for the host's secure store (ISecureStoreService), which keeps the user's secrets: here
// the entries of one run, in memory, by alias.
package standin;

import com.dorsadex.bot.service.ISecureStoreService;
import com.dorsadex.bot.service.SecureEntryDTO;

import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class InMemorySecureStoreService implements ISecureStoreService {

    private final Map<String, SecureEntryDTO> entries = new ConcurrentHashMap<>();

    @Override
    public SecureEntryDTO getEntry(String alias) {
        SecureEntryDTO entry = entries.get(alias);
        if (entry == null) {
            throw new NoSuchElementException("No secure entry with alias '" + alias + "'");
        }
        return entry;
    }

    @Override
    public boolean saveEntry(String alias, String key, String value) {
        return entries.putIfAbsent(alias, new SecureEntryDTO(alias, key, value, new Date())) == null;
    }

    @Override
    public boolean updateEntry(String alias, String key, String value) {
        return entries.computeIfPresent(alias, (a, entry) -> new SecureEntryDTO(a, key, value, new Date())) != null;
    }

    @Override
    public boolean deleteEntry(String alias) {
        return entries.remove(alias) != null;
    }

    @Override
    public boolean resetEntry(String alias) {
        return entries.computeIfPresent(alias, (a, entry) -> new SecureEntryDTO(a, entry.getKey(), null, new Date())) != null;
    }
}
