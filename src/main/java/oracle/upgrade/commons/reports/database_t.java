/*
 * Parses a Database XML element into final fields describing one database or container: names,
 * container id, version, compatibility, block size, platform, time zone version, log mode,
 * read-only flag and edition. The constructor checks the element name and reads each attribute
 * once; nothing changes the fields afterwards.
 */
package oracle.upgrade.commons.reports;

import org.w3c.dom.Node;

/**
 * Objects parsed from Database xml element.
 */
class database_t
{
   final String    name;
   final String    containerName;
   final int       containerId;
   final String    version;
   final String    db_patch_level;
   final String    compatibility;
   final int       blocksize;
   final String    platform;
   final int       timezoneVer;
   final String    log_mode;
   final boolean   readonly;
   final String    edition_val;

   database_t(Node databaseNode)
   {
      XmlUtilities.confirmNodeName(databaseNode, "Database");

      this.name = XmlUtilities.get_xml_attribute(databaseNode,"Name", "");
      this.containerName = XmlUtilities.get_xml_attribute(databaseNode,"ContainerName", "");
      // ContainerId, Blocksize and Timezone must each be present and numeric: their default is
      // empty text, which Integer.parseInt rejects with NumberFormatException, so construction
      // fails.
      this.containerId = XmlUtilities.get_xml_attribute_int(databaseNode,"ContainerId", "");
      this.version = XmlUtilities.get_xml_attribute(databaseNode,"Version", "");
      this.compatibility = XmlUtilities.get_xml_attribute(databaseNode,"Compatibility", "");
      this.blocksize = XmlUtilities.get_xml_attribute_int(databaseNode,"Blocksize", "");
      this.platform = XmlUtilities.get_xml_attribute(databaseNode,"Platform", "");
      this.timezoneVer = XmlUtilities.get_xml_attribute_int(databaseNode,"Timezone", "");
      this.log_mode = XmlUtilities.get_xml_attribute(databaseNode,"LogMode", "");
      // Readonly defaults to "false"; only a case-insensitive "true" sets the flag.
      this.readonly = XmlUtilities.get_xml_attribute(databaseNode,"Readonly", "false").toLowerCase().equals("true");
      this.edition_val = XmlUtilities.get_xml_attribute(databaseNode,"Edition", "");

      // Following value is not read from the xml.
      this.db_patch_level = "N/A";
   }

   /**
    * Lists every field, including db_patch_level, which always reads N/A.
    */
   @Override
   public String toString()
   {
      return "database_t{" +
              "name='" + name + '\'' +
              ", containerName='" + containerName + '\'' +
              ", containerId=" + containerId +
              ", version='" + version + '\'' +
              ", db_patch_level='" + db_patch_level + '\'' +
              ", compatibility='" + compatibility + '\'' +
              ", blocksize=" + blocksize +
              ", platform='" + platform + '\'' +
              ", timezoneVer=" + timezoneVer +
              ", log_mode='" + log_mode + '\'' +
              ", readonly=" + readonly +
              ", edition_val='" + edition_val + '\'' +
              '}';
   }
}
