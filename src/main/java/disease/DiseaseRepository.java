package disease;

import android.icu.text.Transliterator;

/** Turns a Chinese name into its toneless pinyin, syllables run together ("感冒" gives "ganmao"). */
public class DiseaseRepository {
    private static DiseaseRepository instance;
    private Transliterator transliterator;

    public static synchronized DiseaseRepository getInstance() {
        if (instance == null) {
            instance = new DiseaseRepository();
        }
        return instance;
    }

    private DiseaseRepository() {
        transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
    }

    public String toPinyin(String chinese) {
        return transliterator.transliterate(chinese).replace(" ", "");
    }
}
