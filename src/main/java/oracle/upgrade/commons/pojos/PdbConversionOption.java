/*
 * Models how a pluggable database is to be placed: a base mode of COPY, MOVE or NOCOPY, plus a
 * file_name_convert clause taken from configuration. One regex checks that clause, which must be
 * either NONE or a parenthesised list of quoted name pairs. validate applies the regex to the
 * option alone, and validateTargetCDB checks that a NONE clause is backed by target container
 * parameters. getCopyRecords splits a pair list into old-to-new name records. The two factories
 * shown build only COPY and NOCOPY instances.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SourceDBValidator;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class PdbConversionOption implements Serializable {
    private static final Language lang = Language.getInstance();

    private static final long serialVersionUID = 8274534680849440917L;

    public static class CRecord implements Serializable {
        private static final long serialVersionUID = 2597071141829606037L;
        private final String oldName;
        private final String newName;

        public CRecord(String oldName, String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }

        public String getOldName() {
            return oldName;
        }

        public String getNewName() {
            return newName;
        }

        @Override
        public String toString() {
            return this.oldName + "->" + this.newName;
        }
    }

    /**
     * Accepts, ignoring case and surrounding blanks, file_name_convert = NONE or ('a','b'[,
     * 'c','d' ...]). Each pair must be followed either by a comma before another quote or by the
     * closing parenthesis. Group 1 captures the whole value after the equals sign.
     */
    private static final Pattern pdbCopyOptionPattern = Pattern.compile("^\\s*file_name_convert\\s*=\\s*(NONE|\\((\\s*'[^']+'\\s*,\\s*'[^']+'\\s*((,\\s*(?='))|(\\s*(?=\\)))))+\\))\\s*$", Pattern.CASE_INSENSITIVE);
    private static final String NONE = "NONE";

    public enum BaseOption {
        COPY,
        MOVE,
        NOCOPY;
    }

    private final BaseOption baseOption;
    private final String fileNameConvert;

    private PdbConversionOption(BaseOption baseOption, String fileNameConvert) {
        this.baseOption = baseOption;
        this.fileNameConvert = fileNameConvert;
    }

    public String getFileNameConvert() {
        return this.fileNameConvert;
    }

    public static PdbConversionOption createNoCopyInstanceForEmptyConfigFile() {
        return new PdbConversionOption(BaseOption.NOCOPY, "N/A");
    }

    /**
     * Rejects null and the N/A marker used by the NOCOPY factory, so a COPY built here always
     * carries a clause string of its own.
     */
    public static PdbConversionOption createCopyInstanceForConfigFile(String userConfigParam) {
        if (userConfigParam == null || userConfigParam.equals("N/A")) {
            throw new IllegalArgumentException("");
        }
        return new PdbConversionOption(BaseOption.COPY, userConfigParam);
    }

    public boolean validate(UpgLogger logger, boolean logFailure) {
        // NOCOPY with the N/A marker needs no clause. MOVE is reported invalid on the next line.
        if (baseOption == BaseOption.NOCOPY && fileNameConvert.equals("N/A")) return true;
        if (baseOption == BaseOption.MOVE) return false;
        final Matcher pdbCopyOptionMatcher = pdbCopyOptionPattern.matcher(fileNameConvert);
        // Valid only for COPY with a clause that matches the pattern. find() is enough because the
        // pattern is anchored at both ends.
        final boolean pdbCopyOptionOK = baseOption == BaseOption.COPY && pdbCopyOptionMatcher.find();
        if (!pdbCopyOptionOK && logFailure) {
            logger.error(
                    lang.entxt("INVALID_VALUE", ConfigParameters.targetPdbCopyOption.getName(), fileNameConvert),
                    lang.txt("INVALID_VALUE", ConfigParameters.targetPdbCopyOption.getName(), fileNameConvert)
            );
        }
        return pdbCopyOptionOK;
    }

    public boolean validateTargetCDB(SourceDBValidator targetCDB, UpgLogger logger) {
        // Only a COPY whose clause is file_name_convert = NONE needs support from the target. A
        // pair list or a non-matching clause passes here, and its syntax is left to validate.
        if (baseOption == BaseOption.NOCOPY || baseOption == BaseOption.MOVE) return true;
        boolean noneOption = false;
        final Matcher pdbCopyOptionMatcher = pdbCopyOptionPattern.matcher(fileNameConvert);
        if (pdbCopyOptionMatcher.find()) {
            final String pdbConvertClauseValue = pdbCopyOptionMatcher.group(1);
            noneOption = pdbConvertClauseValue.equalsIgnoreCase(NONE);
        }
        if (!noneOption) return true;
        final Optional<String> dbCreateFileDest = targetCDB.getParameterValue("DB_CREATE_FILE_DEST");
        final Optional<String> pdbFileNameConvert = targetCDB.getParameterValue("PDB_FILE_NAME_CONVERT");
        // With NONE, the target CDB must report DB_CREATE_FILE_DEST or PDB_FILE_NAME_CONVERT;
        // either one is enough.
        final boolean targetParametersOK = dbCreateFileDest.isPresent() || pdbFileNameConvert.isPresent();
        if (!targetParametersOK) {
            logger.error(
                    lang.entxt("INVALID_VALUE", ConfigParameters.targetPdbCopyOption.getName(), fileNameConvert),
                    lang.txt("INVALID_VALUE", ConfigParameters.targetPdbCopyOption.getName(), fileNameConvert)
            );
        }
        return targetParametersOK;
    }

    public String getCopyNoCopyExpression() {
        if (baseOption == BaseOption.NOCOPY) return baseOption.name();
        if (baseOption == BaseOption.COPY) return baseOption.name() + " " + fileNameConvert;
        // MOVE has no expression and yields an empty string.
        return "";
    }

    public BaseOption getBaseOption() {
        return baseOption;
    }

    public Optional<List<CRecord>> getCopyRecords() {
        final Matcher pdbCopyOptionMatcher = pdbCopyOptionPattern.matcher(getFileNameConvert());
        // find() runs first, so group(1) is read only after a successful match.
        final boolean noneOption = pdbCopyOptionMatcher.find() && pdbCopyOptionMatcher.group(1).equalsIgnoreCase(NONE);
        if (getBaseOption() == BaseOption.NOCOPY || noneOption) return Optional.empty();
        List<CRecord> list = new ArrayList<>();
        String fnc = this.getFileNameConvert();
        // Example: ('/a/','/b/', '/c/' ,'/d/') leaves the inner text '/a/','/b/', '/c/' ,'/d/'.
        // The replaceAll turns each quote-comma-quote gap into ','. Dropping the quotes gives
        // /a/,/b/,/c/,/d/, which splits into four names.
        String dirtyPairs = fnc.substring(fnc.indexOf("(") + 1, fnc.lastIndexOf(")"));
        String pairs = dirtyPairs.replaceAll("'\\s*,\\s*'?", "','").trim();
        pairs = pairs.replace("'", "");
        String[] sPairs = pairs.split(",");
        // Steps two at a time, taking each even entry as the old name and the next entry as the
        // new name, so the example above gives /a/->/b/ and /c/->/d/.
        for (int i = 0; i < sPairs.length; i += 2) {
            list.add(new CRecord(sPairs[i], sPairs[i+1]));
        }
        return Optional.of(list);
    }

    @Override
    public String toString() {
        return getCopyNoCopyExpression();
    }
}
