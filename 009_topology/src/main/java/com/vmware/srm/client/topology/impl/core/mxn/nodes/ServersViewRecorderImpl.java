/*
 * Writes one log line for each discovered topology element (a VC with its PBM service, an SRM, an
 * HMS, and the SRM and HMS pair setups) to a dedicated rolling file. The static initializer builds
 * a log4j2 appender and logger config once, when the class loads. Each record method then picks
 * the local or the remote child logger from the server's isLocal flag. Both child loggers resolve
 * to the parent config built here, so both sides land in the same file. They are told apart by the
 * logger name that the layout prints.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see ServersViewRecorder
 */
public class ServersViewRecorderImpl implements ServersViewRecorder {

   /**
    * The same name registers the appender and is referenced by the AppenderRef below, so the two
    * uses must match.
    */
   private static final String APPENDER_NAME = "TOPOLOGY_RECORD_FILE";
   /**
    * Parent logger name. The ".local" and ".remote" loggers created below are its children, so
    * unless configured separately they use the config added under this name.
    */
   private static final String RECORD_LOGGER_LABEL = "dr.client.record";

   /**
    * System property read as the base directory; the record file and its archive go into its logs
    * subdirectory.
    */
   private static final String CATALINA_BASE_PROP = "catalina.base";
   private static final String LOGS_DIR = "logs";
   private static final String RECORD_LOG_FILE = "topology-record.log";
   /**
    * log4j replaces %i with the rollover index, and the .gz suffix makes it compress the rolled
    * file. With a maximum of 1, only index 1 is ever produced.
    */
   private static final String RECORD_LOG_FILE_PATTERN = "topology-record.%i.log.gz";

   // Roll the record logs every 512 KB
   private static final String RECORD_LOG_SIZE = "512K";
   /**
    * %c prints the logger name, which tells local records from remote ones. %m prints the message,
    * %n ends the line, and %throwable appends any stack trace.
    */
   private static final String PATTERN_LAYOUT = "%c %m%n%throwable";

   /**
    * Assigned once in the static block; each record method chooses between this and the remote
    * logger by server locality.
    */
   private static final Logger LOCAL_RECORD_LOGGER;
   private static final Logger REMOTE_RECORD_LOGGER;

   /**
    * Init special log4j appender for the record loggers.
    *
    */
   static {
      // Passing false gives the context for this class's loader. The cast assumes log4j-core backs
      // the log4j API here.
      LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      Configuration config = ctx.getConfiguration();
      String catalinaBase = System.getProperty(CATALINA_BASE_PROP);
      Path recordLogFile = Paths.get(catalinaBase, LOGS_DIR, RECORD_LOG_FILE);

      // Keep last 1 archives
      String pattern = Paths.get(catalinaBase, LOGS_DIR).toAbsolutePath().toString();
      if (!pattern.endsWith(File.separator)) {
         pattern += File.separator;
      }
      pattern += RECORD_LOG_FILE_PATTERN;
      // Keeping a single archive means each rollover replaces the previous .gz. At most the active
      // file plus one compressed archive remain.
      RolloverStrategy rs = DefaultRolloverStrategy.newBuilder()
            .withMax("1")
            .build();

      // The active file rolls once it exceeds 512K, which log4j parses as 512 × 1024 bytes.
      TriggeringPolicy tp = SizeBasedTriggeringPolicy.createPolicy(RECORD_LOG_SIZE);

      PatternLayout pl = PatternLayout.newBuilder()
            .withPattern(PATTERN_LAYOUT)
            .build();

      RollingFileAppender appender = RollingFileAppender.newBuilder()
            .setName(APPENDER_NAME)
            .withFileName(recordLogFile.toAbsolutePath().toString())
            .withFilePattern(pattern)
            .withStrategy(rs)
            .withPolicy(tp)
            .setLayout(pl)
            .build();
      // The appender is built outside normal configuration loading, so it is started here before
      // any logger can write to it.
      appender.start();
      config.addAppender(appender);
      // Null level and filter mean the reference passes every event the logger itself accepts.
      AppenderRef ar = AppenderRef.createAppenderRef(APPENDER_NAME, null,  null);
      // Additivity "false" keeps record lines out of the parent and root appenders, and TRACE lets
      // every level through. The appender is also attached directly below.
      LoggerConfig lc = LoggerConfig.createLogger(false, Level.TRACE, RECORD_LOGGER_LABEL, "false",
            new AppenderRef[]{ar}, null, config, null);
      lc.addAppender(appender, null, null);
      config.addLogger(RECORD_LOGGER_LABEL, lc);
      // Makes existing and future Logger instances re-resolve against the updated configuration;
      // until then the record loggers would keep the old config.
      ctx.updateLoggers();
      // The SLF4J names are children of RECORD_LOGGER_LABEL, so they route into the rolling file
      // set up above.
      LOCAL_RECORD_LOGGER = LoggerFactory.getLogger(RECORD_LOGGER_LABEL+".local");
      REMOTE_RECORD_LOGGER = LoggerFactory.getLogger(RECORD_LOGGER_LABEL+".remote");
   }

