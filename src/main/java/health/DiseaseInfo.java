/*
 * Holds one disease record as plain mutable fields filled through setters. The getters use display
 * names that differ from the stored fields: getClinicalManifestations reads conSymptoms,
 * getExamination reads checkups and getTreatment reads cure.
 */
package health;

/** One row of the disease table: LocalDataStore fills it, the detail page reads it. */
public class DiseaseInfo {
    /**
     * Stays 0 until setDisid is called; getId returns it as is.
     */
    private int disid;
    /**
     * Text fields start as empty strings. A record whose setters were never called for a field
     * yields "" rather than null, unless a setter stored null.
     */
    private String name = "";
    private String alias = "";
    private String department = "";
    private String description = "";
    private String attention = "";
    private String conSymptoms = "";
    private String cause = "";
    private String symptoms = "";
    private String checkups = "";
    private String diagnosis = "";
    private String cure = "";
    private String prevention = "";

    public void setDisid(int disid) { this.disid = disid; }
    public void setName(String name) { this.name = name; }
    public void setAlias(String alias) { this.alias = alias; }
    public void setDepartment(String department) { this.department = department; }
    public void setDescription(String description) { this.description = description; }
    public void setAttention(String attention) { this.attention = attention; }
    public void setConSymptoms(String conSymptoms) { this.conSymptoms = conSymptoms; }
    public void setCause(String cause) { this.cause = cause; }
    public void setSymptoms(String symptoms) { this.symptoms = symptoms; }
    public void setCheckups(String checkups) { this.checkups = checkups; }
    public void setDiagnosis(String diagnosis) { this.diagnosis = diagnosis; }
    public void setCure(String cure) { this.cure = cure; }
    public void setPrevention(String prevention) { this.prevention = prevention; }

    public int getId() { return disid; }
    public String getName() { return name; }
    /**
     * Returns conSymptoms, which is separate from symptoms (read by getSymptoms); the two are set
     * independently.
     */
    public String getClinicalManifestations() { return conSymptoms; }
    public String getCause() { return cause; }
    public String getSymptoms() { return symptoms; }
    public String getExamination() { return checkups; }
    public String getDiagnosis() { return diagnosis; }
    public String getTreatment() { return cure; }
    public String getPrevention() { return prevention; }
}
