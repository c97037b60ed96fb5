/*
 * Builds a fixed chain of zip links when the zip option is set and starts it at the first link;
 * each link works on one shared ZipContainer. When zip is off, the gear just passes to the next
 * link. On the zip path this class never calls nextLink.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipAlertLogs;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipCfgtoollogs;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipConfigFile;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipContainer;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipDatapatch;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipInitSettings;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipLink;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipPFiles;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipSID;
import oracle.upgrade.commons.io.StdUtil;

/**
 * This class creates Zip with log files
 */
public class ZipMaker extends CLILink {
    @Override
    public void process(SettingsGear gear) {
        // The debug trace goes to standard error, not standard output.
        if (gear.isDebug()) {
            StdUtil.errPrintln(this.getClass().getName());
        }

        if (!gear.isZip()) {
            nextLink(gear);
            return;
        }

        ZipContainer zipContainer = new ZipContainer(gear);

        List<ZipLink> links = Arrays.asList(new ZipLink[]{
                new ZipInitSettings(),
                new ZipConfigFile(),
                new ZipCfgtoollogs(),
                new ZipSID(),
                new ZipDatapatch(),
                new ZipAlertLogs(),
                new ZipPFiles()
        });

        // Connects each link to the one after it in list order, so the array order is the
        // processing order; the last link gets no successor from this loop.
        for (int i = 0; i < links.size() - 1; i++) {
            links.get(i).setNextLink(links.get(i + 1));
        }

        // Only the first link is started here; the rest run as far as each link passes control on.
        links.get(0).process(zipContainer);
    }
}
