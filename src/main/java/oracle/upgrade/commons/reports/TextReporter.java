package oracle.upgrade.commons.reports;

import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Simple reporter for the text format.
 *
 */
public class TextReporter extends Reporter
{
   private final Language lang = Language.getInstance();

   /**
    * {@inheritDoc}
    */
   @Override
   public String generateReport()
   {
      logger.info(lang.entxt("START"));
      for (String conName : checksList.keySet())
      {
         for(CheckResult result : checksList.get(conName))
         {

         }
      }
      logger.info(lang.entxt("END"));
      return "";
   }

   /**
    * Constructor.
    * @param checksList Results for text extraction.
    * @param steadyData Global environment data.
    * @param logger Logger.
    * @param stage Stage.
    */
   TextReporter(final Map<String, List<CheckResult>> checksList, final SteadyData steadyData,
                final UpgLogger logger, final Stage stage)
   {
      super(checksList, steadyData, logger, stage);
      this.format = ReportFactory.Format.TEXT;
   }
}
