package disease;

/** One row of the disease or drug list: id, name and the index letter of its pinyin. */
public class DiseaseItem {
    private Integer id;
    private String name;
    private String letter;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }
}
