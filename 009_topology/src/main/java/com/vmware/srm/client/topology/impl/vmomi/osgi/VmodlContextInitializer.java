/*
 * Loads the VMODL packages that a version needs into a VmodlContext, in dependency order. The
 * constructor follows the version's compatible annotations into a DAG of package names, with an
 * edge from each parent package to the package that depends on it. load then hands every root
 * package to one shared background thread, and each finished package starts those children whose
 * parents are all done. waitToComplete blocks on a one-shot latch, which opens once the target
 * package has loaded or the first failure is recorded, and rethrows that failure.
 */
package com.vmware.srm.client.topology.impl.vmomi.osgi;

import com.vmware.srm.client.topology.impl.common.Utils;
import com.vmware.vim.binding.pbm.version.version1;
import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.plexus.util.dag.CycleDetectedException;
import org.codehaus.plexus.util.dag.DAG;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link VmodlContext} wrapper that respects wiring between different versions of VMODL packages (2012S1 vs. 2012S2
 * for instance)
 *
 */
public class VmodlContextInitializer {
   private static final Logger LOGGER = LoggerFactory.getLogger(VmodlContextInitializer.class);

   /**
    * Parents in these two packages are left out of the graph, so no task ever loads them.
    */
   private static boolean isInCoreVmodlPackage(final Class<?> version) {
      final String pkg = getPackageFor(version);
      return pkg.equals(CORE_VMODL_PACKAGE) || pkg.equals(QUERY_VMODL_PACKAGE);
   }

   private static String getPackageFor(final Class<?> version) {
      final String packageName = version.getPackage().getName();
      // Collapses a version class's package to the package that is loaded, e.g.
      // com.vmware.vim.binding.vim.version.internal becomes com.vmware.vim.binding.vim.
      return packageName.replace(".internal", "").replace(".version", "");
   }

   private static void addVersion(final Class<?> version, final DAG graph, final Set<Class<?>> processedVersions)
   throws CycleDetectedException {
      // First process parents, then process the version
      // This is necessary because versions annotated with 'compatBleWith'
      // tend to be close to each other but there might be a different package in between
      // (e.g. com.vmware.vim.binding.vim.version.version25 and then
      //       com.vmware.vim.binding.vim.version.version20).
      // Since above issue applies only for adjacent packages, repeatedly walking the dependency graph bottom-up would
      // lead to the right linearization of packages.

      if (!processedVersions.add(version)) {
         // Version already processed
         return;
      }

      // Several version classes can map to one package, so the graph holds one vertex per package,
      // not per version.
      final String pkg = getPackageFor(version);

      // Always add to the graph (will update to be idempotent)
      graph.addVertex(pkg);

      final compatible compat = version.getAnnotation(compatible.class);
      if (compat == null) {
         return; // The root version
      }

      Class<?>[] parentVersions = compat.value();
      // Adds version10 as an extra parent of this version, which puts an edge from the vim package
      // to the pbm package rather than the reverse.
      if (version == version1.class) {
         // HACK: All PBM versions only need support for vim versions from version10 onwards.
         // So PBM Version1 is specifically getting tagged with the version10 which is the root version of vim.
         // This is mainly to avoid having any dependency from 'vim' to 'pbm' packages
         final Set<Class<?>> parentSet = new HashSet<>();
         parentSet.addAll(Arrays.asList(parentVersions));
         parentSet.add(version10.class);
         // Sized for the original parents plus version10.
         parentVersions = new Class<?>[parentVersions.length + 1];
         parentSet.toArray(parentVersions);
      }

      for (final Class<?> parent : parentVersions) {
         if (isInCoreVmodlPackage(parent)) {
            continue;
         }

         // Recursing first puts a parent's own ancestors in the graph before the edge to this
         // package is drawn.
         addVersion(parent, graph, processedVersions);

         final String parentPkg = getPackageFor(parent);
         // Skips same-package parents so that a package never depends on itself, and adds each
         // edge only once.
         if (!pkg.equals(parentPkg) && !graph.hasEdge(parentPkg, pkg)) {
            graph.addEdge(parentPkg, pkg);
         }
      }
   }

   private static DAG buildVersionsGraph(final Class<?> version)
   throws CycleDetectedException {
      final DAG dag = new DAG();
      // A fresh processed set per graph means each version class is walked once per build.
      addVersion(version, dag, new HashSet<Class<?>>());

      return dag;
   }

   /**
    * Initialization exception specific to the VMODL infrastructure
    *
    */
   public static class VmodlContextInitException extends RuntimeException {
      VmodlContextInitException(final Throwable cause) {
         super(cause.getLocalizedMessage(), cause);
      }
   }

   private class LoaderTask implements Callable<Void> {
      public LoaderTask(final String pkg) {
         _package = pkg;
      }

      @Override
      public Void call()
      throws Exception {
         LOGGER.debug("Loading vmodl package '{}'.", _package);
         try {
            _vmodlContext.loadVmodlPackages(new String[]{_package}, false);
            LOGGER.debug("Vmodl package '{}' loaded.", _package);
         } catch(final VmodlAlreadyLoadedException alExc) {
            LOGGER.debug("Vmodl package '{}' already loaded.", _package);
         } catch(final Exception exc) {
            LOGGER.error("Vmodl package '{}' failed to load.", _package, exc);
            // Rethrowing makes the FutureTask call setException, which records the error and opens
            // the latch.
            throw exc;
         }
         return null;
      }

      private final String _package;
   }


   private static final String CORE_VMODL_PACKAGE = "com.vmware.vim.binding.vmodl";
   private static final String QUERY_VMODL_PACKAGE = "com.vmware.vim.binding.vmodl.query";

   private static final Executor EXEC;

