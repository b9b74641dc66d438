/*
 * Loads provinces and their cities from a text asset into a process-wide singleton, keeping the
 * file's order. init must be called once with a Context before getProvinces or getCities return
 * anything. The getters read the map with no lock.
 */
package region;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provinces and their cities, read once from assets/region.txt: one province a line, its cities
 * after it, separated by spaces. A province with no cities gives null from getCities.
 */
public class CityRepository {
    private static CityRepository instance;
    private final Map<String, List<String>> regions = new LinkedHashMap<>();

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized CityRepository getInstance() {
        if (instance == null) {
            instance = new CityRepository();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // A filled map makes later calls do nothing. After a failed or empty read the map stays
        // empty, so the next call tries again.
        if (!regions.isEmpty()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("region.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first keeps leading spaces from producing an empty first name. A blank
                // line splits to [""] and is skipped. For example, "A B C" becomes key A with
                // cities [B, C].
                String[] names = line.trim().split("\\s+");
                if (names[0].isEmpty()) {
                    continue;
                }
                List<String> cities = new ArrayList<>(Arrays.asList(names).subList(1, names.length));
                // A repeated province replaces the earlier city list but keeps its first position
                // in the order.
                regions.put(names[0], cities.isEmpty() ? null : cities);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<String> getProvinces() {
        // A copy in file order; it is empty before init.
        return new ArrayList<>(regions.keySet());
    }

    public List<String> getCities(String province) {
        // Returns the stored list itself, so changes made by the caller alter the cached data. An
        // unknown province gives null.
        return regions.get(province);
    }
}
