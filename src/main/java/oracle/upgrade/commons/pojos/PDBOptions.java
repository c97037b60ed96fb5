/*
 * Holds a target PDB name and a conversion option. Only classes in this package can call the
 * constructor, which is used by the builder. The values are copied from the builder when build
 * runs, so later changes to the builder do not affect an object already built.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * Immutable pojo
 * requires a builder {@link PDBOptionsBuilder PDBOptionsBuilder} to be created
 * It holds the PDB options
 */
public class PDBOptions implements Serializable {

    private static final long serialVersionUID = -2070261164797118500L;
    private final String targetName;
    private final PdbConversionOption conversionOption;

    PDBOptions(PDBOptionsBuilder builder) {
        this.targetName = builder.getTargetName();
        this.conversionOption = builder.getConversionOption();
    }

    public String getTargetName() {
        return targetName;
    }

    public PdbConversionOption getConversionOption() {
        return conversionOption;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("targetName [")
                .append(this.getTargetName())
                .append("]")
                .append(" conversionOption [")
                .append(this.getConversionOption())
                .append("]")
                .toString();
    }
}
