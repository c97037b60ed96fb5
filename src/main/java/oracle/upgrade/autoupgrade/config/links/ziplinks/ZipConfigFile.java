package oracle.upgrade.autoupgrade.config.links.ziplinks;

import oracle.upgrade.commons.helpers.ZipUtils;

/**
 * This class implements the chain responsibility to create the configuration file entry in objectComz
 */
public class ZipConfigFile extends ZipLink {
    @Override
    public void process(final ZipContainer zipContainer) {
        final ZipWrapper configFileWrapper = new ZipWrapper();
        final String configFile = zipContainer.getGear().getUserConfigFile();
        final String choppedOffFile = ZipUtils.removeLastWord(configFile);

        configFileWrapper.addToWrapper(configFile, choppedOffFile);
        zipContainer.addZipWrapperToList(configFileWrapper);
        nextLink(zipContainer);
    }
}