   static {
      // One thread and an unbounded queue: packages from all instances load one at a time, in
      // submission order. With core-thread timeout on, the thread ends after 60 seconds idle.
      final ThreadPoolExecutor exec = new ThreadPoolExecutor(
         1,
         1,
         60L,
         TimeUnit.SECONDS,
         new LinkedBlockingQueue<Runnable>(),
         new Utils.ThreadFactoryImpl("srm-vmodl-context-thread"));
      exec.allowCoreThreadTimeOut(true);

      // Shut the executor down when the JVM exits
      Runtime.getRuntime().addShutdownHook(new Thread() {
         @Override
         public void run() {
            exec.shutdown();
         }
      });

      EXEC = exec;
   }

   /**
    * Makes the root packages get submitted only once, even if load or waitToComplete is called
    * repeatedly or concurrently.
    */
   private final AtomicBoolean _initialized = new AtomicBoolean(false);
   private final ConcurrentMap<String, FutureTask<Void>> _taskByPackage =
      new ConcurrentHashMap<String, FutureTask<Void>>();
   private final DAG _packageGraph;
   private final VmodlContext _vmodlContext;
   private final String _targetPackage;

   /**
    * Counted down once, either by packageLoaded when the target package is done or by the first
    * failure.
    */
   private final CountDownLatch _completed = new CountDownLatch(1);
   /**
    * Keeps only the first failure; later ones are dropped.
    */
   private final AtomicReference<Throwable> _firstError = new AtomicReference<Throwable>(null);
   private final Class<? extends Annotation> _version;

   public VmodlContextInitializer(final VmodlContext vmodlContext, final Class<? extends Annotation> version)
   throws VmodlContextInitException {
      if (version == null) {
         throw new IllegalArgumentException("versionToLoad");
      }
      try {
         _packageGraph = buildVersionsGraph(version);
      } catch(final CycleDetectedException e) {
         throw new VmodlContextInitException(e);
      }
      _targetPackage = getPackageFor(version);
      _vmodlContext = vmodlContext;
      _version = version;
   }

   public Class<? extends Annotation> getVersionClass() {
      return _version;
   }

   public void load() {
      if (_initialized.compareAndSet(false, true)) {
         for (Iterator<String> iter = _packageGraph.getLabels().iterator();
               iter.hasNext();) {
            final String pkg = iter.next();
            final List<String> parents = _packageGraph.getParentLabels(pkg);
            // Only parentless packages start here; all the others are started from packageLoaded.
            if (parents.isEmpty()) {
               startLoadTask(pkg);
            }
         }
      }
   }

   public void waitToComplete()
   throws VmodlContextInitException, InterruptedException {
      // Calls load itself, so a caller need not call it first.
      load();
      _completed.await();
      final Throwable t = _firstError.get();
      if (t != null) {
         throw new VmodlContextInitException(t);
      }
   }

   public VmodlContext getVmodlContext() {
      return _vmodlContext;
   }

   private boolean startLoadTask(final String pkg) {
      // After success or failure, no new tasks are scheduled.
      if (isComplete()) {
         return false;
      }

      final FutureTask<Void> task = new FutureTask<Void>(new LoaderTask(pkg)) {
         @Override
         protected void set(final Void v) {
            // super.set runs first so this task already reports isDone when its children check
            // their parents.
            super.set(v);
            packageLoaded(pkg);
         }

         @Override
         protected void setException(final Throwable t) {
            super.setException(t);
            packageLoadFailed(t);
         }

         @Override
         public boolean cancel(final boolean interrupt) {
            if (super.cancel(interrupt)) {
               packageLoadFailed(new CancellationException());
               return true;
            }
            return false;
         }
      };
      // Two parents finishing together may both try to start the same child; putIfAbsent lets only
      // the first one submit it.
      if (_taskByPackage.putIfAbsent(pkg, task) == null) {
         try {
            EXEC.execute(task);
         } catch(final RejectedExecutionException ree) {
            // The failure is recorded before rethrowing so that waiters are released rather than
            // blocked.
            packageLoadFailed(ree);
            throw ree;
         }
         return true;
      } else {
         return false;
      }
   }

   private void packageLoaded(final String pkg) {
      final List<String> dependentPackages = this._packageGraph.getChildLabels(pkg);
      boolean startedTask = false;
      for (final String dp : dependentPackages) {
         if (areAllParentPackagesReady(dp)) {
            // Records whether any further work was scheduled; a newly started task will take over
            // the completion check later.
            startedTask |= startLoadTask(dp);
         }
      }

      // Example: with graph vim → hms and target hms, loading vim starts hms, so the latch stays
      // shut; when hms loads there are no children and the target is done, so the latch opens.
      if (!startedTask && isComplete()) {
         _completed.countDown();
      }
   }

   private void packageLoadFailed(final Throwable t) {
      // Only the thread that stores the first error counts down, so the latch is released exactly
      // once.
      if (_firstError.compareAndSet(null, t)) {
         _completed.countDown();
      }
   }

   private boolean isComplete() {
      if (_completed.getCount() == 0) {
         return true;
      }

      // The target counts as complete once its own task is done; packages not yet started in other
      // branches do not hold up the latch.
      return isPackageLoaded(_targetPackage);
   }

   private boolean areAllParentPackagesReady(final String pkg) {
      final List<String> parentPackages = this._packageGraph.getParentLabels(pkg);
      for (final String parent : parentPackages) {
         if (!isPackageLoaded(parent)) {
            return false;
         }
      }
      return true;
   }

   private boolean isPackageLoaded(final String pkg) {
      final Future<Void> task = _taskByPackage.get(pkg);
      // isDone is also true for a failed or cancelled task, but those paths have already opened
      // the latch, so startLoadTask refuses further work.
      return ((task != null) && task.isDone());
   }
}
