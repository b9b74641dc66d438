/*
 * Holds one drug record as plain mutable string fields filled through setters. The getters read
 * fields under other names: getId reads mid, getName chineseName, getIndications effects,
 * getChemicalComposition chemicals, getAdverseReactions sideEffect and getContraindications
 * contrindiction.
 */
package health;

/** One row of the drug table: LocalDataStore fills it, the detail page reads it. */
public class MedicineInfo {
    /**
     * Every field starts as "", so a getter returns an empty string for anything the filler did
     * not set, unless null was set explicitly.
     */
    private String mid = "";
    private String chineseName = "";
    private String adUrl = "";
    private String image = "";
    private String price = "";
    private String storage = "";
    private String pharmacology = "";
    private String effects = "";
    private String chemicals = "";
    private String interaction = "";
    private String sideEffect = "";
    private String contrindiction = "";
    private String precautions = "";

    public void setMid(String mid) { this.mid = mid; }
    public void setChineseName(String chineseName) { this.chineseName = chineseName; }
    public void setAdUrl(String adUrl) { this.adUrl = adUrl; }
    public void setImage(String image) { this.image = image; }
    public void setPrice(String price) { this.price = price; }
    public void setStorage(String storage) { this.storage = storage; }
    public void setPharmacology(String pharmacology) { this.pharmacology = pharmacology; }
    public void setEffects(String effects) { this.effects = effects; }
    public void setChemicals(String chemicals) { this.chemicals = chemicals; }
    public void setInteraction(String interaction) { this.interaction = interaction; }
    public void setSideEffect(String sideEffect) { this.sideEffect = sideEffect; }
    public void setContrindiction(String contrindiction) { this.contrindiction = contrindiction; }
    public void setPrecautions(String precautions) { this.precautions = precautions; }

    public String getId() { return mid; }
    public String getName() { return chineseName; }
    /**
     * The indications text comes from the effects field set by setEffects.
     */
    public String getIndications() { return effects; }
    public String getChemicalComposition() { return chemicals; }
    public String getInteractions() { return interaction; }
    public String getAdverseReactions() { return sideEffect; }
    /**
     * Reads the field spelled contrindiction, which only setContrindiction writes.
     */
    public String getContraindications() { return contrindiction; }
    public String getPrecautions() { return precautions; }
}
