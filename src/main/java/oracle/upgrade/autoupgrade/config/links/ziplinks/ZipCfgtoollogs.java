package oracle.upgrade.autoupgrade.config.links.ziplinks;

import oracle.upgrade.commons.context.Constants;

/**
 * This class implements the chain responsibility to create the cfgtoollogs in objectComz
 */
public class ZipCfgtoollogs extends ZipLink {
    @Override
    public void process(final ZipContainer zipContainer) {
        final ZipWrapper cfgtoollogsWrapper = new ZipWrapper();
        final String cleanCfg = getSplitCfg(zipContainer.getGear().getLogsBase());

        cfgtoollogsWrapper.addToWrapper(zipContainer.getGear().getLogsBase(), cleanCfg);

        zipContainer.addZipWrapperToList(cfgtoollogsWrapper);
        nextLink(zipContainer);
    }

    /**
     * Cut the path at /cfgtoollogs/upgrade
     *
     * @param path the logs base directory
     * @return the part of the path before /cfgtoollogs/upgrade
     */
    private String getSplitCfg(final String path) {
        final String regex;

        if (Constants.IS_WINDOWS) {
            regex = "\\\\cfgtoollogs\\\\upgrade";
        } else {
            regex = Constants.FILE_SEP + "cfgtoollogs" + Constants.FILE_SEP + "upgrade";
        }

        final String[] splitPath = path.split(regex);

        return splitPath[0];
    }
}
