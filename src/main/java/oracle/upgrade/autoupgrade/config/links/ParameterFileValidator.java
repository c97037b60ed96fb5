/*
 * On the first execution, checks that every file path named in each upgrade configuration can be
 * read before the run goes on. For each prefix, generateFileListforUC collects the checklist, the
 * global and local add and delete parameter files, and the before and after action scripts.
 * validateFiles then records a message for each path that fails. When any messages exist, they are
 * sorted and joined into one ConfigurationError, so every bad file is reported together.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

public class ParameterFileValidator extends CLILink {

    /**
     * validateFiles fills this list across all prefixes, and process reads it only once, after its
     * loop.
     */
    private final List<String> invalidFileList;
    private final Language lang;

    public ParameterFileValidator() {
        super();
        this.invalidFileList = new ArrayList<>();
        this.lang = Language.getInstance();
    }

    @Override
    public void process(SettingsGear gear) {
        final UpgLogger logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP",
                                   this.getClass().getName()));
            this.nextLink(gear);
            return;
        }
        logger.debug(this.getClass().getName());
        final Map<String, UpgradeConfig> configMap = gear.getUpgradeConfigMap();

        for (Map.Entry<String, UpgradeConfig> entry : configMap.entrySet()) {
            final String prefix = entry.getKey();
            final UpgradeConfig upgcfg = entry.getValue();
            final List<File> fileList = generateFileListforUC(upgcfg);
            validateFiles(prefix, fileList);
        }

        if (invalidFileList.size() > 0) {
            final String invalidFileText =
                    invalidFileList.stream()
                                    .sorted()
                                    .collect(Collectors.joining(Constants.NEW_LINE));
            final String errorsText = lang.txt("UCM_50", invalidFileText);
            throw new ConfigurationError(errorsText);
        }

        this.nextLink(gear);
    }

    private List<File> generateFileListforUC(final UpgradeConfig upgcfg) {
        final List<File> fileList = new ArrayList<>();

        addFile(fileList, upgcfg.getCheckListFile()               );

        addFile(fileList, upgcfg.getGlobalAddDuringUpgradePFile() );
        addFile(fileList, upgcfg.getGlobalDelDuringUpgradePFile() );
        addFile(fileList, upgcfg.getGlobalAddAfterUpgradePFile()  );
        addFile(fileList, upgcfg.getGlobalDelAfterUpgradePFile()  );

        addFile(fileList, upgcfg.getLocalAddDuringUpgradePFile()  );
        addFile(fileList, upgcfg.getLocalDelDuringUpgradePFile()  );
        addFile(fileList, upgcfg.getLocalAddAfterUpgradePFile()   );
        addFile(fileList, upgcfg.getLocalDelAfterUpgradePFile()   );

        // Before and after actions are optional. A null action is skipped, and an action's script
        // goes through addFile like the other paths.
        for (UserAction action : Arrays.asList(upgcfg.getBeforeAction(),
                                               upgcfg.getAfterAction())) {
            if (action == null) {
                continue;
            }
            addFile(fileList, action.getScript());
        }
        return fileList;
    }


    private void validateFiles(final String     prefix,
                               final List<File> fileList) {

        for (File file : fileList) {

            // A path passes only if it exists, is readable and is a regular file, so a directory
            // fails just as a missing file does.
            if (   !file.exists()
                || !file.canRead()
                || !file.isFile()) {
                invalidFileList.add(lang.txt("UCM_51", prefix, file.getPath()));
            }
        }
    }


    private void addFile(final List<File> fileList, final String fileName) {
        // Null and the literal 'N/A' both mean the setting is absent, so such paths are never
        // checked.
        if (fileName == null || fileName.equals("N/A") ) {
            return;
        }
        fileList.add(new File(fileName));
    }

}
