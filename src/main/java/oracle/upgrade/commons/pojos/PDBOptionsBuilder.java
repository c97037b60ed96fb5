package oracle.upgrade.commons.pojos;

/**
 * <p>Builder to define the {@link PdbConversionOption PdbConversionOption} needed to convert a non-CDB database to a CDB.</p>
 * <p>{@link PDBOptions PDBOptions} represent the container.</p>
 *
 * <p>Usage:</p>
 * <pre>
 *  PDBOptions options = PDBOptionsBuilder.newBuilder()
 * .targetName("SATURN")
 * .pdbConversionOption(PdbConversionOption.CREATE_AS_CLONE)
 * .build();
 * </pre>
 *
 * @see PDBOptions PDBOptions
 */
public class PDBOptionsBuilder {

    private String targetName;
    private PdbConversionOption conversionOption;

    private PDBOptionsBuilder() {
    }

    /**
     * initialize and return a new builder
     */
    public static PDBOptionsBuilder newBuilder() {
        return new PDBOptionsBuilder();
    }

    /**
     * <strong>mandatory</strong>the name used for the PDB creation
     *
     * @param val the name
     */
    public PDBOptionsBuilder targetName(String val) {
        // the name of the pdb is stored in uppercase
        this.targetName = val.toUpperCase();
        return this;
    }

    /**
     * <strong>mandatory</strong>sets the conversion option
     *
     * @param val the conversion option
     */
    public PDBOptionsBuilder pdbConversionOption(PdbConversionOption val) {
        this.conversionOption = val;
        return this;
    }

    /**
     * @return the {@link PDBOptions PDBOptions} object
     */
    public PDBOptions build() {
        return new PDBOptions(this);
    }

    public String getTargetName() {
        return targetName;
    }

    public PdbConversionOption getConversionOption() {
        return conversionOption;
    }
}
