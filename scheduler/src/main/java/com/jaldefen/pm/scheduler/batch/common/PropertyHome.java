/*
 * Computes a base directory path for the batch files once, when the class loads. The path starts
 * with IDEAS_HOME when it is set, otherwise with the relative properties directory, and then
 * appends accessgovernancecore/batchxls/ and a further separator. getProperyHome returns that
 * precomputed string.
 */
package com.jaldefen.pm.scheduler.batch.common;

import com.jaldefen.toolkit.common.enums.IdeasEnvironments;

public class PropertyHome {
   public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5725-T18\n(C)Copyright Example Corp. 2014-2016."
         + "\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
         + "\n\n";
   private static final String FILE_SEP = System.getProperty("file.separator");
   public static final String applicationDir = "accessgovernancecore" + System.getProperty("file.separator") + "batchxls" + System.getProperty("file.separator");
   private static String propertyHome = "properties" + FILE_SEP;
   private static String[] param = new String[1];

   public PropertyHome() {
   }

   public static String getProperyHome() {
      return propertyHome;
   }

   static {
      // Example on a platform whose separator is "/": an IDEAS_HOME of /opt/ideas gets a trailing
      // slash, becoming /opt/ideas/ before the application directory is appended.
      if (IdeasEnvironments.IDEAS_HOME.getValue() != null) {
         propertyHome = IdeasEnvironments.IDEAS_HOME.getValue();
         if (!propertyHome.endsWith(System.getProperty("file.separator"))) {
            propertyHome = propertyHome + System.getProperty("file.separator");
         }
      }

      propertyHome = propertyHome + applicationDir + System.getProperty("file.separator");
      param[0] = propertyHome;
   }
}
