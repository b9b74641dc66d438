package disease;

import java.util.Comparator;

/** Orders rows by index letter, "#" last, then by the pinyin of the name. */
public class PinyinComparator implements Comparator<DiseaseItem> {

    @Override
    public int compare(DiseaseItem a, DiseaseItem b) {
        if (!a.getLetter().equals(b.getLetter())) {
            if (a.getLetter().equals("#")) {
                return 1;
            }
            if (b.getLetter().equals("#")) {
                return -1;
            }
            return a.getLetter().compareTo(b.getLetter());
        }
        DiseaseRepository pinyin = DiseaseRepository.getInstance();
        return pinyin.toPinyin(a.getName()).compareTo(pinyin.toPinyin(b.getName()));
    }
}