   @Override
   public void recordVc(VcServer vcServer) {
      final Logger logger = vcServer.isLocal() ?  LOCAL_RECORD_LOGGER : REMOTE_RECORD_LOGGER;

      final URI vcUrl = vcServer.url();
      final String vcGuid = vcServer.guid();

      // The PBM URL is read at once, but the GUID arrives as a promise. The line is written only
      // when that promise succeeds, possibly after recordVc returns. A failed GUID lookup writes
      // nothing here.
      final URI pbmUrl = vcServer.spbmService().getServerUrl();
      vcServer.spbmService().getGuid()
            .onSuccess(pbmGuid ->
                  logger.info("VC: url '{}' guid '{}'. PBM: url '{}' guid '{}'",
                        vcUrl, vcGuid, pbmUrl, pbmGuid));

   };

   @Override
   public void recordSrm(SrmServer srm) {
      final Logger logger = srm.isLocal() ?  LOCAL_RECORD_LOGGER : REMOTE_RECORD_LOGGER;
      final URI srmUrl = srm.url();
      final String srmGuid = srm.guid();
      final String vcGuid = srm.vc().guid();

      logger.info("SRM: url '{}' guid '{}' vcGuid '{}'", srmUrl, srmGuid, vcGuid);
   }

   @Override
   public void recordSrmPair(SrmPairSetup ps) {
      // Locality comes from the owning local server of the setup, not from the paired remote side.
      final Logger logger = ps.server().isLocal() ?  LOCAL_RECORD_LOGGER : REMOTE_RECORD_LOGGER;
      String srmGuid = ps.server().guid();
      // The LSPP URL and thumbprint are only reachable on PairSetupImpl. Any other SrmPairSetup
      // implementation throws ClassCastException here.
      URI pairLsppUrl = ((PairSetupImpl) ps).pairLsppUrl();
      String pairLsppThumbprint = ((PairSetupImpl) ps).pairLsppThumbprint();
      logger.info("SrmPairSetup: srmGuid '{}' pairLsppUrl '{}' pairLsppTp '{}' pairServerName '{}' pairServerGuid '{}'"
            + " pairVcGuid '{}' pairVcName '{}' pairServerRef '{}' pairVcUrl '{}' pairSrmUrl '{}'", srmGuid, pairLsppUrl,
            pairLsppThumbprint, ps.pairServerName(), ps.pairServerGuid(),
            ps.pairVcGuid(), ps.pairVcName(), ps.pairServerVmomiRef(), ps.pairVcUrl(),
            ps.pairSrmUrl());
   }

   @Override
   public void recordHms(HmsServer hms) {
      final Logger logger = hms.isLocal() ?  LOCAL_RECORD_LOGGER : REMOTE_RECORD_LOGGER;
      final URI hmsUrl = hms.url();
      final String hmsGuid = hms.guid();
      final String vcGuid = hms.vc().guid();

      logger.info("HMS: url '{}' guid '{}' vcGuid '{}'", hmsUrl, hmsGuid, vcGuid);
   }

   @Override
   public void recordHmsPair(HmsPairSetup ps) {
      final Logger logger = ps.server().isLocal() ?  LOCAL_RECORD_LOGGER : REMOTE_RECORD_LOGGER;
      String hmsGuid = ps.server().guid();
      URI pairLsppUrl = ((PairSetupImpl) ps).pairLsppUrl();
      String pairLsppThumbprint = ((PairSetupImpl) ps).pairLsppThumbprint();
      // Unlike the SRM pair line, this one has no VC or SRM URLs. It logs isSelfPair() under the
      // label isROBO.
      logger.info("HmsPairSetup: hmsGuid '{}' pairLsppUrl '{}' pairLsppTp '{}' pairServerName '{}'"
                  + " pairServerGuid '{}' pairVcGuid '{}' pairVcName '{}' pairServerRef '{}' isROBO '{}'",
            hmsGuid, pairLsppUrl, pairLsppThumbprint, ps.pairServerName(), ps.pairServerGuid(),
            ps.pairVcGuid(), ps.pairVcName(), ps.pairServerVmomiRef(), ps.isSelfPair());
   }
}
