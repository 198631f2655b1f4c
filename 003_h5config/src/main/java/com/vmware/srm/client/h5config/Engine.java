/*
 * Drives the configuration tool: each public run method wires command objects into a promise graph
 * over a shared RunContext, and run blocks until the promise from RunContext.executeWith(this,
 * args) settles, under a fixed log operation ID. In setup, the SSO registration and the
 * solution-user certificate pair are fetched concurrently and feed the solution-user step. That
 * step's principal then gates both the SP registration and the plugin registration, and properties
 * are written last. Cleanup runs three deletions independently, while the check, config-generation
 * and log-level modes each run one short chain.
 */
package com.vmware.srm.client.h5config;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.ThreadContext;
import com.vmware.dr.ui.tools.utilities.threadcontexthelpers.LogContextSetter;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.commands.impl.CheckSolutionUserCommand;
import com.vmware.srm.client.h5config.commands.impl.CreatePluginLsppRegCommand;
import com.vmware.srm.client.h5config.commands.impl.CreateSolutionUserCommand;
import com.vmware.srm.client.h5config.commands.impl.CreateSpRegistrationCommand;
import com.vmware.srm.client.h5config.commands.impl.DeletePluginLsppRegCommand;
import com.vmware.srm.client.h5config.commands.impl.DeleteSolutionUserCommand;
import com.vmware.srm.client.h5config.commands.impl.DeleteSpRegistrationCommand;
import com.vmware.srm.client.h5config.commands.impl.GetSsoRegistrationCommand;
import com.vmware.srm.client.h5config.commands.impl.LoadPropertiesCommand;
import com.vmware.srm.client.h5config.commands.impl.LoadSolutionUserConfigCommand;
import com.vmware.srm.client.h5config.commands.impl.QuerySolutionUserInfoCommand;
import com.vmware.srm.client.h5config.commands.impl.SetLogLevelCommand;
import com.vmware.srm.client.h5config.commands.impl.WritePropertiesCommand;
import com.vmware.srm.client.h5config.utils.KeyStoreUtils.CertPair;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.SolutionUser;

import java.util.Properties;

public class Engine {

   /**
    * Dependency order: SSO registration and cert pair, then solution user, then SP registration
    * and plugin registration, then the properties write. The plugin registration also waits for
    * the earlier plugin deletion to settle. Steps without a dependency start as soon as their
    * inputs resolve, so loading properties and deleting the old plugin registration overlap the
    * solution-user work.
    */
   public Promise<Void> runSetup(RunContext rc) {
      Promise<LsppService> ssoReg = new GetSsoRegistrationCommand().execute(rc);
      Promise<CertPair> suCertPair = new LoadSolutionUserConfigCommand().execute(rc);

      // Waits for both the registration and the cert pair, then recreates or queries the solution
      // user; a rejection here fails every later step that needs the principal.
      Promise<PrincipalId> getOrCreateSu = ssoReg.thenCombineCompose(
         suCertPair, (reg, pair) -> getOrCreateSU(rc, reg, pair)
      );

      // The principal value is discarded; chaining through it only forces the SP registration to
      // start after the solution user exists.
      Promise<Void> createSpReg = getOrCreateSu.thenCompose(unused -> ssoReg)
         .thenCombine(suCertPair, CreateSpRegistrationCommand::new)
         .thenCompose(cspc -> cspc.execute(rc));

      // Always try to delete first and then create.
      // Deletion can fail if the plugin ext is not exists and it's ok.
      Promise<Void> deletePluginReg = ssoReg.thenApply(DeletePluginLsppRegCommand::new)
         .thenCompose(command -> command.execute(rc));

      // materialize lets creation proceed whether or not the prior deletion succeeded, while still
      // ordering creation after that deletion.
      Promise<Void> createPluginReg = ssoReg.thenCombineCompose(
         getOrCreateSu, (reg, pid) -> deletePluginReg.materialize()
            .thenCompose(unused -> new CreatePluginLsppRegCommand(reg, pid).execute(rc))
      );

      Promise<Properties> properties = new LoadPropertiesCommand().execute(rc);
      // Properties loaded at the start are written only once both registrations have resolved, so
      // a failed registration leaves them unwritten.
      return createSpReg.thenCombineCompose(
         createPluginReg,
         (u1, u2) -> properties.thenApply(WritePropertiesCommand::new)
            .thenCombineCompose(Promises.resolve(rc), WritePropertiesCommand::execute));
   }

   /**
    * The registration is fetched once and three independent delete commands are derived from it.
    */
   public Promise<Void> runCleanup(RunContext rc) {
      Promise<LsppService> ssoReg = new GetSsoRegistrationCommand().execute(rc);

      Promise<Command<Void>> deleteSpReg = ssoReg.thenApply(DeleteSpRegistrationCommand::new);
      Promise<Command<Void>> deletePluginReg = ssoReg.thenApply(DeletePluginLsppRegCommand::new);
      Promise<Command<Void>> deleteSu = ssoReg.thenApply(DeleteSolutionUserCommand::new);

      // Because every chain is materialized, a failed lookup or delete does not stop the others,
      // and the combined promise resolves with null.
      return Streams.just(deleteSpReg, deletePluginReg, deleteSu)
         .map(promise -> promise.thenCompose(command -> command.execute(rc)))
         // Materialize promises so the stream continues its execution even if some promise is rejected
         .flatMap(Promise::materialize)
         .collect()
         .thenApply(unused -> null); // We don't have to return a value
   }

   public Promise<Void> runCheckSU(RunContext rc) {
      Promise<LsppService> ssoReg = new GetSsoRegistrationCommand().execute(rc);
      Promise<CertPair> suCertPair = new LoadSolutionUserConfigCommand().execute(rc);

      // The Boolean from the check is dropped; a negative answer is visible only in the command's
      // log output, and only errors reject.
      return ssoReg.thenCombine(suCertPair, CheckSolutionUserCommand::new)
         .thenCompose(command -> command.execute(rc))
         .thenApply(unused -> null);
   }

   public Promise<Void> runGenConfig(RunContext rc) {
      Promise<Properties> properties = new LoadPropertiesCommand().execute(rc);
      return properties.thenApply(WritePropertiesCommand::new)
         .thenCombineCompose(Promises.resolve(rc), WritePropertiesCommand::execute);
   }

   public Promise<Void> runSetLogLevel(RunContext rc) {
      return new SetLogLevelCommand().execute(rc);
   }

   /**
    * With createSolutionUser set, any existing user is deleted first, a deletion failure is
    * ignored via materialize, and a new user is created from the pair's first element. Otherwise
    * the existing user is looked up by the cert pair and only its principal id is returned.
    */
   private Promise<PrincipalId> getOrCreateSU(RunContext rc, LsppService ssoReg, CertPair certPair) {
      if (rc.createSolutionUser) {
         return new DeleteSolutionUserCommand(ssoReg).execute(rc).materialize()
            .thenApply(unused -> new CreateSolutionUserCommand(ssoReg, certPair.getFirst()))
            .thenCompose(cc -> cc.execute(rc));
      } else {
         return new QuerySolutionUserInfoCommand(ssoReg, certPair)
            .execute(rc)
            .thenApply(SolutionUser::getId);
      }
   }

   void run(String[] args) throws Exception {
      // SyncUtils.getSync waits on the operation's promise inside the context, so run returns only
      // after the work is done; log entries carry the fixed operationID value.
      ThreadContext.setupContext(
         () -> SyncUtils.getSync(RunContext.executeWith(this, args)),
         LogContextSetter.createApplier("operationID", "fixed-op-id"));
   }
}
